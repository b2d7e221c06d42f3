/*
 * Binds a list of Playlist objects to rows showing a name, a song count with a singular or plural
 * label, and artwork. Each getView call fills or reuses a row, records the playlist's ids in its
 * holder, then starts an AlbumArtLoader keyed by the playlist's item id. The loader reads the
 * image from the content resolver and posts an AlbumArtUpdater through the handler, which sets the
 * image only if the row's holder still carries the same item id.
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

public class PlaylistAdapter extends BaseAdapter
{

    /**
     * Recreated on each getView call with the no-argument constructor, so it is bound to the
     * calling thread and art results are posted back to the thread that built the row.
     */
    Handler handler;
    LayoutInflater inflater;
    ArrayList<Playlist> playlists;
    Context context ;
    public PlaylistAdapter(Context con,ArrayList<Playlist> list)
    {
        playlists = list;
        context = con;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return playlists.size();
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from Playlist.getId(), not the position; -1 marks a position outside the list.
        return (position >= 0 && position < playlists.size())?playlists.get(position).getId():-1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final AlbumViewHolder albumHolder;

        if (convertView == null) {

            // inflate a new view and setup the view holder for future use
            convertView = inflater.inflate(R.layout.playlistlayout, null);

            albumHolder = new AlbumViewHolder();
            albumHolder.nameView = (TextView) convertView.findViewById(R.id.txt1);
            albumHolder.countView = (TextView) convertView.findViewById(R.id.txt2);
            albumHolder.artView = (ImageView) convertView.findViewById(R.id.img1);
            convertView.setTag(albumHolder);

        } else {
            // view already exists, get the holder instance from the view
            albumHolder = (AlbumViewHolder) convertView.getTag();
        }

        //get playlist using position
        Playlist playlist = playlists.get(position);
        //get playlist name
        try
        {
            albumHolder.nameView.setText(playlist.getName());


            String countstr = Integer.toString(playlist.getSongCount());

            // Only a count of exactly one picks the singular string, so 1 gives "1 " plus the song
            // string, while 0 or 5 use the plural.
            if(playlist.getSongCount()==1)
            {
                countstr = countstr + " "+context.getResources().getString(R.string.song);
            }
            else
            {
                countstr = countstr + " "+ context.getResources().getString(R.string.songs) ;
            }
            albumHolder.countView.setText(countstr);
        }
        catch (Exception e)
        {

        }
        //get ids
        albumHolder.albumId =playlist.getId();
        // The art callback compares against itemId, so it must be set before the loader is started
        // below.
        albumHolder.itemId =playlist.getItemId();

        try
        {
            handler = new Handler();
            // load the art on a background thread and post the result back to the UI thread
            AlbumArtLoader artLoader = new AlbumArtLoader(context,playlist.getItemId(),albumHolder.artView) {
                @Override
                public void run() {

                    try {
                        // The art URI is albumArtUri with the playlist's item id appended; any
                        // failure to open or decode leaves bitmap null, so the default drawable is
                        // shown.
                        itemUri = ContentUris.withAppendedId(albumArtUri, id);
                        inputStream = resolver.openInputStream(itemUri);

                        bitmap = BitmapFactory.decodeStream(inputStream, null,decodeOptions);
                        inputStream.close();
                    }
                    catch (Exception e)
                    {
                        bitmap=null;
                    }
                    handler.post(new AlbumArtUpdater(bitmap, targetView,id) {
                        @Override
                        public void run() {
                            try
                            {
                                // skip if the row has been recycled for another item
                                if (id == albumHolder.itemId) {

                                    if (bitmap != null) {
                                        view.setImageBitmap(bitmap);
                                    } else {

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
