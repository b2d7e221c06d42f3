/*
 * Caches a row's text and image views along with the ids and artist name bound to it.
 */
package renvania.musicplayer;

import android.widget.ImageView;
import android.widget.TextView;

class SongViewHolder
{
    long itemId;
    TextView titleView;
    TextView subtitleView;
    TextView infoView;
    String artistName;
    ImageView artView;
    long albumId;
}
