/*
 * Binds to MainService in onStart and unbinds in onStop, and builds its list only once the binding
 * delivers the service. The list adapter wraps the service's own ignore-folder list, so adding or
 * removing through the service and then calling notifyDataSetChanged keeps the screen in step. The
 * add and remove actions touch the service only while connected is true. Errors are caught and
 * ignored throughout, so a failed step leaves the screen as it was instead of closing it.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import power.amp.musicplayer.audioplayer.R;

/**
 * Lists the ignored folders kept by MainService, removes one on a confirmed tap and adds one
 * chosen from the folders holding library songs. Songs are filtered again at the service's next
 * library load.
 */
public class IgnoreFolders extends AppCompatActivity {

    /**
     * Found in onCreate but given an adapter only after the service connects, so it stays empty
     * until then.
     */
    ListView folderList;

    // Shows the service's own list, so a change there only needs notifyDataSetChanged
    IgnoreFolderAdapter adapter;

    // The bound player service
    MainService playerService;
    /**
     * Set true at the end of onServiceConnected whether or not the steps before it succeeded, and
     * false in onStop.
     */
    boolean connected = false;

    SharedPreferences settingsPrefs;
    /**
     * Read once in onCreate; a change to the setting shows the next time the screen is created.
     */
    boolean keepScreenOn = false;

    Intent serviceIntent;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                playerService = binder.getService();
            } catch (Exception ignored) {
            }

            // Built here and not in onCreate because the list belongs to the service and can only
            // be reached once bound.
            try {
                adapter = new IgnoreFolderAdapter(IgnoreFolders.this, playerService.getIgnoreFolders());
                folderList.setAdapter(adapter);
            } catch (Exception ignored) {
            }

            connected = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            connected = false;
        }
    };

    public void backClicked(View v) {
        try {
            finish();
        } catch (Exception ignored) {
        }
    }

    /**
     * Offers the parent folders of the library songs that are not ignored yet, sorted by folder
     * name.
     */
    public void addFolderClicked(View v) {
        try {
            // Before the binding completes a tap does nothing and no dialog appears.
            if (connected) {
                final ArrayList<String> candidates = new ArrayList<>();
                ArrayList<String> ignored = playerService.getIgnoreFolders();
                ArrayList<Song> songs = playerService.getSongs();
                for (int i = 0; i < songs.size(); i++) {
                    // getParent gives the folder path: /music/rock/a.mp3 gives /music/rock.
                    String folder = new File(songs.get(i).getPath()).getParent();
                    // Duplicates among candidates are matched exactly, but ignored folders are
                    // matched ignoring case, so /Music/Rock is skipped when /music/rock is
                    // ignored.
                    boolean found = candidates.contains(folder);
                    for (int j = 0; j < ignored.size(); j++) {
                        if (ignored.get(j).equalsIgnoreCase(folder)) {
                            found = true;
                        }
                    }
                    if (!found) {
                        candidates.add(folder);
                    }
                }
                // Sorted by the last path segment only, ignoring case, so /b/Alpha comes before
                // /a/beta; Collections.sort is stable, so folders with equal names keep their
                // earlier order.
                Collections.sort(candidates, new Comparator<String>() {
                    @Override
                    public int compare(String a, String b) {
                        return new File(a).getName().compareToIgnoreCase(new File(b).getName());
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.folderstobeignored));
                // which is used as an index into candidates, the same list handed to the adapter.
                builder.setAdapter(new FolderPathAdapter(this, candidates), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            playerService.addIgnoreFolder(candidates.get(which));
                            adapter.notifyDataSetChanged();
                        } catch (Exception ignored) {
                        }
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the stored path as the message and removes it through the service only on OK; Cancel
     * leaves the list unchanged.
     */
    public void confirmRemoveFolder(final String path) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.removeignorefolder));
            builder.setMessage(path);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The screen may have unbound in onStop while the dialog was open;
                                // then OK only closes it.
                                if (connected) {
                                    playerService.removeIgnoreFolder(path);
                                    adapter.notifyDataSetChanged();
                                }
                            } catch (Exception ignored) {
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ignore_folders);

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

        folderList = (ListView) findViewById(R.id.list);

        // The rows have no onClick of their own; the tag holds the stored path.
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    confirmRemoveFolder(((AlbumSongEntry) view.getTag()).absolutePath);
                } catch (Exception ignored) {
                }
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
            // Started as well as bound, so the service keeps running after the unbind in onStop.
            serviceIntent = new Intent(this, MainService.class);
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
            // unbindService throws IllegalArgumentException if there is no binding; the catch
            // makes sure super.onStop still runs.
            unbindService(serviceConnection);
            // unbindService does not call onServiceDisconnected.
            connected = false;
        } catch (Exception ignored) {
        }
        super.onStop();
    }
}
