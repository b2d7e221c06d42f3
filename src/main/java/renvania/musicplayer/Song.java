/*
 * Record of one track: every field is set once in the constructor and afterwards only read through
 * getters. It carries both the album name and the album id; Artist counts albums by name, while
 * Playlist keeps an album id for its cover.
 */
package renvania.musicplayer;

/**
 * One audio row of the media library. Duration is in milliseconds.
 */
public class Song
{
    private long id;
    private String title;
    private String artist;
    private String album;
    private long albumId;
    private long duration;
    /**
     * Full file path; IgnoreFolders takes its parent directory as the song's folder.
     */
    private String path;
    /**
     * Stored as given; nothing here fixes its unit.
     */
    private long dateAdded;
    /**
     * Kept exactly as passed in, with no check of its range.
     */
    private int trackNumber;

    public Song(long songId,String songTitle,String songArtist,String songAlbum,long songAlbumId,long songDuration,String songPath,long songDateAdded,int songTrack)
    {
        id=songId;
        title=songTitle;
        artist=songArtist;
        album=songAlbum;
        albumId=songAlbumId;
        duration=songDuration;
        path=songPath;
        dateAdded=songDateAdded;
        trackNumber=songTrack;
    }

    public long getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getArtist()
    {
        return artist;
    }

    public String getAlbum()
    {
        return album;
    }

    public long getAlbumId()
    {
        return albumId;
    }

    public long getDuration()
    {
        return duration;
    }

    public String getPath()
    {
        return path;
    }

    public long getDateAdded()
    {
        return dateAdded;
    }

    public int getTrackNumber()
    {
        return trackNumber;
    }
}
