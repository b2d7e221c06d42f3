/*
 * Keeps two broadcast receivers registered for as long as the service lives: both are registered
 * in onCreate and unregistered in onDestroy, with nothing in between. Unplugging sends MainService
 * a start intent carrying headphonespause; plugging in is passed on to HeadsetPlugReceiver. The
 * service cannot be bound, and the system does not restart it if it is killed.
 */
package renvania.musicplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;

/**
 * Started by MainService (startedbymainservice extra). Holds the runtime receivers for headphones
 * being plugged in (HeadsetPlugReceiver) and unplugged (audio becoming noisy).
 */
public class Service_Headphones_In extends Service {

    HeadsetPlugReceiver plugReceiver;
    BroadcastReceiver noisyReceiver;

    @Override
    public IBinder onBind(Intent i) {
        // Null, so clients cannot bind; the service is only ever started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            plugReceiver = new HeadsetPlugReceiver() {
                @Override
                public void onReceive(Context ctx, Intent i) {
                    // Registering returns the last plug state as a sticky broadcast; that is not
                    // a plug-in.
                    if (!isInitialStickyBroadcast()) {
                        super.onReceive(ctx, i);
                    }
                }
            };
            // Registered in code because ACTION_HEADSET_PLUG reaches only receivers registered at
            // runtime, not ones declared in the manifest.
            registerReceiver(plugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        } catch (Exception e) {
        }
        try {
            noisyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent i) {
                    try {
                        Intent launchIntent = new Intent(ctx, MainService.class);
                        launchIntent.putExtra("headphonespause", true);
                        ctx.startService(launchIntent);
                    } catch (Exception e) {
                    }
                }
            };
            // ACTION_AUDIO_BECOMING_NOISY fires when output is about to move back to the speaker,
            // for example when headphones are pulled out.
            registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered in its own try, so a failure on one still lets the other
        // be released.
        try {
            unregisterReceiver(plugReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
