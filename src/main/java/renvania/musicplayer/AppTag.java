/*
 * Plain holder with no behavior; its package-visible fields are set and read directly.
 */
package renvania.musicplayer;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Per-row cache of an About grid entry, kept in the row's tag.
 */
class AppTag
{
    TextView nameView;
    ImageView iconView;
    int iconId;
    String packageName;
}
