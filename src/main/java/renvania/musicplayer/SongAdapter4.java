/*
 * Binds Song objects to rows with a title, a trimmed artist and album line, an m:ss duration and
 * album art. getView fills or reuses a row holder, stores the song and album ids in it, then
 * starts an AlbumArtLoader keyed by the album id. The loader's result is posted back through the
 * handler, and the image is applied only if the row still shows a song from that album.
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

public class SongAdapter4  extends BaseAdapter
{
    ArrayList<Song> songs;
    Context context;
    LayoutInflater inflater;
    Handler handler;
    public SongAdapter4(Context con,ArrayList<Song> theSongs){
        songs=theSongs;
        context = con;
        inflater=LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are song ids; positions outside the list give -1.
        return (position >= 0 && position < songs.size())?songs.get(position).getId():-1;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SongViewHolder holder;


        if (convertView == null) {

            // inflate a new view and setup the view holder for future use
            convertView = inflater.inflate(R.layout.songlayout5, null);

            holder = new SongViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.txt1);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.txt2);
            holder.infoView = (TextView) convertView.findViewById(R.id.txt4);
            holder.artView = (ImageView) convertView.findViewById(R.id.img1);

            convertView.setTag(holder);

        } else {
            // view already exists, get the holder instance from the view
            holder = (SongViewHolder) convertView.getTag();
        }





        //get song using position
        Song currSong = songs.get(position);
        //get title
        try
        {
            holder.titleView.setText(currSong.getTitle());


            // A null artist or album becomes empty; values over 20 characters keep their first 20
            // and gain "...", so a 25-character artist is shown as 23 characters.
            String artist = currSong.getArtist()==null?"":currSong.getArtist();
            if(artist.length()>20)
            {
                artist = artist.substring(0,20)+"...";
            }
            String album = currSong.getAlbum()==null?"":currSong.getAlbum();
            if(album.length()>20)
            {
                album = album.substring(0,20)+"...";
            }
            holder.subtitleView.setText(artist+"  •  "+album);


            // Duration is taken as milliseconds and cut to whole seconds: 125000 gives 125, which
            // is 2 minutes and 5 seconds.
            long dur= currSong.getDuration()/1000;

            long mins = dur /60;
            long secs = dur % 60;

            String minsstr = Long.toString(mins);
            String secsstr = Long.toString(secs);

            String durstr="";

            // Seconds under ten get a leading zero, so 2 and 5 show as "2:05" rather than "2:5".
            if (secs < 10) {
                durstr = minsstr + ":0" + secsstr;
            } else {
                durstr = minsstr + ":" + secsstr;

            }

            holder.infoView.setText(durstr);
        }
        catch (Exception e)
        {

        }
        //get id
        holder.itemId = currSong.getId();
        // albumId must be set before the loader starts, since the callback checks it to tell
        // whether the row was recycled.
        holder.albumId = currSong.getAlbumId();

        try
        {
            handler = new Handler();

            // load the art on a background thread and post the result back to the UI thread
            AlbumArtLoader artLoader = new AlbumArtLoader(context,currSong.getAlbumId(),holder.artView) {
                @Override
                public void run() {

                    try {
                        // The album id is appended to albumArtUri; a missing image or any read
                        // error leaves bitmap null.
                        itemUri = ContentUris.withAppendedId(albumArtUri, id);
                        inputStream = resolver.openInputStream(itemUri);

                        bitmap = BitmapFactory.decodeStream(inputStream, null,decodeOptions);
                        inputStream.close();

                    } catch (Exception e) {
                        bitmap = null;
                    }
                    handler.post(new AlbumArtUpdater(bitmap,targetView,id) {
                        @Override
                        public void run() {



                            try
                            {
                                // skip if the row has been recycled for another item
                                if (id == holder.albumId) {

                                    if (bitmap != null) {
                                        view.setImageBitmap(bitmap);

                                    } else {

                                        // Falls back to the default album drawable when no bitmap
                                        // was decoded.
                                        view.setImageDrawable(context.getResources().getDrawable(R.drawable.albumart2));
                                    }

                                }

                            }

                            catch (Exception e)
                            {

                            }




                        }
                    });

                }
            };

            artLoader.start();
        }
        catch (Exception e)
        {

        }

        return convertView;


    }


}
