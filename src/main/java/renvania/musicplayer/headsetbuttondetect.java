/*
 * Forwards headset-hook and play/pause key presses to MainService by starting it with the
 * headsetbutton extra. Other keys, key releases, repeats and other broadcast actions start
 * nothing.
 */
package renvania.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media button receiver registered by MainService. Each press of the headset button starts
 * MainService once with the headsetbutton extra; MainService counts the presses.
 */
public class headsetbuttondetect extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                // A broadcast without a key event makes the next line throw, and the catch below
                // ends the call with nothing started.
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only the first down event of a press counts, so a held button is one press.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                        && (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
                        || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
                    Intent launchIntent = new Intent(context, MainService.class);
                    launchIntent.putExtra("headsetbutton", true);
                    // Nothing is counted or timed here, so two quick presses give two separate
                    // service starts.
                    context.startService(launchIntent);
                }
            }
        } catch (Exception e) {
        }
    }
}
