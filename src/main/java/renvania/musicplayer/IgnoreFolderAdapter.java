/*
 * Feeds a list view with one row per folder path string, showing the folder's last name segment
 * and its full path. Rows are reused through a holder kept in the view tag, so only newly inflated
 * rows look up their two text views.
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

public class IgnoreFolderAdapter extends BaseAdapter
{

    /**
     * Shared with the caller, not copied; the row count and each row's text are read from it on
     * every call.
     */
    ArrayList<String> items;
    LayoutInflater inflater;
    Context context;
    public IgnoreFolderAdapter(Context con,ArrayList<String> list)
    {
        items=list;
        context=con;
        inflater=LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions themselves; an out-of-range position, such as 3 in a list of
        // three, gives -1.
        return (position >= 0 && position < items.size())?position:-1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumSongEntry entryholder=null;
        if (convertView == null) {

            // inflate a new view and setup the view holder for future use
            convertView = inflater.inflate(R.layout.ignorefolders_layout, null);

            entryholder = new AlbumSongEntry();
            entryholder.nameView = (TextView) convertView.findViewById(R.id.txt1);
            entryholder.pathView = (TextView) convertView.findViewById(R.id.txt2);


            convertView.setTag(entryholder);

        } else {
            // view already exists, get the holder instance from the view
            entryholder = (AlbumSongEntry) convertView.getTag();

        }

        // For "/sdcard/Music/Rock" the name view shows "Rock" and the path view the whole string;
        // absolutePath also resolves a relative path against the working directory.
        String folderPath = items.get(position);
        try
        {
            File folder=new File(folderPath);
            entryholder.nameView.setText(folder.getName());
            entryholder.pathView.setText(folder.getPath());
            entryholder.absolutePath = folder.getAbsolutePath();
        }
        catch (Exception e)
        {

        }




        return convertView;
    }
}
