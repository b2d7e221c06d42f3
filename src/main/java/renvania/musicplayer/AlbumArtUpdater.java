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
    public AlbumArtUpdater(Bitmap arg1,ImageView arg2,long arg3)
    {
        bitmap = arg1;
        view = arg2;
        id = arg3;
    }

    @Override
    public void run() {

    }
}
