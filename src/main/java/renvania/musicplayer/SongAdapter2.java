/*
 * Builds the rows of MultiSelect's song list. getView reuses or inflates a songlayout3 row and its
 * holder, then writes the title, an "artist • album" line and an m:ss duration. It records the
 * song and album ids in the holder and ticks the check box from the selection that MultiSelect
 * keeps. The context is cast to MultiSelect, so the check box follows the selection only when the
 * adapter was built with that activity. Rows are identified by song id through getItemId, while
 * getItem returns no object.
 */
package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import power.amp.musicplayer.audioplayer.R;

/**
 * Song list adapter for MultiSelect on the songlayout3 layout. The text is filled like SongAdapter,
 * and each row's check box shows whether MultiSelect has the song selected.
 */
public class SongAdapter2 extends BaseAdapter
{
    Context context;
    LayoutInflater inflater;
    ArrayList<Song> songs;

    public SongAdapter2(Context ctx,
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
        // Any position outside the list gives -1 instead of throwing: with 5 songs, position 5
        // returns -1.
        if(position>=0 && position<songs.size())
        return songs.get(position).getId();
        else
        return -1;
    }

    public View getView(int position,View convertView,ViewGroup parent)
    {
        SongViewHolder holder;
        // A recycled row already carries its holder in its tag, so only a null convertView costs
        // an inflate and the view lookups.
        if(convertView==null)
        {
            convertView=inflater.inflate(R.layout.songlayout3,null);
            holder=new SongViewHolder();
            holder.titleView=(TextView)convertView.findViewById(R.id.txt1);
            holder.subtitleView=(TextView)convertView.findViewById(R.id.txt2);
            holder.infoView=(TextView)convertView.findViewById(R.id.txt4);
            convertView.setTag(holder);
        }
        else
        {
            holder=(SongViewHolder)convertView.getTag();
        }
        Song s=songs.get(position);
        try
        {
            holder.titleView.setText(s.getTitle());
            // A null artist or album shows as empty text, leaving only the bullet separator beside
            // the other name.
            String trackArtist=s.getArtist()==null?"":s.getArtist();
            String trackAlbum=s.getAlbum()==null?"":s.getAlbum();
            // Names longer than 20 characters keep their first 20 and gain "...".
            if(trackArtist.length()>20)
            trackArtist=trackArtist.substring(0,20)+"...";
            if(trackAlbum.length()>20)
            trackAlbum=trackAlbum.substring(0,20)+"...";
            String trackDetails=trackArtist+"  \u2022  "+trackAlbum;
            holder.subtitleView.setText(trackDetails);
            // Duration in milliseconds becomes m:ss, for example 65000 ms shows as "1:05".
            long trackDuration=s.getDuration()/1000L;
            long durationMinutes=trackDuration/60L;
            long durationSeconds=trackDuration%60L;
            String finalDuration;
            // With 185000 ms the row gets 185 s, that is 3 minutes and 5 seconds. Since 5 is below
            // 10, the padded form gives "3:05" rather than "3:5".
            if(durationSeconds<10L)
            finalDuration=Long.toString(durationMinutes)+":0"+Long.toString(durationSeconds);
            else
            finalDuration=Long.toString(durationMinutes)+":"+Long.toString(durationSeconds);
            holder.infoView.setText(finalDuration);
        }
        catch(Exception ex)
        {  }
        // These ids are set outside the try, so they are updated even when filling the text
        // throws.
        holder.itemId=s.getId();
        holder.albumId=s.getAlbumId();
        try
        {
            // Set on every bind, so recycled rows and select-all show the current selection.
            CheckBox cb=(CheckBox)convertView.findViewById(R.id.checkbox);
            cb.setChecked(((MultiSelect)context).isSelected(s.getId()));
        }
        catch(Exception ex)
        {  }
        return convertView;
    }
}
