/*
 * Bundles a loaded bitmap, the image view meant to show it and an album id into one Runnable, so
 * all three travel together to whoever runs it.
 */
package renvania.musicplayer;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Carries loaded art, its target view and album id to the UI thread; run does nothing, so the
 * posting code overrides it.
 */
class AlbumArtUpdater implements Runnable {



    Bitmap bitmap;
    ImageView view;
    long id;
    public AlbumArtUpdater(Bitmap loadedBitmap,ImageView targetView,long albumId)
    {
        bitmap = loadedBitmap;
        view = targetView;
        id = albumId;
    }

    @Override
    public void run() {

    }
}
