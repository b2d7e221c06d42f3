/*
 * Holds one album row's name and art views and the album id shown there.
 */
package renvania.musicplayer;

import android.widget.ImageView;
import android.widget.TextView;

class AlbumViewHolder
{
    TextView nameView;
    TextView countView;
    ImageView artView;
    long albumId;
    long itemId;
}
