/*
 * Feeds songs to a list view, each row showing the title, an artist and album line, and the track
 * length as minutes and seconds. Rows are recycled through an AlbumSongEntry kept as the view tag,
 * and the song id is stored on the holder.
 */
package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import power.amp.musicplayer.audioplayer.R;

public class SongAdapter3 extends BaseAdapter
{
    Context context;
    LayoutInflater inflater;
    ArrayList<Song> songs;
    
    public SongAdapter3(Context ctx,
    ArrayList<Song> list)
    {
        songs=list;
        context=ctx;
        inflater=LayoutInflater.from(context);
    }
    
    public int getCount()
    {
        return songs.size();
    }
    
    public Object getItem(int position)
    {
        return null;
    }
    
    public long getItemId(int position)
    {
        // Returns the song id for a valid position and -1 otherwise.
        if(position>=0 && position<songs.size())
        return songs.get(position).getId();
        else
        return -1;
    }
    
    public View getView(int position,View convertView,ViewGroup parent)
    {
        AlbumSongEntry holder;
        if(convertView==null)
        {
            convertView=inflater.inflate(R.layout.songlayout2,null);
            holder=new AlbumSongEntry();
            holder.titleView=(TextView)convertView.findViewById(R.id.txt1);
            holder.subtitleView=(TextView)convertView.findViewById(R.id.txt2);
            holder.infoView=(TextView)convertView.findViewById(R.id.txt4);
            convertView.setTag(holder);
        }
        else
        {
            holder=(AlbumSongEntry)convertView.getTag();
        }
        Song s=songs.get(position);
        try
        {
            holder.titleView.setText(s.getTitle());
            // A null artist or album shows as empty; either name past 20 characters is cut to its
            // first 20 plus "...", so a 25-character name becomes 23 characters.
            String trackArtist=s.getArtist()==null?"":s.getArtist();
            String trackAlbum=s.getAlbum()==null?"":s.getAlbum();
            if(trackArtist.length()>20)
            trackArtist=trackArtist.substring(0,20)+"...";
            if(trackAlbum.length()>20)
            trackAlbum=trackAlbum.substring(0,20)+"...";
            String trackDetails=trackArtist+"  \u2022  "+trackAlbum;
            holder.subtitleView.setText(trackDetails);
            // The duration is divided by 1000 and split into minutes and seconds: 185000 gives
            // 185, then 3 and 5, shown as "3:05" because seconds under 10 get a leading zero.
            long trackDuration=s.getDuration()/1000L;
            long durationMinutes=trackDuration/60L;
            long durationSeconds=trackDuration%60L;
            String finalDuration;
            if(durationSeconds<10L)
            finalDuration=Long.toString(durationMinutes)+":0"+Long.toString(durationSeconds);
            else
            finalDuration=Long.toString(durationMinutes)+":"+Long.toString(durationSeconds);
            holder.infoView.setText(finalDuration);
        }
        catch(Exception ex)
        {  }
        // This is set outside the try block, so the id is recorded even if filling the text fails.
        holder.itemId=s.getId();
        return convertView;
    }
}
