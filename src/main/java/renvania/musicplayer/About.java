/*
 * Shows an About screen with the app's version label, a grid of other apps that open their store
 * pages when tapped, and an overflow menu that starts an email draft for translation, feedback or
 * a problem report. From onStart to onStop the activity is bound to MainService; serviceBound
 * gates a timer loop that runs every 100 ms on the main thread. Each time the service's current
 * song id or URI changes, the loop decodes that track's album art into albumArt. The loop's timer
 * is cancelled in onDestroy, and the screen stays on if the saved preference asks for it.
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
import android.support.v7.app.AppCompatActivity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import power.amp.musicplayer.audioplayer.R;

public class About extends AppCompatActivity {

    /**
     * Set by serviceConnection once binding completes; only read by the polling loop while
     * serviceBound is true.
     */
    MainService mainService;
    /**
     * Cleared in onStop and onServiceDisconnected so the polling loop stops calling the service
     * after unbinding.
     */
    boolean serviceBound = false;
    Intent serviceIntent;

    LinearLayout rootLayout;
    ScrollView scrollView;

    GridView grid;

    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    ImageView dotsButton;

    TextView versionView;
    String versionText = "";

    Timer timer;
    Handler handler;
    TimerTask timerTask;

    boolean keepScreenOn = false;

    ArrayList<AppInfo> appInfos;

    TrackAdapter adapter;

    Bitmap albumArt;
    Uri currentUri;

    /**
     * -1 means no track has been seen yet, so the first poll after binding reloads the art
     * whenever the service reports any other id.
     */
    long lastSongId = -1;

    /**
     * appNames, packageNames and appIcons are parallel arrays read by the same index; the loop in
     * onCreate runs over appNames.length, so the other two must be at least as long.
     */
    String appNames[] = {"PowerAudio Pro", "CPU Widgets", "CPU Identifier", "Text Viewer", "iEffects", "Elite Music", "Hardware Info"};
    String packageNames[] = {
            "renvania.musicplayer.pro",
            "renvania.cpu.widget",
            "com.renvania.androtics",
            "renvania.textviewer",
            "renvania.photoeditor",
            "power.amp.musicplayer.pi.audioplayer",
            "hardware.info.cpuz"
    };
    int appIcons[] = {
        R.drawable.poweraudio,
        R.drawable.cpu_widget,
        R.drawable.cpu_identifier,
        R.drawable.text_viewer,
        R.drawable.ieffects,
        R.drawable.elite,
        R.drawable.hardware_info
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            try {
                // If the binder is not a LocalBinder the cast fails and mainService keeps its old
                // value, but serviceBound is still set; the polling loop's own catch then absorbs
                // any failed call.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                mainService = binder.getService();
            } catch (Exception e) {
            }
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    public void appClicked(View v) {
        try {
            // The tag is expected to be an AppTag holding the target package; a missing or
            // different tag throws here and the outer catch ignores the click.
            String packageName = ((AppTag)v.getTag()).packageName;
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + packageName));
            // Limiting the intent to the Play Store package means startActivity throws when that
            // app is absent, which triggers the toast below instead of opening some other handler.
            marketIntent.setPackage("com.android.vending");
            try {
                startActivity(marketIntent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playstorenotinstalled), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {

        }
    }

    public void backClicked(View v) {
        try {
            finish();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        try {
            // Sentinel URI meaning no real track; the polling loop compares the service's URI
            // string against this exact value.
            currentUri = Uri.parse("one://one");
        } catch (Exception e) {

        }

        rootLayout = (LinearLayout) findViewById(R.id.root);
        scrollView = (ScrollView) findViewById(R.id.scrollview);

        grid = (GridView) findViewById(R.id.grid);

        try {
            // A missing keepscreenon key falls back to false.
            preferences = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            preferencesEditor = preferences.edit();
            keepScreenOn = preferences.getBoolean("keepscreenon", false);
        } catch (Exception e) {

        }
        try {
            if (keepScreenOn) {
                // Only adds the flag; nothing here clears it, and each new instance of the
                // activity reads the preference again.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {

        }

        dotsButton = (ImageView) findViewById(R.id.dots);

        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    PopupMenu popup = new PopupMenu(About.this, view);
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.popupmenu14, popup.getMenu());
                    popup.show();

                    // Every menu item builds an ACTION_SENDTO mailto intent whose subject is a
                    // fixed word plus the app name in parentheses, e.g. "Feedback (MyApp)" for an
                    // app named MyApp; if no mail app can take it, an error toast is shown
                    // instead.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.translate) {
                                    try {
                                        Intent mail;
                                        try {
                                            Toast.makeText(getApplicationContext(), "Please type your message", Toast.LENGTH_LONG).show();
                                            mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
                                            mail.putExtra(Intent.EXTRA_SUBJECT, "Translate ("+getString(R.string.app_name) +")");
                                            startActivity(mail);
                                        } catch (Exception e) {
                                            Toast.makeText(getApplicationContext(),
                                                    getResources().getString(R.string.errorsendingmessage), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {

                                    }
                                } else if (item.getItemId() == R.id.sendfeedback) {
                                    try {
                                        Intent mail;
                                        try {
                                            Toast.makeText(getApplicationContext(), "Please type your message", Toast.LENGTH_LONG).show();
                                            mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
                                            mail.putExtra(Intent.EXTRA_SUBJECT, "Feedback ("+getString(R.string.app_name) +")");
                                            startActivity(mail);
                                        } catch (Exception e) {
                                            Toast.makeText(getApplicationContext(),
                                                    getResources().getString(R.string.errorsendingmessage), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {

                                    }
                                } else if (item.getItemId() == R.id.report) {
                                    try {
                                        Intent mail;
                                        try {
                                            Toast.makeText(getApplicationContext(), "Please type your message & attach a screenshot (if required)", Toast.LENGTH_LONG).show();
                                            mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
                                            mail.putExtra(Intent.EXTRA_SUBJECT, "Report ("+getString(R.string.app_name) +")");
                                            startActivity(mail);
                                        } catch (Exception e) {
                                            Toast.makeText(getApplicationContext(),
                                                    getResources().getString(R.string.errorsendingmessage), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            } catch (Exception e) {

                            }
                            // Returns false for every item, including the handled ones.
                            return false;
                        }
                    });
                } catch (Exception e) {

                }
            }
        });


        versionView = (TextView) findViewById(R.id.appvertxt);

        try {
            versionText = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Used when the package lookup fails, so the label still shows a number.
            versionText = "1";
        }

        // Prefixes the localized version word, e.g. "Version" + " " + "2.1" gives "Version 2.1".
        versionText = getResources().getString(R.string.version) + " " + versionText;

        versionView.setText(versionText);

        timer = new Timer();
        handler = new Handler();

        // Polls the service and reloads the album art whenever the current track changes
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread; posting to a Handler built on
                // the main thread moves the service calls and field writes to the UI thread, so
                // they never race with lifecycle callbacks.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (serviceBound) {
                            try {
                                // Reloads only on a change: either the song id differs from the
                                // last one seen or the URI string differs, so unchanged ticks do
                                // no decoding.
                                if (lastSongId != mainService.getCurrentSongId() || !currentUri.toString().equals(mainService.getCurrentUri().toString())) {
                                    lastSongId = mainService.getCurrentSongId();
                                    currentUri = mainService.getCurrentUri();

                                    // The sentinel means the service has no explicit URI, so the
                                    // else branch looks up art by getCurrentAlbumId() instead of
                                    // getAlbumId().
                                    if (!currentUri.toString().equals("one://one")) {
                                        // A content URI has its art looked up in the media store's
                                        // albumart table; a file URI has art embedded in the file
                                        // read instead; for any other scheme albumArt keeps its
                                        // previous bitmap.
                                        if (currentUri.getScheme().equals("content")) {
                                            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 1 decodes the image at full
                                            // resolution.
                                            options.inSampleSize = 1;
                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, mainService.getAlbumId());
                                            try {
                                                InputStream in = res.openInputStream(uri);
                                                albumArt = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                // An album with no art makes openInputStream throw,
                                                // so the field is cleared rather than keeping the
                                                // previous track's bitmap.
                                                albumArt = null;
                                            }
                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 1;
                                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                            try {
                                                // If the path cannot be opened the failure is
                                                // ignored here; getEmbeddedPicture then has nothing
                                                // to return.
                                                mmr.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {

                                            }
                                            byte[] data = mmr.getEmbeddedPicture();
                                            try {
                                                mmr.release();
                                                // When the file has no embedded picture, data is
                                                // null and data.length throws after the retriever is
                                                // released, so albumArt becomes null.
                                                albumArt = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                        }
                                    } else {
                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 1;
                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, mainService.getCurrentAlbumId());
                                        try {
                                            InputStream in = res.openInputStream(uri);
                                            albumArt = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception e) {
                                            albumArt = null;
                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                });
            }
        };

        // Starts at once and repeats every 100 ms until timer.cancel in onDestroy; ticks before
        // binding do nothing because serviceBound is false.
        timer.schedule(timerTask, 0L, 100L);

        appInfos = new ArrayList<>();

        // Builds one AppInfo per index from the three parallel arrays, in the same order the grid
        // shows them.
        for (int i = 0 ; i < appNames.length ; i++) {
            appInfos.add(new AppInfo(appIcons[i], appNames[i], packageNames[i]));
        }

        adapter = new TrackAdapter(About.this, appInfos);
        grid.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Passing 0 for both animations turns off the transition animation when this activity
            // is paused.
            overridePendingTransition(0, 0);
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        try {
            // Stops further ticks; a Runnable already posted to the handler may still run once
            // after this.
            timer.cancel();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // Starting the service as well as binding keeps it running after this activity unbinds
            // in onStop.
            startService(serviceIntent);
            // Skips a second bind if the connection from an earlier start is still marked as
            // bound.
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        try {
            // Throws if the service was never bound, e.g. when bindService failed; the catch
            // ignores that, and the flag is cleared so polling stops until onStart binds again.
            unbindService(serviceConnection);
            serviceBound=false;
        } catch (Exception e) {

        }
        super.onStop();
    }

}
