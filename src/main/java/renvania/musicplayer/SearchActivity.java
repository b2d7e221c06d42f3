/*
 * Binds to MainService in onStart and runs a search after every text change and once more when the
 * binding arrives. search rebuilds results and resultIds together and replaces the list adapter
 * each time, so both stay aligned with the shown rows. A tap hands the whole resultIds array to
 * the service as the play queue, marks the source as Search, plays the tapped id and brings
 * PlayerActivity forward.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import power.amp.musicplayer.audioplayer.R;

/**
 * Search screen. Lists the library songs whose title, artist or album contains the typed text,
 * ignoring case. A tap plays the shown results from the tapped song.
 */
public class SearchActivity extends AppCompatActivity {

    EditText searchText;
    ListView songList;

    // The bound player service
    MainService playerService;
    /**
     * Set true in onServiceConnected and false in onStop; search and songclicked do nothing with
     * the service while it is false.
     */
    boolean connected = false;

    SharedPreferences settingsPrefs;
    boolean keepScreenOn = false;

    // Songs shown and their ids, in the same order
    ArrayList<Song> results = new ArrayList<>();
    /**
     * Rebuilt by every search from results; the service receives this array as its queue, so the
     * queue follows the order of the shown list.
     */
    long[] resultIds = new long[0];

    Intent serviceIntent;
    Intent launchIntent;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                playerService = binder.getService();
            } catch (Exception ignored) {
            }
            connected = true;
            // Text typed before the bind completed is searched now.
            search();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            connected = false;
        }
    };

    /**
     * Fills the list with the matching songs. Empty text shows no songs.
     */
    public void search() {
        try {
            // Both the text and each field below are lowercased, so "BEAT" matches an artist
            // "Beatles".
            String text = searchText.getText().toString().toLowerCase();
            results = new ArrayList<>();
            // While unbound, results stay empty, but the list is still replaced below, so stale
            // rows never remain.
            if (connected && text.length() > 0) {
                ArrayList<Song> songs = playerService.getSongs();
                for (int i = 0; i < songs.size(); i++) {
                    Song song = songs.get(i);
                    // A song matches if any one field contains the text: "love" finds a title
                    // "Lovely" as well as an album "Love Songs".
                    if (song.getTitle().toLowerCase().contains(text)
                            || song.getArtist().toLowerCase().contains(text)
                            || song.getAlbum().toLowerCase().contains(text)) {
                        results.add(song);
                    }
                }
            }
            // Filled from results in the same order, so resultIds[i] is the id of the song shown
            // in row i.
            resultIds = new long[results.size()];
            for (int i = 0; i < results.size(); i++) {
                resultIds[i] = results.get(i).getId();
            }
            // A new adapter for every search, not an update to the old one.
            songList.setAdapter(new SongAdapter(this, results));
        } catch (Exception ignored) {
        }
    }

    // Called by the rows of SongAdapter
    public void songclicked(View v) {
        try {
            if (connected) {
                // The queue is the full result list, not just the tapped song; the row's
                // SongViewHolder tag supplies the id to start from.
                playerService.setTrackIds(resultIds);
                playerService.setCurrentSource("Search");
                playerService.playSong(((SongViewHolder) v.getTag()).itemId);

                launchIntent = new Intent(getApplicationContext(), PlayerActivity.class);
                try {
                    // REORDER_TO_FRONT brings an existing PlayerActivity forward instead of
                    // stacking a new one.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception ignored) {
                }
                startActivity(launchIntent);
            }
        } catch (Exception ignored) {
        }
    }

    public void backClicked(View v) {
        try {
            finish();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        try {
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ignored) {
        }

        searchText = (EditText) findViewById(R.id.searchtext);
        songList = (ListView) findViewById(R.id.list);

        // afterTextChanged fires after each edit, so every keystroke scans the whole library
        // again.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search();
            }
        });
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
