/*
 * Feeds folders to a list view, each row showing the folder name, its path and how many songs it
 * holds. Rows are recycled through an AlbumSongEntry kept as the view tag, and the folder's path
 * is stored on that holder.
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

public class FolderAdapter extends BaseAdapter
{
    Context context;
    LayoutInflater inflater;
    ArrayList<Folder> folders;
    
    public FolderAdapter(Context ctx,
    ArrayList<Folder> list)
    {
        folders=list;
        context=ctx;
        inflater=LayoutInflater.from(context);
    }
    
    public int getCount()
    {
        return folders.size();
    }
    
    public Object getItem(int position)
    {
        return null;
    }
    
    public long getItemId(int position)
    {
        // Returns the folder's id for a valid position, or -1 when the position is out of range.
        if(position>=0 && position<folders.size())
        return folders.get(position).getId();
        else
        return -1;
    }
    
    public View getView(int position,View convertView,ViewGroup parent)
    {
        AlbumSongEntry holder;
        if(convertView==null)
        {
            convertView=inflater.inflate(R.layout.folderlayout,null);
            holder=new AlbumSongEntry();
            holder.titleView=(TextView)convertView.findViewById(R.id.txt1);
            holder.subtitleView=(TextView)convertView.findViewById(R.id.txt2);
            holder.infoView=(TextView)convertView.findViewById(R.id.txt4);
            convertView.setTag(holder);
        }
        else
        {
            holder=(AlbumSongEntry)convertView.getTag();
        }
        Folder folder=folders.get(position);
        try
        {
            holder.titleView.setText(folder.getName());
            holder.subtitleView.setText(folder.getPath());
            String finalSongCount=Integer.toString(folder.getSongCount());
            // Exactly one song uses the singular string; every other count, including 0, uses the
            // plural, so 4 gives "4 " followed by the plural string.
            if(folder.getSongCount()==1)
            finalSongCount=finalSongCount+" "+context.getResources().getString(R.string.song);
            else
            finalSongCount=finalSongCount+" "+context.getResources().getString(R.string.songs);
            holder.infoView.setText(finalSongCount);
            // The path is stored last, so if an earlier step throws, the holder keeps the path
            // from the row it showed before.
            holder.path=folder.getPath();
        }
        catch(Exception ex)
        {  }
        return convertView;
    }
}
