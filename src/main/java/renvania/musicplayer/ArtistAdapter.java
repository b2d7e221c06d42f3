/*
 * Feeds artists to a list view, showing each artist's name, album count and song count in a row
 * built from the artist layout. Row views are reused through a SongViewHolder kept as the view
 * tag, and the holder also records the artist's name and id for the row.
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

public class ArtistAdapter extends BaseAdapter
{
    Context context;
    LayoutInflater inflater;
    ArrayList<Artist> artists;
    
    public ArtistAdapter(Context ctx,
    ArrayList<Artist> list)
    {
        artists=list;
        context=ctx;
        inflater=LayoutInflater.from(context);
    }
    
    public int getCount()
    {
        return artists.size();
    }
    
    public Object getItem(int position)
    {
        return null;
    }
    
    public long getItemId(int position)
    {
        // Gives the artist id for a position inside the list and -1 for any position outside it.
        if(position>=0 && position<artists.size())
        return artists.get(position).getId();
        else
        return -1;
    }
    
    public View getView(int position,View convertView,ViewGroup parent)
    {
        SongViewHolder holder;
        if(convertView==null)
        {
            convertView=inflater.inflate(R.layout.artistlayout,null);
            holder=new SongViewHolder();
            holder.titleView=(TextView)convertView.findViewById(R.id.txt1);
            holder.subtitleView=(TextView)convertView.findViewById(R.id.txt2);
            holder.infoView=(TextView)convertView.findViewById(R.id.txt4);
            convertView.setTag(holder);
        }
        else
        {
            holder=(SongViewHolder)convertView.getTag();
        }
        Artist artist=artists.get(position);
        // Any exception while filling the row is swallowed, and fields not yet set keep whatever
        // the recycled view showed before.
        try
        {
            holder.titleView.setText(artist.getName());
            holder.artistName=artist.getName();
            holder.itemId=artist.getId();
            // Each count gets a singular or plural word from string resources: 1 song but 0 or 3
            // songs, and the same rule for albums.
            String finalSongCount=Integer.toString(artist.getSongCount());
            String finalAlbumCount=Integer.toString(artist.getAlbumCount());
            if(artist.getSongCount()==1)
            finalSongCount=finalSongCount+" "+context.getResources().getString(R.string.song);
            else
            finalSongCount=finalSongCount+" "+context.getResources().getString(R.string.songs);
            holder.infoView.setText(finalSongCount);
            if(artist.getAlbumCount()==1)
            finalAlbumCount=finalAlbumCount+" "+context.getResources().getString(R.string.album);
            else
            finalAlbumCount=finalAlbumCount+" "+context.getResources().getString(R.string.albums);
            holder.subtitleView.setText(finalAlbumCount);
        }
        catch(Exception ex)
        {  }
        return convertView;
    }
}
