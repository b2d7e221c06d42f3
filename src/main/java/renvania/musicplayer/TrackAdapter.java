/*
 * Feeds a list of AppInfo entries to a list view, each row showing the entry's label and an icon
 * drawn from its icon resource id. Rows are recycled through an AppTag kept as the view tag, which
 * also stores the icon id and package name.
 */
package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import power.amp.musicplayer.audioplayer.R;

public class TrackAdapter extends BaseAdapter
{
    Context context;
    LayoutInflater inflater;
    ArrayList<AppInfo> apps;
        
    public TrackAdapter(Context ctx,
    ArrayList<AppInfo> list)
    {
        apps=list;
        context=ctx;
        inflater=LayoutInflater.from(context);
    }
    
    public int getCount()
    {
        return apps.size();
    }
    
    public Object getItem(int position)
    {
        return null;
    }
    
    public long getItemId(int position)
    {
        // The row id is the entry's icon resource id rather than a position, with -1 for positions
        // outside the list.
        if(position>=0 && position<apps.size())
        return apps.get(position).getIconId();
        else
        return -1;
    }
    
    public View getView(int position,View convertView,ViewGroup parent)
    {
        AppTag holder;
        if(convertView==null)
        {
            convertView=inflater.inflate(R.layout.my_app_layout,null);
            holder=new AppTag();
            holder.nameView=(TextView)convertView.findViewById(R.id.txt1);
            holder.iconView=(ImageView)convertView.findViewById(R.id.img1);
            convertView.setTag(holder);
        }
        else
        {
            holder=(AppTag)convertView.getTag();
        }
        AppInfo app=apps.get(position);
        try
        {
            holder.nameView.setText(app.getLabel());
            holder.iconId=app.getIconId();
            holder.packageName=app.getPackageName();
            // The icon is set last, so an exception in an earlier call leaves the recycled view's
            // previous icon in place.
            holder.iconView.setImageResource(app.getIconId());
        }
        catch(Exception ex)
        {  }
        return convertView;
    }
}
