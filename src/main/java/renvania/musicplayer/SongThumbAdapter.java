/*
 * Feeds songs to a list view with a thumbnail per row, built from the songlayout6 layout, next to
 * the title, an artist and album line and the track length. Each getView call fills the text from
 * the song and records the song and album ids on a SongViewHolder kept as the view tag. It then
 * starts a thread that decodes the album cover at half size from the media album-art provider. The
 * decoded cover is posted to a Handler and shown only while the holder still carries that album
 * id.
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

public class SongThumbAdapter extends BaseAdapter
{
    Context context;
    LayoutInflater inflater;
    ArrayList<Song> songs;
    Handler handler;

    public SongThumbAdapter(Context ctx,
    ArrayList<Song> list)
    {
        songs=list;
        context=ctx;
        inflater=LayoutInflater.from(context);
    }

    public int getCount()
    {
        return songs.size();
    }

    public Object getItem(int position)
    {
        return null;
    }

    public long getItemId(int position)
    {
        // Gives the song id for an in-range position and -1 otherwise.
        if(position>=0 && position<songs.size())
        return songs.get(position).getId();
        else
        return -1;
    }

    public View getView(int position,View convertView,ViewGroup parent)
    {
        SongViewHolder holder;
        if(convertView==null)
        {
            convertView=inflater.inflate(R.layout.songlayout6,null);
            holder=new SongViewHolder();
            holder.titleView=(TextView)convertView.findViewById(R.id.txt1);
            holder.subtitleView=(TextView)convertView.findViewById(R.id.txt2);
            holder.infoView=(TextView)convertView.findViewById(R.id.txt4);
            holder.artView=(ImageView)convertView.findViewById(R.id.img1);
            convertView.setTag(holder);
        }
        else
        {
            holder=(SongViewHolder)convertView.getTag();
        }
        Song s=songs.get(position);
        try
        {
            holder.titleView.setText(s.getTitle());
            String trackArtist=s.getArtist()==null?"":s.getArtist();
            String trackAlbum=s.getAlbum()==null?"":s.getAlbum();
            // Names longer than 20 characters keep their first 20 and gain "...". A null name
            // shows as empty.
            if(trackArtist.length()>20)
            trackArtist=trackArtist.substring(0,20)+"...";
            if(trackAlbum.length()>20)
            trackAlbum=trackAlbum.substring(0,20)+"...";
            String trackDetails=trackArtist+"  \u2022  "+trackAlbum;
            holder.subtitleView.setText(trackDetails);
            // Whole seconds come from dividing by 1000, then minutes and seconds follow: 3725000
            // gives 3725, then 62 and 5, shown as "62:05"; minutes are not split into hours.
            long trackDuration=s.getDuration()/1000L;
            long durationMinutes=trackDuration/60L;
            long durationSeconds=trackDuration%60L;
            String finalDuration;
            if(durationSeconds<10L)
            finalDuration=Long.toString(durationMinutes)+":0"+Long.toString(durationSeconds);
            else
            finalDuration=Long.toString(durationMinutes)+":"+Long.toString(durationSeconds);
            holder.infoView.setText(finalDuration);
        }
        catch(Exception ex)
        {  }
        holder.itemId=s.getId();
        // The posted callback reads holder.albumId, so it has to be set before the loader thread
        // is started.
        holder.albumId=s.getAlbumId();
        try
        {
            handler=new Handler();
            new AlbumArtLoader(context,s.getAlbumId(),holder.artView)
            {
                public void run()
                {
                    try
                    {
                        // The cover is requested by appending the album id as the last path
                        // segment of the album-art URI.
                        itemUri=ContentUris.withAppendedId(albumArtUri,id);
                        inputStream=resolver.openInputStream(itemUri);
                        bitmap=BitmapFactory.decodeStream(inputStream,null,decodeOptions);
                        inputStream.close();
                    }
                    catch(Exception ex)
                    {
                        // An open or decode failure leaves the bitmap null, and the UI callback
                        // then shows the albumart2 drawable.
                        bitmap=null;
                    }
                    handler.post(new AlbumArtUpdater(bitmap,targetView,id)
                    {
                        public void run()
                        {
                            try
                            {
                                // Recycled rows can be rebound before the load ends; comparing the
                                // holder's current album id with the loaded one drops a cover
                                // meant for an earlier song's album.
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
