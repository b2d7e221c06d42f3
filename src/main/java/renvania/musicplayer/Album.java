/*
 * Holds an album's id, name and artist, set once in the constructor, plus a song list that only
 * grows through addSong and is read back by position.
 */
package renvania.musicplayer;

import java.util.ArrayList;

/**
 * An album and its songs, kept in the order they were added.
 */
public class Album
{
    private long id;
    private String name;
    private String artist;
    private ArrayList<Song> songs;

    public Album(long albumId,String albumName,String albumArtist)
    {
        id=albumId;
        name=albumName;
        artist=albumArtist;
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

    public String getArtist()
    {
        return artist;
    }

    /**
     * Position indexes the order songs were added, from 0 to getSongCount() minus 1; ArrayList.get
     * throws IndexOutOfBoundsException outside that range.
     */
    public Song getSong(int position)
    {
        return songs.get(position);
    }

    public int getSongCount()
    {
        return songs.size();
    }
}
