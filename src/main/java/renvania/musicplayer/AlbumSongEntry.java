/*
 * Plain holder with no behavior; its fields are set and read directly. IgnoreFolders reads
 * absolutePath from it as the folder to remove.
 */
package renvania.musicplayer;

import android.widget.TextView;

/**
 * Per-row cache of text views, paths and an id for rows without art, kept in the row's tag.
 */
class AlbumSongEntry
{
    TextView titleView;
    TextView subtitleView;
    TextView infoView;
    TextView nameView;
    TextView pathView;
    String path;
    String absolutePath;
    long itemId;
}
