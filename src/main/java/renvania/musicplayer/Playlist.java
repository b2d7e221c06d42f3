/*
 * Holds two lists passed in by the caller, not copied: songIds.get(i) plays at position
 * songOrder.get(i). getSongCount counts songIds, while getLastPlayOrder scans songOrder.
 */
package renvania.musicplayer;

import java.util.ArrayList;

/**
 * A playlist's member ids with the play order of each, index for index. The item id is the album
 * id used for its cover.
 */
public class Playlist
{
    private long id;
    private String name;
    private ArrayList<Integer> songOrder;
    private ArrayList<Long> songIds;
    private long itemId;

    public Playlist(long playlistId,String playlistName,ArrayList<Integer> playOrder,ArrayList<Long> ids,long artAlbumId)
    {
        id=playlistId;
        name=playlistName;
        songOrder=playOrder;
        songIds=ids;
        itemId=artAlbumId;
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

    public ArrayList<Integer> getSongOrder()
    {
        return songOrder;
    }

    public int getSongCount()
    {
        return songIds.size();
    }

    /**
     * The highest play order among the members, or 0 for an empty playlist.
     */
    public long getLastPlayOrder()
    {
        // Starting from 0 means negative orders never win: orders -3 and -1 give 0, while orders
        // 4, 9 and 2 give 9.
        long lastOrder=0;
        for(int i=0;i<songOrder.size();i++)
        {
            if(songOrder.get(i)>lastOrder)
            lastOrder=songOrder.get(i);
        }
        return lastOrder;
    }

    public long getItemId()
    {
        return itemId;
    }
}
