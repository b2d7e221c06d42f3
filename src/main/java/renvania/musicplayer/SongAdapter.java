/*
 * Builds the rows of the main song list. When no row is recycled, getView inflates songlayout1,
 * stores a holder with the title, subtitle, info and art views in the row's tag, and then leaves
 * filling the row to the superclass getView.
 */
package renvania.musicplayer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import power.amp.musicplayer.audioplayer.R;

/**
 * Main song list adapter. It fills and tags its rows like SongArtAdapter, on the songlayout1
 * layout, whose rows call songclicked.
 */
public class SongAdapter extends SongArtAdapter
{
    public SongAdapter(Context ctx,
    ArrayList<Song> list)
    {
        super(ctx,list);
    }

    public View getView(int position,View convertView,ViewGroup parent)
    {
        if(convertView==null)
        {
            convertView=inflater.inflate(R.layout.songlayout1,null);
            SongViewHolder holder=new SongViewHolder();
            holder.titleView=(TextView)convertView.findViewById(R.id.txt1);
            holder.subtitleView=(TextView)convertView.findViewById(R.id.txt2);
            holder.infoView=(TextView)convertView.findViewById(R.id.txt4);
            holder.artView=(ImageView)convertView.findViewById(R.id.img1);
            // The holder has to be tagged before the superclass call. A recycled row skips this
            // block and keeps the holder it was given when first inflated.
            convertView.setTag(holder);
        }
        return super.getView(position,convertView,parent);
    }
}
