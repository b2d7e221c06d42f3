/*
 * Groups songs under a folder name and path. Songs are only appended, and only their count can be
 * read back.
 */
package renvania.musicplayer;

import java.util.ArrayList;

/**
 * The songs of one parent folder. The id is the album id it was created with.
 */
public class Folder
{
    private long id;
    private String name;
    private String path;
    private ArrayList<Song> songs;

    /**
     * folderPath is stored as given; nothing here checks that it matches the parent folder of the
     * added songs.
     */
    public Folder(long albumId,String folderName,String folderPath)
    {
        id=albumId;
        name=folderName;
        path=folderPath;
        songs=new ArrayList<Song>();
    }

    public void addSong(Song song)
    {
        songs.add(song);
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getPath()
    {
        return path;
    }

    public int getSongCount()
    {
        return songs.size();
    }
}
