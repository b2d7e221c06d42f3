/*
 * Reacts to headset plug broadcasts. When a headset is plugged in and the resumeonheadphones
 * setting in the mysettings preferences is true, it starts MainService with the headphonesplay
 * extra set. Unplugging and other states do nothing, and any exception, such as a null action, is
 * caught and ignored.
 */
package renvania.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class HeadsetPlugReceiver extends BroadcastReceiver
{
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    Intent launchIntent;

    public void onReceive(Context ctx,Intent i)
    {
        try
        {
            preferences=ctx.getSharedPreferences("mysettings",Context.MODE_PRIVATE);
            preferencesEditor=preferences.edit();
            String action=i.getAction();
            if(action.equals("android.intent.action.HEADSET_PLUG"))
            {
                // A missing state extra reads as -1 and falls to the default branch.
                int state=i.getIntExtra("state",-1);
                switch(state)
                {
                    case 0:
                        // headset unplugged
                        break;
                    case 1:
                        // headset plugged in
                        if(preferences.getBoolean("resumeonheadphones",false)==true)
                        {
                            launchIntent=new Intent(ctx,MainService.class);
                            launchIntent.putExtra("headphonesplay",true);
                            ctx.startService(launchIntent);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        catch(Exception ex)
        {  }
    }
}
