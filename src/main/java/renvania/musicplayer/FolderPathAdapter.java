/*
 * Lists folder path strings in a list view, showing each folder's last name component as the title
 * and its absolute path beneath it. Rows are recycled through an AlbumSongEntry kept as the view
 * tag, which also keeps the absolute path.
 */
package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import power.amp.musicplayer.audioplayer.R;

public class FolderPathAdapter extends BaseAdapter
{
    Context context;
    LayoutInflater inflater;
    ArrayList<String> folderPaths;
    
    public FolderPathAdapter(Context ctx,
    ArrayList<String> list)
    {
        folderPaths=list;
        context=ctx;
        inflater=LayoutInflater.from(context);
    }
    
    public int getCount()
    {
        return folderPaths.size();
    }
    
    public Object getItem(int position)
    {
        return null;
    }
    
    public long getItemId(int position)
    {
        // Unlike the other adapters, the id is the position itself, with -1 for positions outside
        // the list.
        if(position>=0 && position<folderPaths.size())
        return position;
        else
        return -1;
    }
    
    public View getView(int position,View convertView,ViewGroup parent)
    {
        AlbumSongEntry holder;
        if(convertView==null)
        {
            convertView=inflater.inflate(R.layout.chooseignorefolders_layout,null);
            holder=new AlbumSongEntry();
            holder.titleView=(TextView)convertView.findViewById(R.id.txt1);
            holder.subtitleView=(TextView)convertView.findViewById(R.id.txt2);
            convertView.setTag(holder);
        }
        else
        {
            holder=(AlbumSongEntry)convertView.getTag();
        }
        String folderPath=folderPaths.get(position);
        try
        {
            // For "/storage/Music/Rock" the title becomes "Rock" and the subtitle the full path;
            // getAbsolutePath resolves a relative path against the current working directory.
            File fileObj=new File(folderPath);
            holder.titleView.setText(fileObj.getName());
            holder.subtitleView.setText(fileObj.getAbsolutePath());
            holder.path=fileObj.getAbsolutePath();
        }
        catch(Exception ex)
        {  }
        return convertView;
    }
}
