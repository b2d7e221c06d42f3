/*
 * Feeds genres to a list view, each row showing the genre name and its song count. Rows are
 * recycled through an AlbumSongEntry kept as the view tag, and the genre id is stored on the
 * holder for the row.
 */
package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import power.amp.musicplayer.audioplayer.R;

public class GenreAdapter extends BaseAdapter
{
    Context context;
    LayoutInflater inflater;
    ArrayList<Genre> genres;
    
    public GenreAdapter(Context ctx,
    ArrayList<Genre> list)
    {
        genres=list;
        context=ctx;
        inflater=LayoutInflater.from(context);
    }
    
    public int getCount()
    {
        return genres.size();
    }
    
    public Object getItem(int position)
    {
        return null;
    }
    
    public long getItemId(int position)
    {
        // Returns the genre id for a valid position and -1 for any other.
        if(position>=0 && position<genres.size())
        return genres.get(position).getId();
        else
        return -1;
    }
    
    public View getView(int position,View convertView,ViewGroup parent)
    {
        AlbumSongEntry holder;
        if(convertView==null)
        {
            convertView=inflater.inflate(R.layout.genrelayout,null);
            holder=new AlbumSongEntry();
            holder.titleView=(TextView)convertView.findViewById(R.id.txt1);
            holder.infoView=(TextView)convertView.findViewById(R.id.txt4);
            convertView.setTag(holder);
        }
        else
        {
            holder=(AlbumSongEntry)convertView.getTag();
        }
        Genre genre=genres.get(position);
        try
        {
            holder.titleView.setText(genre.getName());
            String finalSongCount=Integer.toString(genre.getSongCount());
            // A count of 1 takes the singular song string; 0, 2 and every other count take the
            // plural.
            if(genre.getSongCount()==1)
            finalSongCount=finalSongCount+" "+context.getResources().getString(R.string.song);
            else
            finalSongCount=finalSongCount+" "+context.getResources().getString(R.string.songs);
            holder.infoView.setText(finalSongCount);
        }
        catch(Exception ex)
        {  }
        // This is set outside the try block, so the holder gets the genre id even when filling the
        // text views throws.
        holder.itemId=genre.getId();
        return convertView;
    }
}
