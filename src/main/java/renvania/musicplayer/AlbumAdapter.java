/*
 * Feeds a list of albums to a list or grid view, showing each album's name and its cover art.
 * getView reuses recycled rows through an AlbumViewHolder stored as the view tag and sets the name
 * at once. It then starts a background thread per call that reads the cover from the media
 * album-art provider. The decoded image is posted back through a Handler and applied only if the
 * holder still shows the same album id, since the row may have been recycled in the meantime.
 */
package renvania.musicplayer;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import power.amp.musicplayer.audioplayer.R;

public class AlbumAdapter extends BaseAdapter
{
    Context context;
    LayoutInflater inflater;
    ArrayList<Album> albums;
    Handler handler;
        
    public AlbumAdapter(Context ctx,
    ArrayList<Album> list)
    {
        albums=list;
        context=ctx;
        inflater=LayoutInflater.from(context);
    }
    
    public int getCount()
    {
        return albums.size();
    }
    
    public Object getItem(int position)
    {
        return null;
    }
    
    /**
     * Returns the album id for a valid position and -1 otherwise; with three albums, position 3
     * gives -1.
     */
    public long getItemId(int position)
    {
        if(position>=0 && position<albums.size())
        return albums.get(position).getId();
        else
        return -1;
    }
    
    public View getView(int position,View convertView,ViewGroup parent)
    {
        AlbumViewHolder holder;
        // A new row is inflated only when there is no recycled view; the holder saves the
        // findViewById lookups for later calls.
        if(convertView==null)
        {
            convertView=inflater.inflate(R.layout.albumlayout,null);
            holder=new AlbumViewHolder();
            holder.nameView=(TextView)convertView.findViewById(R.id.txt1);
            holder.artView=(ImageView)convertView.findViewById(R.id.img1);
            convertView.setTag(holder);
        }
        else
        {
            holder=(AlbumViewHolder)convertView.getTag();
        }
        Album album=albums.get(position);
        try
        {
            holder.nameView.setText(album.getName());
            // The art callback compares against the album id kept on the holder, so it must be set
            // before the loader starts.
            holder.albumId=album.getId();
        }
        catch(Exception ex)
        {  }

        try
        {
            // The Handler is created on the thread running getView, so posts from the loader
            // thread run on that thread's looper.
            handler=new Handler();
            new AlbumArtLoader(context,album.getId(),holder.artView)
            {
                public void run()
                {
                    try
                    {
                        itemUri=ContentUris.withAppendedId(albumArtUri,id);
                        inputStream=resolver.openInputStream(itemUri);
                        bitmap=BitmapFactory.decodeStream(inputStream,null,decodeOptions);
                        inputStream.close();
                    }
                    catch(Exception ex)
                    {
                        // Any failure to open or decode leaves the bitmap null, which later
                        // selects the default art drawable.
                        bitmap=null;
                    }
                    handler.post(new AlbumArtUpdater(bitmap,targetView,id)
                    {
                        public void run()
                        {
                            try
                            {
                                if(id==holder.albumId)
                                {
                                    if(bitmap!=null)
                                    targetView.setImageBitmap(bitmap);
                                    else
                                    targetView.setImageDrawable(context.getResources().getDrawable(R.drawable.albumart2));
                                }
                            }
                            catch(Exception ex)
                            {  }
                        }
                    });
                }
            }.start();
        }
        catch(Exception ex)
        {  }
        return convertView;
    }
}
