/*
 * Base thread for loading album art. The constructor prepares the album-art content URI, the
 * content resolver and decode options for one album id and target view. Its run does nothing, so
 * callers subclass it and override run to open and decode the stream.
 */
package renvania.musicplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.InputStream;

class AlbumArtLoader extends Thread
{
    ImageView targetView;
    Context context;
    Uri albumArtUri, itemUri;
    ContentResolver resolver;
    InputStream inputStream;
    BitmapFactory.Options decodeOptions;
    Bitmap bitmap;
    long id;

    public AlbumArtLoader(Context ctx,long albumId,ImageView view)
    {
        context=ctx;
        id=albumId;
        targetView=view;
        albumArtUri=Uri.parse("content://media/external/audio/albumart");
        resolver=context.getContentResolver();
        decodeOptions=new BitmapFactory.Options();
        // A sample size of 2 decodes every second pixel in each direction, so a 500x500 image
        // becomes 250x250 and uses a quarter of the memory.
        decodeOptions.inSampleSize=2;
    }

    public void run()
    {
        // Subclasses load the art and hand it back to the UI thread.
    }
}
