/*
 * Presents the app's settings screen and keeps each setting in one of two stores. The startup
 * screen, quit button and keep-screen-on flags go to the "mysettings" shared preferences. The
 * equalizer choice, short-clip hiding and the headphone and audio-focus options are read from and
 * written to the bound MainService. onCreate loads the preference values and fills the views,
 * onStart starts and binds the service, and onServiceConnected fills the service-backed controls
 * before setting connected. Each chooser dialog or toggle updates a field, saves it to its store
 * and refreshes its label or check box, while a timer polls the service to reload album art.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import power.amp.musicplayer.audioplayer.R;

/**
 * Nearly every step sits in its own try/catch that swallows exceptions, so a failure in one step
 * leaves the others running and leaves the affected field or view at its previous value.
 */
public class Settings extends AppCompatActivity {

    // These controls are for the UI
    TextView startupScreenLabel, startupScreenValue;
    TextView quitLabel;
    CheckBox quitCheckBox;
    TextView equalizerLabel, equalizerValue;
    TextView hideClipsLabel, hideClipsValue;
    TextView keepScreenOnLabel;
    CheckBox keepScreenOnCheckBox;
    TextView ignoreFoldersLabel;
    TextView ignoredFoldersValue;

    TextView pauseOnHeadphonesLabel, resumeOnHeadphonesLabel;
    CheckBox pauseOnHeadphonesCheckBox, resumeOnHeadphonesCheckBox;

    TextView pauseOnAudioFocusLabel, resumeOnAudioFocusLabel;
    CheckBox pauseOnAudioFocusCheckBox, resumeOnAudioFocusCheckBox;

    // The bound player service
    MainService playerService;
    /**
     * True only from onServiceConnected until onStop or onServiceDisconnected; the refresh task
     * and onResume check it before touching playerService.
     */
    boolean connected = false;

    LinearLayout rootLayout;

    ScrollView scrollView;

    // Some data to be used in this activity
    String startupScreen = "songs";

    /**
     * These defaults are replaced in onCreate or on connection; the preference default for
     * quitenabled is true while this field starts false, so a key that was never written shows the
     * quit box checked.
     */
    boolean quitEnabled = false;
    boolean showRestartHint = false;
    /**
     * Only 1 and 2 are handled by the label and the chooser; any other value leaves the equalizer
     * label as laid out and no radio button checked.
     */
    int equalizerMode = 0;
    /**
     * Expected to be 0 (off), 30, 60, 120 or 180; the service value replaces this default on
     * connection.
     */
    int hideClipsSeconds = 2;
    boolean keepScreenOn = false;
    int ignoredFolderCount = 0;

    boolean pauseOnHeadphones = true;
    boolean resumeOnHeadphones = false;

    boolean pauseOnAudioFocus = false;
    boolean resumeOnAudioFocus = true;

    // Prefs
    SharedPreferences settingsPrefs, themePrefs;
    /**
     * One editor is shared by every preference write, and each write calls commit, which saves
     * synchronously on the UI thread.
     */
    SharedPreferences.Editor prefsEditor;

    // The Albumart
    Bitmap albumArt;
    /**
     * URI of the song whose art was last loaded, compared by its string form with the service's
     * URI on each tick.
     */
    Uri currentUri;

    // Timers, handlers and runnables for the UI
    Timer timer;
    Handler handler;
    TimerTask refreshTask;

    // Last song id seen by the refresh task
    long lastSongId = -1;

    // Binds to MainService and fills the service-backed settings.
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Each service read has its own try so one failing getter does not skip the rest, and
        // connected is set only after the controls are filled; since this callback and the refresh
        // runnable both run on the main thread, a tick never sees a half-filled screen.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We have bound to MainService, cast the IBinder and get MainService instance

            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                playerService = binder.getService();
            } catch (Exception ignored) {
            }


            // We need to initialize the UI
            try {
                equalizerMode = playerService.getEqToUse();
                if (equalizerMode == 1) {
                    equalizerValue.setText(getResources().getString(R.string.oneampeq));
                } else if (equalizerMode == 2) {
                    equalizerValue.setText(getResources().getString(R.string.systemeq));
                }
            } catch (Exception ignored) {
            }


            // to set the clip length
            try {
                // Example: 60 from the service gives the label hideclipsshorterthan2 + " : " +
                // seconds_60, while 45 matches no branch and leaves the label unchanged.
                hideClipsSeconds = playerService.getMinClipDuration();

                if (hideClipsSeconds == 0) {
                    hideClipsValue.setText(getResources().getString(R.string.hideclipsshorterthan2) + " : " + getResources().getString(R.string.off));
                } else if (hideClipsSeconds == 30) {
                    hideClipsValue.setText(getResources().getString(R.string.hideclipsshorterthan2) + " : " + getResources().getString(R.string.seconds_30));
                } else if (hideClipsSeconds == 60) {
                    hideClipsValue.setText(getResources().getString(R.string.hideclipsshorterthan2) + " : " + getResources().getString(R.string.seconds_60));
                } else if (hideClipsSeconds == 120) {
                    hideClipsValue.setText(getResources().getString(R.string.hideclipsshorterthan2) + " : " + getResources().getString(R.string.seconds_120));
                } else if (hideClipsSeconds == 180) {
                    hideClipsValue.setText(getResources().getString(R.string.hideclipsshorterthan2) + " : " + getResources().getString(R.string.seconds_180));
                }
            } catch (Exception ignored) {
            }

            // set the number of folders ignored
            try {
                ignoredFolderCount = playerService.getIgnoreFolderCount();
                // The count is shown as decimal text, so 3 gives folderstobeignored + " : 3".
                ignoredFoldersValue.setText(getResources().getString(R.string.folderstobeignored) + " : " + Integer.toString(ignoredFolderCount));
            } catch (Exception ignored) {
            }

            // to set the pause/resume on headphone and audiofocus
            try {
                pauseOnHeadphones = playerService.isPauseOnHeadphones();
                resumeOnHeadphones = playerService.isResumeOnHeadphones();
                pauseOnHeadphonesCheckBox.setChecked(pauseOnHeadphones);
                resumeOnHeadphonesCheckBox.setChecked(resumeOnHeadphones);
                pauseOnAudioFocus = playerService.isPauseOnAudioFocus();
                resumeOnAudioFocus = playerService.isResumeOnAudioFocus();
                pauseOnAudioFocusCheckBox.setChecked(pauseOnAudioFocus);
                resumeOnAudioFocusCheckBox.setChecked(resumeOnAudioFocus);
            } catch (Exception ignored) {
            }

            connected = true;
        }

        // Called only when the connection is lost unexpectedly, not after unbindService, which is
        // why onStop clears connected itself.
        public void onServiceDisconnected(ComponentName arg0) {
            connected = false;
        }
    };


    //! Start Intents and all related
    //------------------------------------
    Intent serviceIntent;
    Intent launchIntent;


    //! Methods to set data on the UI and internal

    public void setStartupScreen(String startupScreen) {
        // Any string is saved under "startupscreen", but only the six known names change the
        // label; commit writes it before the method returns.
        try {
            this.startupScreen = startupScreen;
            if (this.startupScreen.equals("songs")) {
                startupScreenValue.setText(getResources().getString(R.string.songs));
            } else if (this.startupScreen.equals("albums")) {
                startupScreenValue.setText(getResources().getString(R.string.albums));
            } else if (this.startupScreen.equals("artists")) {
                startupScreenValue.setText(getResources().getString(R.string.artists));
            } else if (this.startupScreen.equals("genres")) {
                startupScreenValue.setText(getResources().getString(R.string.genres));
            } else if (this.startupScreen.equals("playlists")) {
                startupScreenValue.setText(getResources().getString(R.string.playlists));
            } else if (this.startupScreen.equals("folders")) {
                startupScreenValue.setText(getResources().getString(R.string.folders));
            }
            prefsEditor.putString("startupscreen", this.startupScreen);
            prefsEditor.commit();
        } catch (Exception ignored) {
        }

    }

    /**
     * Called from the equalizer chooser with 1 or 2; the service keeps the value, and this screen
     * only mirrors it in the field and label.
     */
    public void setEqualizerMode(int equalizerMode) {
        try {
            this.equalizerMode = equalizerMode;
            playerService.setEqToUse(this.equalizerMode);
            if (this.equalizerMode == 1) {
                equalizerValue.setText(getResources().getString(R.string.oneampeq));
            } else if (this.equalizerMode == 2) {
                equalizerValue.setText(getResources().getString(R.string.systemeq));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Called from the clip chooser with 0, 30, 60, 120 or 180; the service keeps the value, and
     * onServiceConnected reads it back each time the screen binds.
     */
    public void setHideClipsSeconds(int nSeconds) {
        try {
            hideClipsSeconds = nSeconds;
            playerService.setMinClipDuration(hideClipsSeconds);
            if (hideClipsSeconds == 0) {
                hideClipsValue.setText(getResources().getString(R.string.hideclipsshorterthan2) + " : " + getResources().getString(R.string.off));
            } else if (hideClipsSeconds == 30) {
                hideClipsValue.setText(getResources().getString(R.string.hideclipsshorterthan2) + " : " + getResources().getString(R.string.seconds_30));
            } else if (hideClipsSeconds == 60) {
                hideClipsValue.setText(getResources().getString(R.string.hideclipsshorterthan2) + " : " + getResources().getString(R.string.seconds_60));
            } else if (hideClipsSeconds == 120) {
                hideClipsValue.setText(getResources().getString(R.string.hideclipsshorterthan2) + " : " + getResources().getString(R.string.seconds_120));
            } else if (hideClipsSeconds == 180) {
                hideClipsValue.setText(getResources().getString(R.string.hideclipsshorterthan2) + " : " + getResources().getString(R.string.seconds_180));
            }
        } catch (Exception ignored) {
        }
    }


    //! Methods to control the UI
    public void backClicked(View v) {
        // Finishes directly, so unlike onBackPressed it never shows the restart toast.
        try {
            finish();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // The toast uses the application context and is shown before super.onBackPressed
            // closes the screen, so it does not depend on this activity staying alive.
            if (showRestartHint) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.restartoneamp), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Placeholder URI so the refresh task loads the art on its first run
        try {
            // The refresh task compares the URI's string with this same value to pick the branch
            // that loads art by the current album id.
            currentUri = Uri.parse("one://one");

        } catch (Exception ignored) {
        }

        rootLayout = (LinearLayout) findViewById(R.id.root);

        scrollView = (ScrollView) findViewById(R.id.scrollview);

        try {
            // Both stores are private to the app; the defaults passed here apply only when a key
            // has never been written.
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            prefsEditor = settingsPrefs.edit();
            startupScreen = settingsPrefs.getString("startupscreen", "songs");
            quitEnabled = settingsPrefs.getBoolean("quitenabled", true);
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);

            themePrefs = getApplicationContext().getSharedPreferences("themesettings", Context.MODE_PRIVATE);
        } catch (Exception ignored) {
        }

        try {
            // The window flag is applied only here, so toggling keep-screen-on later saves the
            // preference but affects this screen only when it is next created.
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ignored) {
        }


        // Find the UI elements
        try {

            // These lookups must follow setContentView, since findViewById searches the layout it
            // inflated.
            startupScreenLabel = (TextView) findViewById(R.id.startupscreentxt);
            startupScreenValue = (TextView) findViewById(R.id.startupscreentxt2);

            quitLabel = (TextView) findViewById(R.id.quitbuttontxt);
            quitCheckBox = (CheckBox) findViewById(R.id.quitbuttoncheckbox);

            equalizerLabel = (TextView) findViewById(R.id.equalizertousetxt);
            equalizerValue = (TextView) findViewById(R.id.equalizertousetxt2);

            hideClipsLabel = (TextView) findViewById(R.id.hideclipstxt);
            hideClipsValue = (TextView) findViewById(R.id.hideclipstxt2);

            keepScreenOnLabel = (TextView) findViewById(R.id.keepscreenontxt);
            keepScreenOnCheckBox = (CheckBox) findViewById(R.id.keepscreenoncheckbox);

            ignoreFoldersLabel = (TextView) findViewById(R.id.ignorefolderstxt);
            ignoredFoldersValue = (TextView) findViewById(R.id.ignorefolderstxt2);

            pauseOnHeadphonesLabel = (TextView) findViewById(R.id.pauseonheadphonestxt);
            resumeOnHeadphonesLabel = (TextView) findViewById(R.id.resumeonheadphonestxt);
            pauseOnHeadphonesCheckBox = (CheckBox) findViewById(R.id.pauseonheadphonescheckbox);
            resumeOnHeadphonesCheckBox = (CheckBox) findViewById(R.id.resumeonheadphonescheckbox);

            pauseOnAudioFocusLabel = (TextView) findViewById(R.id.pauseonaudiofocustxt);
            resumeOnAudioFocusLabel = (TextView) findViewById(R.id.resumeonaudiofocustxt);
            pauseOnAudioFocusCheckBox = (CheckBox) findViewById(R.id.pauseonaudiofocuscheckbox);
            resumeOnAudioFocusCheckBox = (CheckBox) findViewById(R.id.resumeonaudiofocuscheckbox);


        } catch (Exception ignored) {
        }

        // Set the value of UI elements
        try {
            // Some of UI elements have dynamic strings in them depending on the
            // from the previous state. So we need to fill them up.
            if (startupScreen.equals("songs")) {
                // Unlike setStartupScreen, this only fills the label from the loaded value and
                // writes nothing back to preferences.
                startupScreenValue.setText(getResources().getString(R.string.songs));
            } else if (startupScreen.equals("albums")) {
                startupScreenValue.setText(getResources().getString(R.string.albums));
            } else if (startupScreen.equals("artists")) {
                startupScreenValue.setText(getResources().getString(R.string.artists));
            } else if (startupScreen.equals("genres")) {
                startupScreenValue.setText(getResources().getString(R.string.genres));
            } else if (startupScreen.equals("playlists")) {
                startupScreenValue.setText(getResources().getString(R.string.playlists));
            } else if (startupScreen.equals("folders")) {
                startupScreenValue.setText(getResources().getString(R.string.folders));
            }

            // The boxes are set from the fields, which onCreate loaded from preferences.
            quitCheckBox.setChecked(quitEnabled);
            keepScreenOnCheckBox.setChecked(keepScreenOn);
        } catch (Exception ignored) {
        }

        // To refresh the Albumart
        timer = new Timer();
        // Created on the main thread, so posting to it moves each tick from the Timer's background
        // thread onto the UI thread, where the service and views are used.
        handler = new Handler();

        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        // Before binding completes and after onStop, ticks do nothing.
                        if (connected) {
                            try {

                                // Art is reloaded only when the song id or the URI string changes,
                                // so the 100 ms ticks in between do no decoding. lastSongId
                                // starts at -1 and currentUri at the placeholder, so the first tick
                                // reloads unless the service reports both of those values.
                                if (lastSongId != playerService.getCurrentSongId() || (!currentUri.toString().equals(playerService.getCurrentUri().toString()))) {
                                    // Both values are recorded before loading, so a load that
                                    // fails is not retried until the song id or URI changes again.
                                    lastSongId = playerService.getCurrentSongId();
                                    currentUri = playerService.getCurrentUri();
                                    if (!currentUri.toString().equals("one://one")) {
                                        // Content URIs load the media store album-art entry for
                                        // getAlbumId, file URIs load the picture embedded in the
                                        // file, and the placeholder loads the entry for
                                        // getCurrentAlbumId; any other scheme leaves albumArt as
                                        // it was.
                                        if (currentUri.getScheme().equals("content")) {
                                            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

                                            final ContentResolver res = getContentResolver();
                                            InputStream in;


                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 1 decodes at full resolution.
                                            options.inSampleSize = 1;

                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, playerService.getAlbumId());
                                            try {
                                                in = res.openInputStream(uri);
                                                albumArt = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception ignored) {
                                                // Any failure to open or decode the entry, such as
                                                // an album with no art, clears the art.
                                                albumArt = null;
                                            }
                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 1;

                                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                            try {
                                                mmr.setDataSource(currentUri.getPath());
                                            } catch (Exception ignored) {
                                            }
                                            byte[] data = mmr.getEmbeddedPicture();
                                            try {
                                                mmr.release();
                                                // The bytes are already copied out, so release can
                                                // come before the decode; when the file has no
                                                // embedded picture, data is null, data.length throws
                                                // and the catch sets albumArt to null.
                                                albumArt = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                            } catch (Exception ignored) {
                                                albumArt = null;
                                            }
                                        }
                                    } else {
                                        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

                                        final ContentResolver res = getContentResolver();
                                        InputStream in;


                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 1;

                                        // Uses getCurrentAlbumId, where the content branch uses
                                        // getAlbumId.
                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, playerService.getCurrentAlbumId());
                                        try {
                                            in = res.openInputStream(uri);
                                            albumArt = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception ignored) {
                                            albumArt = null;
                                        }
                                    }


                                }


                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
            }
        };
        // The first tick runs at once, then every 100 ms until onDestroy cancels the timer.
        timer.schedule(refreshTask, 0L, 100L);

    }


    //-------------------------
    //! Methods to handle UI
    //-------------------------

    public void onEqualizerToUseClicked(View v) {
        try {

            LayoutInflater factory = LayoutInflater.from(this);
            // The chooser's root view is a RadioGroup whose buttons are picked by position, so the
            // child order in eqtousechooser must match modes 1 and 2.
            final View view = factory.inflate(R.layout.eqtousechooser, null);
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getResources().getString(R.string.eqtouse));
            dialogBuilder.setView(view);
            final AlertDialog dialog = dialogBuilder.show();

            // Set the appropriate button
            try {
                // The current choice is checked before the listener is attached, so showing it
                // neither saves it nor closes the dialog.
                if (equalizerMode == 1) {
                    RadioButton eqToUseButton = (RadioButton) (((RadioGroup) view).getChildAt(0));
                    eqToUseButton.setChecked(true);
                } else if (equalizerMode == 2) {
                    RadioButton eqToUseButton = (RadioButton) (((RadioGroup) view).getChildAt(1));
                    eqToUseButton.setChecked(true);
                }
            } catch (Exception ignored) {
            }


            try {

                ((RadioGroup) view).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        try {
                            // Cancelling after a change closes the dialog with one tap; tapping
                            // the already checked button fires no change, so the dialog stays
                            // open.
                            if (checkedId == R.id.poweraudioeq) {
                                setEqualizerMode(1);
                            } else if (checkedId == R.id.systemeq) {
                                setEqualizerMode(2);
                            }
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

    public void onHeadsetControlsClicked(View v) {
        try {
            // Opens the headset screen without a transition; onPause also skips the animation when
            // this screen is left.
            launchIntent = new Intent(getApplicationContext(), Settings_headset.class);
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception ignored) {
            }
            startActivity(launchIntent);
        } catch (Exception ignored) {
        }
    }

    public void onHideClipsClicked(View v) {
        try {

            LayoutInflater factory = LayoutInflater.from(this);
            final View view = factory.inflate(R.layout.hideclipschooser, null);
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getResources().getString(R.string.hideclipsshorterthan));
            dialogBuilder.setView(view);
            final AlertDialog dialog = dialogBuilder.show();

            // Set the appropriate button
            try {
                // Children 0 to 4 stand for 0, 30, 60, 120 and 180 seconds, so 120 checks the
                // fourth button, index 3.
                if (hideClipsSeconds == 0) {
                    RadioButton hideClipsButton = (RadioButton) (((RadioGroup) view).getChildAt(0));
                    hideClipsButton.setChecked(true);
                } else if (hideClipsSeconds == 30) {
                    RadioButton hideClipsButton = (RadioButton) (((RadioGroup) view).getChildAt(1));
                    hideClipsButton.setChecked(true);
                } else if (hideClipsSeconds == 60) {
                    RadioButton hideClipsButton = (RadioButton) (((RadioGroup) view).getChildAt(2));
                    hideClipsButton.setChecked(true);
                } else if (hideClipsSeconds == 120) {
                    RadioButton hideClipsButton = (RadioButton) (((RadioGroup) view).getChildAt(3));
                    hideClipsButton.setChecked(true);
                } else if (hideClipsSeconds == 180) {
                    RadioButton hideClipsButton = (RadioButton) (((RadioGroup) view).getChildAt(4));
                    hideClipsButton.setChecked(true);
                }
            } catch (Exception ignored) {
            }


            try {

                ((RadioGroup) view).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        try {
                            // Each button id maps to its seconds value, which setHideClipsSeconds
                            // passes on to the service.
                            if (checkedId == R.id.off) {
                                setHideClipsSeconds(0);
                            } else if (checkedId == R.id.seconds_30) {
                                setHideClipsSeconds(30);
                            } else if (checkedId == R.id.seconds_60) {
                                setHideClipsSeconds(60);
                            } else if (checkedId == R.id.seconds_120) {
                                setHideClipsSeconds(120);
                            } else if (checkedId == R.id.seconds_180) {
                                setHideClipsSeconds(180);
                            }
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

    public void onIgnorefoldersClicked(View v) {
        try {
            // The count shown here is refreshed when this screen returns, either by onResume or by
            // onServiceConnected.
            launchIntent = new Intent(getApplicationContext(), IgnoreFolders.class);
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception ignored) {
            }
            startActivity(launchIntent);
        } catch (Exception ignored) {
        }
    }

    public void onKeepScreenOnClicked(View v) {
        try {
            // The stored field is flipped rather than the box being read, so the field, box and
            // preference all take the same new value.
            keepScreenOn = !keepScreenOn;
            keepScreenOnCheckBox.setChecked(keepScreenOn);
            prefsEditor.putBoolean("keepscreenon", keepScreenOn);
            prefsEditor.commit();
        } catch (Exception ignored) {
        }
    }

    public void onPause() {
        super.onPause();
        try {
            // Runs after super.onPause so the transition out of this screen has no animation.
            overridePendingTransition(0, 0); //0 for no animation
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Stops future ticks; a runnable already posted to the handler can still run once.
            timer.cancel();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    public void onPauseOnAudioFocusClicked(View v) {
        try {
            // Audio-focus and headphone options are kept only by the service, not in this screen's
            // preferences.
            pauseOnAudioFocus = !pauseOnAudioFocus;
            playerService.setPauseOnAudioFocus(pauseOnAudioFocus);
            pauseOnAudioFocusCheckBox.setChecked(pauseOnAudioFocus);
        } catch (Exception ignored) {
        }
    }

    public void onPauseOnHeadphonesClicked(View v) {
        try {
            pauseOnHeadphones = !pauseOnHeadphones;
            playerService.setPauseOnHeadphones(pauseOnHeadphones);
            pauseOnHeadphonesCheckBox.setChecked(pauseOnHeadphones);
        } catch (Exception ignored) {
        }
    }

    public void onQuitButtonClicked(View view) {
        try {
            // Same pattern as keep-screen-on: flip the field, mirror it in the box, then commit
            // it.
            quitEnabled = !quitEnabled;
            quitCheckBox.setChecked(quitEnabled);
            prefsEditor.putBoolean("quitenabled", quitEnabled);
            prefsEditor.commit();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Updates the folder count after returning from IgnoreFolders; if the screen was
            // stopped, onStop dropped the binding, connected is false here, and onServiceConnected
            // fills the count after rebinding.
            if (connected) {
                ignoredFolderCount = playerService.getIgnoreFolderCount();
                ignoredFoldersValue.setText(getResources().getString(R.string.folderstobeignored) + " : " + Integer.toString(ignoredFolderCount));
            }
        } catch (Exception ignored) {
        }
    }

    public void onResumeOnAudioFocusClicked(View v) {
        try {
            resumeOnAudioFocus = !resumeOnAudioFocus;
            playerService.setResumeOnAudioFocus(resumeOnAudioFocus);
            resumeOnAudioFocusCheckBox.setChecked(resumeOnAudioFocus);
        } catch (Exception ignored) {
        }
    }


    public void onResumeOnHeadphonesClicked(View v) {
        try {
            resumeOnHeadphones = !resumeOnHeadphones;
            playerService.setResumeOnHeadphones(resumeOnHeadphones);
            resumeOnHeadphonesCheckBox.setChecked(resumeOnHeadphones);
        } catch (Exception ignored) {
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        try {
            // Start and bind the player service
            serviceIntent = new Intent(this, MainService.class);
            // Starting as well as binding keeps the service running after onStop unbinds; binding
            // is skipped while already connected.
            startService(serviceIntent);
            if (!connected) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {
        }
    }

    public void onStartupScreenClicked(View v) {
        try {

            LayoutInflater factory = LayoutInflater.from(this);
            final View view = factory.inflate(R.layout.startupscreenchooser, null);
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getResources().getString(R.string.startupscreen));
            dialogBuilder.setView(view);
            final AlertDialog dialog = dialogBuilder.show();

            // Set the appropriate button
            try {
                // Children 0 to 5 stand for songs, albums, artists, genres, playlists and folders,
                // so "genres" checks index 3.
                if (startupScreen.equals("songs")) {
                    RadioButton startupScreenButton = (RadioButton) (((RadioGroup) view).getChildAt(0));
                    startupScreenButton.setChecked(true);
                } else if (startupScreen.equals("albums")) {
                    RadioButton startupScreenButton = (RadioButton) (((RadioGroup) view).getChildAt(1));
                    startupScreenButton.setChecked(true);
                } else if (startupScreen.equals("artists")) {
                    RadioButton startupScreenButton = (RadioButton) (((RadioGroup) view).getChildAt(2));
                    startupScreenButton.setChecked(true);
                } else if (startupScreen.equals("genres")) {
                    RadioButton startupScreenButton = (RadioButton) (((RadioGroup) view).getChildAt(3));
                    startupScreenButton.setChecked(true);
                } else if (startupScreen.equals("playlists")) {
                    RadioButton startupScreenButton = (RadioButton) (((RadioGroup) view).getChildAt(4));
                    startupScreenButton.setChecked(true);
                } else if (startupScreen.equals("folders")) {
                    RadioButton startupScreenButton = (RadioButton) (((RadioGroup) view).getChildAt(5));
                    startupScreenButton.setChecked(true);
                }
            } catch (Exception ignored) {
            }


            try {
                // Set the appropriate Listeners
                ((RadioGroup) view).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        try {
                            // Each choice is saved to preferences at once through
                            // setStartupScreen, before the dialog closes.
                            if (checkedId == R.id.songs) {
                                setStartupScreen("songs");
                            } else if (checkedId == R.id.albums) {
                                setStartupScreen("albums");
                            } else if (checkedId == R.id.artists) {
                                setStartupScreen("artists");
                            } else if (checkedId == R.id.genres) {
                                setStartupScreen("genres");
                            } else if (checkedId == R.id.playlists) {
                                setStartupScreen("playlists");
                            } else if (checkedId == R.id.folders) {
                                setStartupScreen("folders");
                            }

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
    public void onStop() {
        try {
            // Unbinding does not call onServiceDisconnected, so connected is cleared here, and the
            // refresh task stays idle until onStart binds again.
            unbindService(serviceConnection);
            connected = false;
        } catch (Exception ignored) {
        }

        super.onStop();
    }


}
