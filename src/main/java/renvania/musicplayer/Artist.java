/*
 * Collects an artist's songs as they are added; song and album counts are worked out from that
 * list on each call, so nothing is cached.
 */
package renvania.musicplayer;

import java.util.ArrayList;

/**
 * An artist and its songs. The id is the album id it was created with.
 */
public class Artist
{
    private long id;
    private String name;
    private ArrayList<Song> songs;

    public Artist(long albumId,String artistName)
    {
        id=albumId;
        name=artistName;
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

    public int getSongCount()
    {
        return songs.size();
    }

    /**
     * Counts the distinct album names among the artist's songs.
     */
    public int getAlbumCount()
    {
        // Names are compared with String.equals, so case matters: "Live" and "live" count as two.
        // For albums A, B, A the list ends as [A, B] and the count is 2; no songs gives 0.
        ArrayList<String> albumNames=new ArrayList<String>();
        for(int i=0;i<songs.size();i++)
        {
            if(!albumNames.contains(songs.get(i).getAlbum()))
            albumNames.add(songs.get(i).getAlbum());
        }
        return albumNames.size();
    }
}
