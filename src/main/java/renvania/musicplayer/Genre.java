/*
 * Holds a genre's id, name and the list of its song ids; the count is the length of that list.
 */
package renvania.musicplayer;

import java.util.ArrayList;

/**
 * A genre and the ids of its member songs.
 */
public class Genre
{
    private long id;
    private String name;
    private ArrayList<Long> songIds;

    /**
     * The list passed in is kept, not copied, so later changes by the caller or through getSongIds
     * show up in getSongCount.
     */
    public Genre(long genreId,String genreName,ArrayList<Long> ids)
    {
        id=genreId;
        name=genreName;
        songIds=ids;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public ArrayList<Long> getSongIds()
    {
        return songIds;
    }

    public int getSongCount()
    {
        return songIds.size();
    }
}
