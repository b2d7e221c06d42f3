/*
 * Binds to MainService in onStart; once bound it fills the checkbox and the three labels from the
 * service, and from then on every click reads or writes the service directly, with no local copy.
 * Each press count opens a dialog of three radio buttons in which the current action is
 * pre-checked; the first new choice stores its code, updates the label and closes the dialog.
 * getActionName turns codes into labels on both paths. A click before the binding finds
 * playerService null, and the resulting exception is caught, so nothing happens.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import power.amp.musicplayer.audioplayer.R;

/**
 * Headset button settings: turns the button handling on or off and picks the action for one,
 * two and three quick presses. Action codes are those of MainService: 1 play/pause, 2 next,
 * 3 previous. Every value is read from and written to the bound MainService.
 */
public class Settings_headset extends AppCompatActivity {

    CheckBox headsetControlsCheckBox;
    TextView headset1Value, headset2Value, headset3Value;

    // The bound player service
    MainService playerService;
    /**
     * Set true in onServiceConnected and false in onStop; only onStart reads it, to decide whether
     * to bind.
     */
    boolean connected = false;

    SharedPreferences settingsPrefs;
    boolean keepScreenOn = false;

    Intent serviceIntent;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                playerService = binder.getService();
            } catch (Exception ignored) {
            }

            try {
                // Filled from the service, so the screen always opens showing the settings the
                // service holds now.
                headsetControlsCheckBox.setChecked(playerService.isHeadsetControls());
                headset1Value.setText(getActionName(playerService.getHeadset1Press()));
                headset2Value.setText(getActionName(playerService.getHeadset2Press()));
                headset3Value.setText(getActionName(playerService.getHeadset3Press()));
            } catch (Exception ignored) {
            }

            connected = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            connected = false;
        }
    };

    // Label of an action code; other codes give an empty text.
    public String getActionName(int action) {
        // Uses the same codes as chooseAction's radio buttons: 2 gives the next label, and 0 gives
        // an empty text.
        if (action == 1) {
            return getResources().getString(R.string.playpause);
        } else if (action == 2) {
            return getResources().getString(R.string.next);
        } else if (action == 3) {
            return getResources().getString(R.string.previous);
        }
        return "";
    }

    public void backClicked(View v) {
        try {
            finish();
        } catch (Exception ignored) {
        }
    }

    public void onHeadsetControlsClicked(View v) {
        try {
            // Flips the service's current value, then reads it back, so the checkbox shows what
            // the service holds and not just what was clicked.
            playerService.setHeadsetControls(!playerService.isHeadsetControls());
            headsetControlsCheckBox.setChecked(playerService.isHeadsetControls());
        } catch (Exception ignored) {
        }
    }

    public void onHeadset1Clicked(View v) {
        // The argument is a press count, not an action code: 1 chooses the action for a single
        // press.
        chooseAction(1);
    }

    public void onHeadset2Clicked(View v) {
        chooseAction(2);
    }

    public void onHeadset3Clicked(View v) {
        chooseAction(3);
    }

    /**
     * Shows the action chooser for the given number of presses. Children 0 to 2 of
     * headsetactionchooser are actions 1 to 3.
     */
    public void chooseAction(final int presses) {
        try {
            // Stays 0 for a press count outside 1 to 3, which leaves every button unchecked.
            int action = 0;
            if (presses == 1) {
                action = playerService.getHeadset1Press();
            } else if (presses == 2) {
                action = playerService.getHeadset2Press();
            } else if (presses == 3) {
                action = playerService.getHeadset3Press();
            }

            LayoutInflater factory = LayoutInflater.from(this);
            // Inflated without a parent; its root is cast to RadioGroup below, so the layout's
            // root must stay a RadioGroup.
            final View view = factory.inflate(R.layout.headsetactionchooser, null);
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getResources().getString(R.string.headsetaction));
            dialogBuilder.setView(view);
            // show returns the dialog, which is kept so the listener can close it once a choice is
            // made.
            final AlertDialog dialog = dialogBuilder.show();

            // Set the appropriate button
            try {
                if (action >= 1 && action <= 3) {
                    // The button is picked by position, not by id, so reordering the buttons in
                    // the layout changes which one is pre-checked: a stored 3 always checks the
                    // third child.
                    RadioButton actionButton = (RadioButton) (((RadioGroup) view).getChildAt(action - 1));
                    actionButton.setChecked(true);
                }
            } catch (Exception ignored) {
            }

            // Attached after the pre-check so that opening the dialog changes nothing.
            try {
                ((RadioGroup) view).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        try {
                            // Buttons are matched by id here, unlike the pre-check by position; an
                            // unknown id stores 0, which getActionName shows as empty.
                            int newAction = 0;
                            if (checkedId == R.id.action_playpause) {
                                newAction = 1;
                            } else if (checkedId == R.id.action_next) {
                                newAction = 2;
                            } else if (checkedId == R.id.action_previous) {
                                newAction = 3;
                            }
                            // presses was captured when the dialog opened, so this writes the same
                            // slot whose value was pre-checked.
                            if (presses == 1) {
                                playerService.setHeadset1Press(newAction);
                                headset1Value.setText(getActionName(newAction));
                            } else if (presses == 2) {
                                playerService.setHeadset2Press(newAction);
                                headset2Value.setText(getActionName(newAction));
                            } else if (presses == 3) {
                                playerService.setHeadset3Press(newAction);
                                headset3Value.setText(getActionName(newAction));
                            }
                            // The dialog closes on the first change; tapping the already-checked
                            // button fires no change, so the dialog then stays open.
                            dialog.cancel();
                        } catch (Exception ignored) {
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_headset);

        try {
            // Settings live in the private "mysettings" file; keepscreenon counts as false when it
            // was never stored.
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ignored) {
        }

        // Looked up before binding so that onServiceConnected can fill them; until then they show
        // the layout's own text.
        headsetControlsCheckBox = (CheckBox) findViewById(R.id.headsetcontrolscheckbox);
        headset1Value = (TextView) findViewById(R.id.headset1txt2);
        headset2Value = (TextView) findViewById(R.id.headset2txt2);
        headset3Value = (TextView) findViewById(R.id.headset3txt2);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Zero for both animations, so leaving this screen shows no transition.
            overridePendingTransition(0, 0);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // Started as well as bound, so the service keeps running after the unbind in onStop.
            startService(serviceIntent);
            if (!connected) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStop() {
        try {
            // unbindService throws if there is no binding; the catch makes sure super.onStop still
            // runs.
            unbindService(serviceConnection);
            // unbindService does not call onServiceDisconnected.
            connected = false;
        } catch (Exception ignored) {
        }
        super.onStop();
    }
}
