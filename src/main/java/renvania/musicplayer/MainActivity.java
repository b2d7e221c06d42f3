/*
 * Runs the main library screen of a music player. It binds to MainService and pulls songs, genres
 * and playlists from it, then groups the songs into albums, artists and folders. One of six lists
 * is shown inside a single container, chosen by the drawer or the saved startup screen. Playback,
 * sorting, playlist and favorite changes go through the bound service, guarded by serviceBound,
 * and most are followed by refreshLists, which rebuilds every list and adapter while keeping
 * scroll positions. A Timer ticks every 100 ms and posts to the main thread to mirror the
 * service's play state, title, artist and album art in the bottom bar, while a background thread
 * compares the store page's version with the installed one.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import power.amp.musicplayer.audioplayer.R;

/**
 * Holds the library data as six lists, one view per list, and the playback state copied from
 * MainService. currentTab (0 songs, 1 albums, 2 artists, 3 genres, 4 playlists, 5 folders) decides
 * which view sits in listContainer, and songIds follows the on-screen song order after each
 * refreshLists. The service is started and bound in onStart and unbound in onStop, so service
 * actions taken while serviceBound is false are skipped.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    // Song list
    ArrayList<Song> songs;

    // Album list
    ArrayList<Album> albums;

    // Artist list
    ArrayList<Artist> artists;

    // Genre list
    ArrayList<Genre> genres;

    // Playlist list
    ArrayList<Playlist> playlists;

    // Folder list
    ArrayList<Folder> folders;

    // Song list ui
    ListView songList;

    // Artist list ui
    ListView artistList;

    // Genre list ui
    ListView genreList;

    // Playlist list ui
    ListView playlistList;

    // Folder list ui
    ListView folderList;

    // Album grid ui
    GridView albumGrid;

    // Song adapter
    SongAdapter songAdapter;

    // Album adapter
    AlbumAdapter albumAdapter;

    // Artist adapter
    ArtistAdapter artistAdapter;

    // Genre adapter
    GenreAdapter genreAdapter;

    // Playlist adapter
    PlaylistAdapter playlistAdapter;

    // Folder adapter
    FolderAdapter folderAdapter;

    // Handler to get version info from playstore
    Handler versionHandler;

    // Album art bitmap
    Bitmap albumArt;

    // Prev button at bottom
    ImageView prevButton;

    // Play/Pause button at bottom
    ImageView playPauseButton;

    // Next button at bottom
    ImageView nextButton;

    // Album art at bottom
    ImageView albumArtView;

    // Header text at top
    TextView headerText;

    // Song name at bottom
    TextView songNameText;

    // Artist name at bottom
    TextView artistNameText;

    // Settings button at top
    ImageView dotsButton;

    // Last scroll position of song list
    Parcelable songListState;

    // Last scroll position of album grid
    Parcelable albumGridState;

    // Last scroll position of artist list
    Parcelable artistListState;

    // Last scroll position of genre list
    Parcelable genreListState;

    // Last scroll position of playlist list
    Parcelable playlistListState;

    // Last scroll position of folder list
    Parcelable folderListState;

    // Root layout
    LinearLayout rootLayout;

    // NavigationView
    NavigationView navView;

    // Navigation drawer
    DrawerLayout drawerLayout;

    // Player preferences
    SharedPreferences prefs;

    // Player preferences editor
    SharedPreferences.Editor prefsEditor;

    // List container
    FrameLayout listContainer;

    // View inflater
    LayoutInflater inflater;

    // MainService
    MainService service;

    // Intent to start service
    Intent serviceIntent;

    // Intent used to start activities
    Intent intent;

    // Uri of current Now Playing song
    Uri currentUri;

    // Ids of all songs in list order
    long[] songIds;

    // Timer to update ui
    Timer timer;

    // True if the uri of the launching intent has been played
    boolean intentPlayed;

    // True if ui is bound to service
    boolean serviceBound;

    // True if playing
    boolean playing;

    // Some times we need to force restart
    boolean forceRestart;

    // Current song id
    long currentSongId;

    // True if app has been rated in playstore
    boolean rated;

    // Count of how many times app has been launched
    int launchCount;

    // Installed version of app
    String installedVersion;

    // Last opened tab
    int currentTab;

    // Back press handler
    Handler backHandler;

    // To exit player on back press
    boolean exitPending;

    // True if Quit option is enabled
    boolean quitEnabled;

    // Startup screen might be "songs", "albums", "artists", "genres", "playlists", "folders"
    String startupScreen;

    // Keep screen on
    boolean keepScreenOn;

    // Timer to update ui
    TimerTask updateTask;

    // Update Handler
    Handler updateHandler;

    // Connection to MainService
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the service is bound
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast and getService sit in their own try, so a failure here leaves service
            // unchanged and the intent and refresh steps below still run, each falling into its
            // own catch if service is unusable.
            try {
                // Get service
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
            } catch (Exception e) {
            }
            // If activity was opened with a uri then play it
            try {
                // The launching intent's URI is played only once per activity instance.
                // intentPlayed is carried across recreation by onSaveInstanceState and
                // onRestoreInstanceState, so a rotation that rebinds the service does not replay
                // it.
                if (getIntent().getData() != null && !intentPlayed) {
                    Uri uri = getIntent().getData();
                    service.playUri(uri);
                    intentPlayed = true;
                    // The player opens only after playUri has been handed to the service, so it
                    // appears with the intent's track already requested.
                    openPlayer();
                }
            } catch (Exception e) {
            }
            // Refresh ui with fresh data
            refreshLists();
            // Service is bound
            serviceBound = true;
        }

        // Called when the connection to the service is lost
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Service is not bound
            serviceBound = false;
        }
    };

    /**
     * Adds one song to favorites through the service and confirms with a short toast; while
     * unbound nothing happens and no toast is shown.
     */
    public void addToFavorites(long songId) {
        try {
            // If service is active then add song to favorites
            if (serviceBound) {
                service.addFavourite(songId);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.addedtofav), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * item is a position in service.getPlaylists(), not a playlist id. showSongMenu gives each
     * added menu entry its index i as item id, and this method maps that index back to the id of
     * the playlist at that position. An index outside the list throws inside the try, so no toast
     * appears.
     */
    public void addToPlaylist(long songId, int item) {
        try {
            // If service is active then add song to selected playlist
            if (serviceBound) {
                service.addSongToPlaylist(songId, service.getPlaylists().get(item).getId());
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.addedtoplaylist), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the add-to-playlist popup from popupmenu7 plus one entry per service playlist,
     * anchored to the pressed row. Each entry uses group 1, item id i and order i + 1, so with
     * three playlists the entries get ids 0, 1 and 2 and sort after any item of order 0; a click
     * on id 0 then routes to the first playlist. While unbound only the menu's own items are
     * shown.
     */
    public void showSongMenu(final long songId, View view) {
        try {
            // Create popup menu
            PopupMenu popup = new PopupMenu(MainActivity.this, view);
            getMenuInflater().inflate(R.menu.popupmenu7, popup.getMenu());
            // Add playlist options to create new playlist or add song to a specific playlist
            try {
                // If service is active then add playlists to menu
                if (serviceBound) {
                    // The playlist list is read from the service on every pass and for every
                    // label, not from the playlists field filled by refreshLists.
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        popup.getMenu().add(1, i, i + 1, getResources().getString(R.string.addto) + " " + service.getPlaylists().get(i).getName());
                    }
                }
            } catch (Exception e) {
            }
            // Show popup menu
            popup.show();
            // Menu item click listener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                // Any item id other than makeplaylist is treated as a playlist index and passed to
                // addToPlaylist with the song id captured when the menu was built.
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // If create new playlist selected then show input dialog
                        if (item.getItemId() == R.id.makeplaylist) {
                            showCreatePlaylistDialog();
                        } else {
                            // Add song to a specific playlist
                            addToPlaylist(songId, item.getItemId());
                        }
                    } catch (Exception e) {
                    }
                    // Returning false leaves the click unconsumed; the chosen action has already
                    // run in the branches above.
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Starts a song by id and opens the player. Only the "Songs" type replaces the service's track
     * list with songIds and marks the source, so the queue follows the sorted song list; other
     * types keep whatever queue the service already has. The song is restarted only when it
     * differs from the current one, is not playing, or forceRestart is set; otherwise pressing the
     * playing song just opens the player.
     */
    public void playFrom(long id, String type) {
        try {
            // If service is active then continue
            if (serviceBound) {
                // Set track ids and current source when playing from the song list
                if (type.equals("Songs")) {
                    service.setTrackIds(songIds);
                    service.setCurrentSource("Songs");
                }
                // If pressed song is different or not already playing then play song
                if (service.getCurrentSongId() != id || !playing || forceRestart)
                    service.playSong(id);
                // Open player
                openPlayer();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the song sort key in the service and rebuilds the lists, since refreshLists reads the
     * key back from the service and applies it. The keys it acts on are "date", "album" and
     * "artist"; any other keeps the title order.
     */
    public void setSongSort(String sortBy) {
        try {
            // If service is active then continue
            if (serviceBound) {
                // Set song sort via service
                service.setSortSongs(sortBy);
                refreshLists();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a dialog with the store version and the joined change notes. The update button opens
     * the store listing through a market: URI and falls back to a long toast when no activity
     * handles it. Both buttons close the dialog, and setCancelable(false) keeps back or an outside
     * tap from closing it.
     */
    public void showUpdateDialog(String version, String whatsnew) {
        try {
            // Create and show a dialog with current version and changes in latest version
            // If OK button pressed then open playstore
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.updateavailable));
            builder.setMessage(getResources().getString(R.string.newversion) + " : " + version + "\n\n" + getResources().getString(R.string.whatsnew) + " : " + "\n\n" + whatsnew);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.update),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=power.amp.musicplayer.audioplayer"));
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playstorenotinstalled), Toast.LENGTH_LONG).show();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.notnow),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Each list item swaps the single child of listContainer, writes the item count into the
     * header and stores currentTab, which refreshLists, onBackPressed and the top menu read later.
     * Only the songs tab shows the multi-select button. Favorites opens its own activity and
     * leaves currentTab unchanged. Returning true marks the chosen item as selected in the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        try {
            // Close drawer
            drawerLayout.closeDrawer(GravityCompat.START);
            // Removing all views first matters because a view can have only one parent; adding a
            // list that is still attached would throw, and adding another list without removal
            // would stack two lists in the container.
            if (item.getItemId() == R.id.nav_songs) {
                // Show song list
                listContainer.removeAllViews();
                listContainer.addView(songList);
                headerText.setText(getResources().getString(R.string.songs) + " : " + Integer.toString(songs.size()));
                currentTab = 0;
                findViewById(R.id.multi_select).setVisibility(View.VISIBLE);
            } else if (item.getItemId() == R.id.nav_albums) {
                // Show album list
                listContainer.removeAllViews();
                listContainer.addView(albumGrid);
                headerText.setText(getResources().getString(R.string.albums) + " : " + Integer.toString(albums.size()));
                currentTab = 1;
                findViewById(R.id.multi_select).setVisibility(View.GONE);
            } else if (item.getItemId() == R.id.nav_artists) {
                // Show artist list
                listContainer.removeAllViews();
                listContainer.addView(artistList);
                headerText.setText(getResources().getString(R.string.artists) + " : " + Integer.toString(artists.size()));
                currentTab = 2;
                findViewById(R.id.multi_select).setVisibility(View.GONE);
            } else if (item.getItemId() == R.id.nav_genres) {
                // Show genre list
                listContainer.removeAllViews();
                listContainer.addView(genreList);
                headerText.setText(getResources().getString(R.string.genres) + " : " + Integer.toString(genres.size()));
                currentTab = 3;
                findViewById(R.id.multi_select).setVisibility(View.GONE);
            } else if (item.getItemId() == R.id.nav_playlists) {
                // Show playlist list
                listContainer.removeAllViews();
                listContainer.addView(playlistList);
                headerText.setText(getResources().getString(R.string.playlists) + " : " + Integer.toString(playlists.size()));
                currentTab = 4;
                findViewById(R.id.multi_select).setVisibility(View.GONE);
            } else if (item.getItemId() == R.id.nav_folders) {
                // Show folder list
                listContainer.removeAllViews();
                listContainer.addView(folderList);
                headerText.setText(getResources().getString(R.string.folders) + " : " + Integer.toString(folders.size()));
                currentTab = 5;
                findViewById(R.id.multi_select).setVisibility(View.GONE);
            } else if (item.getItemId() == R.id.nav_favorites) {
                // Show Favorites activity
                try {
                    intent = new Intent(getApplicationContext(), Favorites.class);
                    try {
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    } catch (Exception e) {
                    }
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Reads the album id from the AlbumViewHolder stored in the clicked view's tag and hands it to
     * AlbumSongs as the "albumid" extra. REORDER_TO_FRONT brings a running AlbumSongs forward
     * instead of stacking another. A tag of another type throws ClassCastException, which is
     * caught, so nothing opens.
     */
    public void albumclicked(View v) {
        try {
            // Open song list of selected album in AlbumSongs activity
            long id = ((AlbumViewHolder) v.getTag()).albumId;
            intent = new Intent(getApplicationContext(), AlbumSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            intent.putExtra("albumid", id);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Artist rows carry a SongViewHolder tag; the artist is passed to Albums by its name under
     * "artistname", not by an id.
     */
    public void artistclicked(View v) {
        try {
            // Open albums of selected artist in Albums activity
            String artist = ((SongViewHolder) v.getTag()).artistName;
            intent = new Intent(getApplicationContext(), Albums.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            intent.putExtra("artistname", artist);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Deletion happens only after OK and only while bound. refreshLists then rebuilds songs,
     * albums, artists and folders from whatever song list the service returns afterwards, so the
     * grouped lists follow the deletion together.
     */
    public void confirmDeleteSong(final long id) {
        try {
            // Ask for confirmation before deleting song
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.deletesong));
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (serviceBound) {
                                // Delete selected song from the list
                                service.deleteSong(id);
                                // Refresh ui lists
                                refreshLists();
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
        } catch (Exception e) {
        }
    }

    /**
     * Same flow as setSongSort; for albums refreshLists acts on "date", "artist" and "songscount",
     * and any other key keeps the name order.
     */
    public void setAlbumSort(String sortBy) {
        try {
            // If service is active then continue
            if (serviceBound) {
                // Set album sort via service
                service.setSortAlbums(sortBy);
                refreshLists();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tapping the bottom bar opens the player whatever the service state, unlike playFrom and
     * songclicked, which need a bound service.
     */
    public void bottomClicked(View v) {
        try {
            // Show player activity
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Looks the song up by id in the songs list built by refreshLists; an id not in that list
     * returns without any dialog. Name, album, artist and duration come from the Song, size and
     * location from the file on disk, and sample rate and channels from the first track
     * MediaExtractor reports. Each extended value starts at 0 and keeps it when its read fails, so
     * the dialog still appears with partial data.
     */
    public void showSongDetails(long id) {
        try {
            // Find the song with this id
            boolean found = false;
            Song song = null;
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).getId() == id) {
                    song = songs.get(i);
                    found = true;
                    break;
                }
            }
            if (!found)
                return;
            LayoutInflater li;
            li = LayoutInflater.from(this);
            LinearLayout detailsLayout = (LinearLayout) li.inflate(R.layout.detailslayout, null);
            // Get references to detail views
            TextView name = (TextView) detailsLayout.findViewById(R.id.name);
            TextView album = (TextView) detailsLayout.findViewById(R.id.album);
            TextView artist = (TextView) detailsLayout.findViewById(R.id.artist);
            TextView dur = (TextView) detailsLayout.findViewById(R.id.dur);
            TextView samplerate = (TextView) detailsLayout.findViewById(R.id.samplerate);
            TextView chnls = (TextView) detailsLayout.findViewById(R.id.chnls);
            TextView bitrate = (TextView) detailsLayout.findViewById(R.id.bitrate);
            TextView file = (TextView) detailsLayout.findViewById(R.id.file);
            TextView dir = (TextView) detailsLayout.findViewById(R.id.dir);
            TextView size = (TextView) detailsLayout.findViewById(R.id.size);
            // Format values for some properties
            long duration = song.getDuration() / 1000;
            long minutes = duration / 60;
            long seconds = duration % 60;
            String durationText = "";
            if (seconds < 10) {
                durationText = Long.toString(minutes) + ":" + "0" + Long.toString(seconds);
            } else {
                durationText = Long.toString(minutes) + ":" + Long.toString(seconds);
            }
            // Prepare values for some properties
            name.setText(song.getTitle());
            album.setText(song.getAlbum());
            artist.setText(song.getArtist());
            dur.setText(durationText);
            // File.length returns 0 for a file that does not exist, so a path that no longer
            // exists shows 0.0 MB and 0 kbps rather than failing.
            File correctFile = new File(song.getPath());
            long fsize = correctFile.length();
            // Size keeps one decimal by truncation, not rounding: 3500000 bytes divided by 104857
            // gives 33 as an int, divided by 10f gives 3.3, shown as "3.3 MB".
            String properfsize = Float.toString(((int) (fsize / 104857)) / 10f) + " MB";
            file.setText(correctFile.getName());
            dir.setText(correctFile.getParent());
            size.setText(properfsize);
            // Get MediaExtractor to get extended properties
            MediaExtractor mex = new MediaExtractor();
            MediaFormat mf = null;
            try {
                // A failing setDataSource skips getTrackFormat and leaves mf null; release on the
                // next line runs either way because it sits outside this try.
                mex.setDataSource(song.getPath());
                mf = mex.getTrackFormat(0);
            } catch (Exception e) {
            }
            mex.release();
            // Only the first track is read. If the extractor has no track, mf stays null, sample
            // rate and channel count stay 0, and the details dialog still appears.
            // Default values
            int sampleRate = 0;
            int channelCount = 0;
            int bitrateKbps = 0;
            try {
                // Get actual sampling rate
                sampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            } catch (Exception e) {
            }
            try {
                // Get actual channel count
                channelCount = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } catch (Exception e) {
            }
            // Calculate average bitrate from file size and duration
            try {
                // Average bitrate over the whole file, counting a kilobit as 1024 bits: 4194304
                // bytes over 240000 ms gives 4194304 × 8000 / (240000 × 1024) = 136 after integer
                // division. A zero duration divides by zero in long arithmetic and throws, so the
                // bitrate stays 0.
                bitrateKbps = (int) (fsize * 8000 / (song.getDuration() * 1024L));
            } catch (Exception e) {
            }
            // Set ui values for extended properties
            samplerate.setText(Integer.toString(sampleRate) + " Hz");
            bitrate.setText(Integer.toString(bitrateKbps) + " kbps");
            chnls.setText(Integer.toString(channelCount));
            // Show dialog
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.details));
            builder.setView(detailsLayout);
            // The dialog has only a title and the details view and no buttons, so it is closed by
            // back or an outside tap.
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Same flow as setSongSort; for artists refreshLists acts on "songscount" and "albumscount",
     * and any other key keeps the name order.
     */
    public void setArtistSort(String sortBy) {
        try {
            // If service is active then continue
            if (serviceBound) {
                // Set artist sort via service
                service.setSortArtists(sortBy);
                refreshLists();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets the song's external MediaStore audio URI as the default ringtone and confirms with a
     * toast. If that throws and the device runs Android 6 or later without the write-settings
     * grant, a long toast explains why and the system screen for this package's write-settings
     * permission opens; nothing retries the call, so the user must choose set ringtone again. On
     * older versions, or with the grant present, a failure stays silent.
     */
    public void setAsRingtone(long songId) {
        try {
            RingtoneManager.setActualDefaultRingtoneUri(MainActivity.this, RingtoneManager.TYPE_RINGTONE, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtoneset), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            try {
                // From Android 6 on, writing system settings needs a special permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!android.provider.Settings.System.canWrite(this)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.writesettingspermissionrequired), Toast.LENGTH_LONG).show();
                        Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:power.amp.musicplayer.audioplayer"));
                        startActivity(permissionIntent);
                    }
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Same flow as setSongSort; for genres only "tracks" changes the order in refreshLists, and
     * any other key leaves them by name.
     */
    public void setGenreSort(String sortBy) {
        try {
            // If service is active then continue
            if (serviceBound) {
                // Set genre sort via service
                service.setSortGenre(sortBy);
                refreshLists();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same flow as setSongSort; for folders only "songscount" changes the order in refreshLists,
     * and any other key keeps the folder name order.
     */
    public void setFolderSort(String sortBy) {
        try {
            // If service is active then continue
            if (serviceBound) {
                // Set folder sort via service
                service.setSortFolder(sortBy);
                refreshLists();
            }
        } catch (Exception e) {
        }
    }

    public void shareSong(long songId) {
        try {
            // Share selected song with sharesong intent
            Uri selectedTrackUri = ContentUris.withAppendedId(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, selectedTrackUri);
            startActivity(Intent.createChooser(shareIntent,
                    getResources().getString(R.string.sharesong)));
        } catch (Exception e) {
        }
    }

    /**
     * Marks the song to play after the current one by passing its id to the service's
     * setQueuedSongId, then confirms with a short toast.
     */
    public void playNext(long songId) {
        try {
            // If service is active then continue
            if (serviceBound) {
                // Set song as queued song
                service.setQueuedSongId(songId);
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.willbeplayednext), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Folder rows carry an AlbumSongEntry tag; its path field goes to FolderSongs as the
     * "folderpath" extra.
     */
    public void folderclicked(View v) {
        try {
            // Open songs of selected folder in FolderSongs activity
            String folderPath = ((AlbumSongEntry) v.getTag()).path;
            intent = new Intent(getApplicationContext(), FolderSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            intent.putExtra("folderpath", folderPath);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Same confirm-then-delete pattern as confirmDeleteSong, for a playlist id; refreshLists
     * afterwards reloads the playlists field from the service.
     */
    public void confirmDeletePlaylist(final long id) {
        try {
            // Ask for confirmation before deleting playlist
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.deleteplaylist));
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (serviceBound) {
                                // Delete selected playlist
                                service.deletePlaylist(id);
                                // Refresh ui lists
                                refreshLists();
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
        } catch (Exception e) {
        }
    }

    /**
     * Genre rows also carry an AlbumSongEntry tag; its itemId goes to Albums as "genreid", the
     * same activity artistclicked opens with "artistname".
     */
    public void genreclicked(View v) {
        try {
            // Open albums of selected genre in Albums activity
            long id = ((AlbumSongEntry) v.getTag()).itemId;
            intent = new Intent(getApplicationContext(), Albums.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            intent.putExtra("genreid", id);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Pre-fills the text box with the current name found through findPlaylist and selects it all,
     * so typing replaces it. If the id is unknown, findPlaylist returns null, getName throws
     * inside the inner try, and the box starts empty. An empty name on OK is ignored, and renaming
     * needs the bound service.
     */
    public void renamePlaylist(final long id) {
        try {
            // Set playlist name via service then reload it
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            try {
                input.setText(findPlaylist(id).getName());
                input.selectAll();
            } catch (Exception e) {
            }
            builder.setTitle(getResources().getString(R.string.renameplaylist));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String name = input.getText().toString();
                            if (serviceBound && !name.equals("")) {
                                service.renamePlaylist(id, name);
                                refreshLists();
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
        } catch (Exception e) {
        }
    }

    /**
     * Linear search of the playlists field from the last refreshLists. Returns null when no
     * playlist has the id or the list was never loaded, since a null list throws into the catch;
     * callers must handle null.
     */
    public Playlist findPlaylist(long id) {
        try {
            for (int i = 0; i < playlists.size(); i++) {
                if (id == playlists.get(i).getId()) {
                    return playlists.get(i);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Rebuilds all six lists from the service in a fixed order: save scroll states, songs,
     * songIds, albums, artists, genres, playlists, folders, new adapters, show the current tab,
     * sync the service queue, restore scroll states. Albums, artists and folders are grouped from
     * songs, so songs must be loaded first. Each step has its own try, so a failing step leaves
     * its own data as it was and the later steps still run.
     */
    public void refreshLists() {

        // Get last scroll positions of lists
        try {
            // States are saved before setAdapter, which resets each list's scroll position, and
            // restored at the end of the method.
            songListState = songList.onSaveInstanceState();
            albumGridState = albumGrid.onSaveInstanceState();
            artistListState = artistList.onSaveInstanceState();
            genreListState = genreList.onSaveInstanceState();
            playlistListState = playlistList.onSaveInstanceState();
            folderListState = folderList.onSaveInstanceState();
        } catch (Exception e) {
        }

        // Get songs
        try {
            // Songs are first sorted by upper-cased title. Collections.sort is stable, so the
            // second sort below keeps title order among songs with equal date, album or artist.
            // With "name" or an unknown key only this title sort applies.
            songs = service.getSongs();
            // Sort songs by name
            Collections.sort(songs, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
            // Get user selected sort method
            String sortOrder = "";
            try {
                sortOrder = service.getSortSongs();
            } catch (Exception e) {
            }
            // Newest first: the comparator subtracts a's dateAdded from b's, so a song with a
            // larger dateAdded sorts earlier.
            if (sortOrder.equals("date")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return (int) (b.getDateAdded() - a.getDateAdded());
                    }
                });
            } else if (sortOrder.equals("album")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                    }
                });
            } else if (sortOrder.equals("artist")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                    }
                });
            }
        } catch (Exception e) {
        }

        // Prepare Song Ids
        try {
            // songIds matches the final sorted order and is what setTrackIds receives here, in
            // playFrom and in songclicked, so the service's track list lines up with the list as
            // shown.
            songIds = new long[songs.size()];
            for (int i = 0; i < songs.size(); i++) {
                songIds[i] = songs.get(i).getId();
            }
        } catch (Exception e) {
        }

        // Prepare Albums
        try {
            // Songs are grouped by exact album name, case-sensitive, so "Blue" and "blue" become
            // two albums. The first song met in sorted order gives the new Album its album id and
            // artist; later songs with the same album name join that entry whatever their own
            // artist. The inner loop makes the grouping cost songs times albums.
            albums = new ArrayList<Album>();
            for (int i = 0; i < songs.size(); i++) {
                boolean found = false;
                for (int j = 0; j < albums.size(); j++) {
                    if (songs.get(i).getAlbum().equals(albums.get(j).getName())) {
                        albums.get(j).addSong(songs.get(i));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    albums.add(new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist()));
                    albums.get(albums.size() - 1).addSong(songs.get(i));
                }
            }
            Collections.sort(albums, new Comparator<Album>() {
                public int compare(Album a, Album b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });
            String sortOrder = "";
            try {
                sortOrder = service.getSortAlbums();
            } catch (Exception e) {
            }
            if (sortOrder.equals("date")) {
                Collections.sort(albums, new Comparator<Album>() {
                    public int compare(Album a, Album b) {
                        // Date order compares getSong(0) of each album, with the newer dateAdded
                        // first.
                        return (int) (b.getSong(0).getDateAdded() - a.getSong(0).getDateAdded());
                    }
                });
            } else if (sortOrder.equals("artist")) {
                Collections.sort(albums, new Comparator<Album>() {
                    public int compare(Album a, Album b) {
                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                    }
                });
            } else if (sortOrder.equals("songscount")) {
                Collections.sort(albums, new Comparator<Album>() {
                    public int compare(Album a, Album b) {
                        // Most songs first; albums with equal counts keep the name order because
                        // the sort is stable.
                        return (b.getSongCount() - a.getSongCount());
                    }
                });
            }
        } catch (Exception e) {
        }

        // Prepare Artists
        try {
            // Artists are grouped by the exact artist string, and each Artist receives the album
            // id of the first song met for that artist.
            artists = new ArrayList<Artist>();
            for (int i = 0; i < songs.size(); i++) {
                boolean found = false;
                for (int j = 0; j < artists.size(); j++) {
                    if (songs.get(i).getArtist().equals(artists.get(j).getName())) {
                        artists.get(j).addSong(songs.get(i));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    artists.add(new Artist(songs.get(i).getAlbumId(), songs.get(i).getArtist()));
                    artists.get(artists.size() - 1).addSong(songs.get(i));
                }
            }
            Collections.sort(artists, new Comparator<Artist>() {
                public int compare(Artist a, Artist b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });
            String sortOrder = "";
            try {
                sortOrder = service.getSortArtists();
            } catch (Exception e) {
            }
            // Both count orders put the largest count first; artists with equal counts keep the
            // name order because the sort is stable.
            if (sortOrder.equals("songscount")) {
                Collections.sort(artists, new Comparator<Artist>() {
                    public int compare(Artist a, Artist b) {
                        return (b.getSongCount() - a.getSongCount());
                    }
                });
            } else if (sortOrder.equals("albumscount")) {
                Collections.sort(artists, new Comparator<Artist>() {
                    public int compare(Artist a, Artist b) {
                        return (b.getAlbumCount() - a.getAlbumCount());
                    }
                });
            }
        } catch (Exception e) {
        }

        // Genres
        try {
            // Genres come ready-made from the service and those with no songs are dropped.
            // Stepping i back after remove keeps the element that shifted into slot i from being
            // skipped: with counts [0, 0, 3], both zeros are removed and the 3 remains.
            genres = service.getGenres();
            for (int i = 0; i < genres.size(); i++) {
                if (genres.get(i).getSongCount() <= 0) {
                    genres.remove(i);
                    i = i - 1;
                }
            }
            Collections.sort(genres, new Comparator<Genre>() {
                public int compare(Genre a, Genre b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });
            String sortOrder = "";
            try {
                sortOrder = service.getSortGenre();
            } catch (Exception e) {
            }
            if (sortOrder.equals("tracks")) {
                Collections.sort(genres, new Comparator<Genre>() {
                    public int compare(Genre a, Genre b) {
                        return (b.getSongCount() - a.getSongCount());
                    }
                });
            }
        } catch (Exception e) {
        }

        // Playlists
        try {
            // Playlists are shown in the order the service returns them; no sort is applied.
            playlists = service.getPlaylists();
        } catch (Exception e) {
        }

        // Folders
        try {
            // Folders are grouped by the parent directory of each song's path, compared as full
            // path strings, and named after the last path component, so two directories of the
            // same name in different places stay separate but show the same name. A song path with
            // no parent gives a null folderPath, and the equals call then throws, ending the
            // folder step at that song.
            folders = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                String folderPath = new File(songs.get(i).getPath()).getParent();
                boolean found = false;
                for (int j = 0; j < folders.size(); j++) {
                    if (folderPath.equals(folders.get(j).getPath())) {
                        folders.get(j).addSong(songs.get(i));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    String name = new File(folderPath).getName();
                    folders.add(new Folder(songs.get(i).getAlbumId(), name, folderPath));
                    folders.get(folders.size() - 1).addSong(songs.get(i));
                }
            }
            Collections.sort(folders, new Comparator<Folder>() {
                public int compare(Folder a, Folder b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });
            String sortOrder = "";
            try {
                sortOrder = service.getSortFolder();
            } catch (Exception e) {
            }
            if (sortOrder.equals("songscount")) {
                Collections.sort(folders, new Comparator<Folder>() {
                    public int compare(Folder a, Folder b) {
                        return (b.getSongCount() - a.getSongCount());
                    }
                });
            }
        } catch (Exception e) {
        }

        // Set Adapters to lists
        try {
            // Fresh adapters are built on every refresh instead of updating the old ones, which is
            // why scroll states are saved and restored around this step.
            songAdapter = new SongAdapter(this, songs);
            albumAdapter = new AlbumAdapter(this, albums);
            artistAdapter = new ArtistAdapter(this, artists);
            genreAdapter = new GenreAdapter(this, genres);
            playlistAdapter = new PlaylistAdapter(this, playlists);
            folderAdapter = new FolderAdapter(this, folders);
            songList.setAdapter(songAdapter);
            albumGrid.setAdapter(albumAdapter);
            artistList.setAdapter(artistAdapter);
            genreList.setAdapter(genreAdapter);
            playlistList.setAdapter(playlistAdapter);
            folderList.setAdapter(folderAdapter);
        } catch (Exception e) {
        }

        // Show correct list that was open
        try {
            // Mirrors onNavigationItemSelected so the header count and multi-select visibility
            // match the rebuilt data; any currentTab outside 1 to 5 falls back to the songs list.
            listContainer.removeAllViews();
            if (currentTab == 1) {
                listContainer.addView(albumGrid);
                headerText.setText(getResources().getString(R.string.albums) + " : " + Integer.toString(albums.size()));
                findViewById(R.id.multi_select).setVisibility(View.GONE);
            } else if (currentTab == 2) {
                listContainer.addView(artistList);
                headerText.setText(getResources().getString(R.string.artists) + " : " + Integer.toString(artists.size()));
                findViewById(R.id.multi_select).setVisibility(View.GONE);
            } else if (currentTab == 3) {
                listContainer.addView(genreList);
                headerText.setText(getResources().getString(R.string.genres) + " : " + Integer.toString(genres.size()));
                findViewById(R.id.multi_select).setVisibility(View.GONE);
            } else if (currentTab == 4) {
                listContainer.addView(playlistList);
                headerText.setText(getResources().getString(R.string.playlists) + " : " + Integer.toString(playlists.size()));
                findViewById(R.id.multi_select).setVisibility(View.GONE);
            } else if (currentTab == 5) {
                listContainer.addView(folderList);
                headerText.setText(getResources().getString(R.string.folders) + " : " + Integer.toString(folders.size()));
                findViewById(R.id.multi_select).setVisibility(View.GONE);
            } else {
                listContainer.addView(songList);
                headerText.setText(getResources().getString(R.string.songs) + " : " + Integer.toString(songs.size()));
                findViewById(R.id.multi_select).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }

        // Set as tracks if source is Songs
        try {
            // Only when the service is already playing from the Songs source is its track list
            // replaced, so a re-sort or delete updates the running queue while a queue started
            // elsewhere is left alone.
            if (service.getCurrentSource().equals("Songs")) {
                service.setTrackIds(songIds);
            }
        } catch (Exception e) {
        }

        // Return back to last scroll positions
        try {
            songList.onRestoreInstanceState(songListState);
            genreList.onRestoreInstanceState(genreListState);
            albumGrid.onRestoreInstanceState(albumGridState);
            artistList.onRestoreInstanceState(artistListState);
            playlistList.onRestoreInstanceState(playlistListState);
            folderList.onRestoreInstanceState(folderListState);
        } catch (Exception e) {
        }
    }

    /**
     * A nonzero getSleepTimer() means a timer is running. "Yes" cancels it.
     */
    public void showSleepTimerDialog() {
        try {
            // If service is active then continue
            if (serviceBound) {
                // If a sleep timer is already running then ask before setting a new one
                if (service.getSleepTimer() != 0) {
                    // Ask for confirmation
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.timeralreadyset));
                    // The timer value is divided by 60000 and truncated to whole minutes, so 90000
                    // ms is shown as 1 minute.
                    builder.setMessage(getResources().getString(R.string.timerisrunningfor) + " " + Long.toString(service.getSleepTimer() / 60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.doyouwanttocanceltimer));
                    builder = builder.setPositiveButton(getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling does not go on to ask for a new time; the sleep
                                    // timer option must be chosen again to set one.
                                    service.cancelSleepTimer();
                                    dialog.cancel();
                                }
                            });
                    builder.setNegativeButton(getResources().getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                } else {
                    startSleepTimer();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks for a whole number of minutes and starts the service timer only for 1 to 600. Numbers
     * outside that range get a toast; text that fails to parse, such as an empty entry or one too
     * large for a long, leaves time at 0, shows no toast and starts nothing.
     */
    public void startSleepTimer() {
        try {
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            try {
                // TYPE_CLASS_NUMBER limits the keyboard to digits, so negative or decimal values
                // cannot be typed, though an empty entry still can.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            } catch (Exception e) {
            }
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sleeptimer2));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            long time = 0;
                            try {
                                // Get time in minutes
                                time = Long.parseLong(input.getText().toString());
                                if (time < 1 || time > 600) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.enterbetween), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                            }
                            // The range is checked again here because the toast branch above does
                            // not return; only a value from 1 to 600 with a bound service starts
                            // the timer.
                            if (time > 0 && time <= 600 && serviceBound) {
                                // Start sleep timer via service
                                service.startSleepTimer(time * 60 * 1000);
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.musicwillstopafter) + " " + Long.toString(time) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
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
        } catch (Exception e) {
        }
    }

    /**
     * The RadioGroup from sortsongs is the whole dialog body. The current key picks which child to
     * pre-check by position, so the layout's children must stay in the order name, date, album,
     * artist. The listener is attached only after the pre-check, so marking the current option
     * does not itself call setSongSort. Choosing another option applies it and closes the dialog
     * at once.
     */
    public void showSongSortDialog() {
        try {
            // Show dialog to let user select sort method
            LinearLayout mainLayout;
            LayoutInflater li;
            li = LayoutInflater.from(this);
            // The inflated root is cast to RadioGroup; a layout with another root type would throw
            // here and the catch would show no dialog.
            mainLayout = (RadioGroup) li.inflate(R.layout.sortsongs, null);
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            String sortOrder = "";
            try {
                sortOrder = service.getSortSongs();
            } catch (Exception e) {
            }
            builder.setTitle(getResources().getString(R.string.sortsongs));
            builder.setView(mainLayout);
            final AlertDialog sortDialog = builder.show();
            try {
                if (sortOrder.equals("name")) {
                    ((RadioButton) mainLayout.getChildAt(0)).setChecked(true);
                } else if (sortOrder.equals("date")) {
                    ((RadioButton) mainLayout.getChildAt(1)).setChecked(true);
                } else if (sortOrder.equals("album")) {
                    ((RadioButton) mainLayout.getChildAt(2)).setChecked(true);
                } else if (sortOrder.equals("artist")) {
                    ((RadioButton) mainLayout.getChildAt(3)).setChecked(true);
                }
            } catch (Exception e) {
            }
            ((RadioGroup) mainLayout).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.name) {
                            setSongSort("name");
                        } else if (checkedId == R.id.date) {
                            setSongSort("date");
                        } else if (checkedId == R.id.album) {
                            setSongSort("album");
                        } else if (checkedId == R.id.artist) {
                            setSongSort("artist");
                        }
                        // Pressing the option that is already checked fires no change, so in that
                        // case the dialog stays open until dismissed.
                        sortDialog.cancel();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as showSongSortDialog; sortalbums children must stay in the order name, date,
     * artist, songscount, and the choice goes through setAlbumSort.
     */
    public void showAlbumSortDialog() {
        try {
            // Show dialog to let user select sort method
            LinearLayout mainLayout;
            LayoutInflater li;
            li = LayoutInflater.from(this);
            mainLayout = (RadioGroup) li.inflate(R.layout.sortalbums, null);
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            String sortOrder = "";
            try {
                sortOrder = service.getSortAlbums();
            } catch (Exception e) {
            }
            builder.setTitle(getResources().getString(R.string.sortalbums));
            builder.setView(mainLayout);
            final AlertDialog sortDialog = builder.show();
            try {
                if (sortOrder.equals("name")) {
                    ((RadioButton) mainLayout.getChildAt(0)).setChecked(true);
                } else if (sortOrder.equals("date")) {
                    ((RadioButton) mainLayout.getChildAt(1)).setChecked(true);
                } else if (sortOrder.equals("artist")) {
                    ((RadioButton) mainLayout.getChildAt(2)).setChecked(true);
                } else if (sortOrder.equals("songscount")) {
                    ((RadioButton) mainLayout.getChildAt(3)).setChecked(true);
                }
            } catch (Exception e) {
            }
            ((RadioGroup) mainLayout).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.name) {
                            setAlbumSort("name");
                        } else if (checkedId == R.id.date) {
                            setAlbumSort("date");
                        } else if (checkedId == R.id.artist) {
                            setAlbumSort("artist");
                        } else if (checkedId == R.id.songscount) {
                            setAlbumSort("songscount");
                        }
                        sortDialog.cancel();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Click entry for the multi-select button, shown only on the songs tab.
     */
    public void multiClicked(View v) {
        openMultiSelect();
    }

    /**
     * Same pattern as showSongSortDialog, applying the choice through setArtistSort and closing
     * the dialog.
     */
    public void showArtistSortDialog() {
        try {
            // Show dialog to let user select sort method
            LinearLayout mainLayout;
            LayoutInflater li;
            li = LayoutInflater.from(this);
            mainLayout = (RadioGroup) li.inflate(R.layout.sortartists, null);
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            String sortOrder = "";
            try {
                sortOrder = service.getSortArtists();
            } catch (Exception e) {
            }
            builder.setTitle(getResources().getString(R.string.sortartists));
            builder.setView(mainLayout);
            final AlertDialog sortDialog = builder.show();
            try {
                // Child order in sortartists must stay name, songscount, albumscount. The current
                // value is read through getSortArtists, as in refreshLists.
                if (sortOrder.equals("name")) {
                    ((RadioButton) mainLayout.getChildAt(0)).setChecked(true);
                } else if (sortOrder.equals("songscount")) {
                    ((RadioButton) mainLayout.getChildAt(1)).setChecked(true);
                } else if (sortOrder.equals("albumscount")) {
                    ((RadioButton) mainLayout.getChildAt(2)).setChecked(true);
                }
            } catch (Exception e) {
            }
            ((RadioGroup) mainLayout).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.name) {
                            setArtistSort("name");
                        } else if (checkedId == R.id.songscount) {
                            setArtistSort("songscount");
                        } else if (checkedId == R.id.albumscount) {
                            setArtistSort("albumscount");
                        }
                        sortDialog.cancel();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Toggles the drawer on the start edge, the same edge onBackPressed and
     * onNavigationItemSelected close.
     */
    public void navButtonClicked(View v) {
        try {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as showSongSortDialog; sortgenre children must stay in the order name, tracks,
     * and the choice goes through setGenreSort.
     */
    public void showGenreSortDialog() {
        try {
            // Show dialog to let user select sort method
            LinearLayout mainLayout;
            LayoutInflater li;
            li = LayoutInflater.from(this);
            mainLayout = (RadioGroup) li.inflate(R.layout.sortgenre, null);
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            String sortOrder = "";
            try {
                sortOrder = service.getSortGenre();
            } catch (Exception e) {
            }
            builder.setTitle(getResources().getString(R.string.sortgenres));
            builder.setView(mainLayout);
            final AlertDialog sortDialog = builder.show();
            try {
                if (sortOrder.equals("name")) {
                    ((RadioButton) mainLayout.getChildAt(0)).setChecked(true);
                } else if (sortOrder.equals("tracks")) {
                    ((RadioButton) mainLayout.getChildAt(1)).setChecked(true);
                }
            } catch (Exception e) {
            }
            ((RadioGroup) mainLayout).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.name) {
                            setGenreSort("name");
                        } else if (checkedId == R.id.tracks) {
                            setGenreSort("tracks");
                        }
                        sortDialog.cancel();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Back is handled in priority order: close an open drawer, else return from another tab to
     * songs, else show the rating prompt, else require a second press within 2000 ms to leave. An
     * exception anywhere falls back to the default back action, so an error still lets the
     * activity close.
     */
    public void onBackPressed() {
        try {
            // Back button closes drawer
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // Back button closes list if it is different than Songs list and open Songs list
            } else if (currentTab != 0) {
                listContainer.removeAllViews();
                listContainer.addView(songList);
                headerText.setText(getResources().getString(R.string.songs) + " : " + Integer.toString(songs.size()));
                currentTab = 0;
                findViewById(R.id.multi_select).setVisibility(View.VISIBLE);
                // On the 20th launch back button shows a dialog that asks for a rating
            } else if (!rated && launchCount == 20) {
                try {
                    // launchCount is raised to 21 in memory only, so the prompt shows once in this
                    // session; on the next launch onCreate reads the stored 20 and resets it to 0,
                    // starting a new count.
                    launchCount = launchCount + 1;
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.rateus));
                    builder.setMessage(getResources().getString(R.string.rateusdiscription));
                    builder.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=power.amp.musicplayer.audioplayer"));
                                    intent.setPackage("com.android.vending");
                                    try {
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.playstorenotinstalled), Toast.LENGTH_LONG).show();
                                    }
                                    // rated is saved even when the store could not be opened, so
                                    // after OK the prompt does not return on later launches.
                                    rated = true;
                                    prefsEditor.putBoolean("rateapp", rated);
                                    prefsEditor.commit();
                                    dialog.cancel();
                                }
                            });
                    builder.setNegativeButton(getResources().getString(R.string.notnow),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    try {
                                        // Not now still leaves the activity, since this dialog
                                        // took the place of the normal back action.
                                        MainActivity.super.onBackPressed();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                    builder.show();
                } catch (Exception e) {
                }
            } else {
                if (!exitPending) {
                    // Inform user about button press
                    exitPending = true;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.pressagaintoexit), Toast.LENGTH_SHORT).show();
                    // A new Handler is made on each first press; the delayed reset of exitPending
                    // closes the 2000 ms window for the second press.
                    backHandler = new Handler();
                    backHandler.postDelayed(new Runnable() {
                        public void run() {
                            exitPending = false;
                        }
                    }, 2000);
                } else {
                    // A second press inside the window leaves the activity the normal way.
                    super.onBackPressed();
                }
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    /**
     * Wires the whole screen: reads preferences and picks the startup tab, hooks up the bottom
     * controls and the top menu, inflates the six list views without a parent, starts the update
     * check and starts the 100 ms UI timer. The lists stay empty until the service connects and
     * onServiceConnected calls refreshLists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Prepare non initiated values
        try {
            intentPlayed = false;
            serviceBound = false;
            playing = false;
            forceRestart = false;
            currentSongId = -1;
            rated = false;
            launchCount = 0;
            installedVersion = "";
            currentTab = 0;
            exitPending = false;
            quitEnabled = false;
            startupScreen = "songs";
            keepScreenOn = false;
            currentUri = Uri.parse("one://one");
        } catch (Exception e) {
        }

        // NavigationDrawer Items
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navView = (NavigationView) findViewById(R.id.nav_view);
        // The activity itself receives drawer selections in onNavigationItemSelected.
        navView.setNavigationItemSelectedListener(this);

        // Find root layout
        rootLayout = (LinearLayout) findViewById(R.id.root);

        // Find container for lists like song list, album list etc
        listContainer = (FrameLayout) findViewById(R.id.listcontainer);

        // First check for preferences
        try {
            // Defaults apply when a key is missing: quit enabled, keep-screen-on off, startup on
            // songs, not rated, launch count 0; an unknown startupscreen value also falls back to
            // the songs tab.
            prefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            quitEnabled = prefs.getBoolean("quitenabled", true);
            keepScreenOn = prefs.getBoolean("keepscreenon", false);
            startupScreen = prefs.getString("startupscreen", "songs");
            rated = prefs.getBoolean("rateapp", false);
            launchCount = prefs.getInt("getprocount", 0);
            if (startupScreen.equals("albums")) {
                currentTab = 1;
            } else if (startupScreen.equals("artists")) {
                currentTab = 2;
            } else if (startupScreen.equals("genres")) {
                currentTab = 3;
            } else if (startupScreen.equals("playlists")) {
                currentTab = 4;
            } else if (startupScreen.equals("folders")) {
                currentTab = 5;
            } else {
                currentTab = 0;
            }
            // launchCount counts launches up to 20 and then wraps: a stored 19 becomes 20 and is
            // saved, a stored 20 becomes 0. onBackPressed offers the rating prompt only while it
            // equals 20.
            if (launchCount >= 20) {
                launchCount = 0;
            } else {
                launchCount = launchCount + 1;
            }
            prefsEditor.putInt("getprocount", launchCount);
            // commit writes synchronously, so the new count is on disk before the rest of setup
            // runs.
            prefsEditor.commit();
        } catch (Exception e) {
        }

        // Keep screen on if enabled
        try {
            if (keepScreenOn)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }

        // Previous button at bottom
        prevButton = (ImageView) findViewById(R.id.prev);

        // Play/Pause button at bottom
        playPauseButton = (ImageView) findViewById(R.id.playpause);

        // Next button at bottom
        nextButton = (ImageView) findViewById(R.id.next);

        // Set Listeners
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        // The previous, play/pause and next buttons all do nothing while the
                        // service is unbound.
                        service.playPrevious();
                    }
                } catch (Exception e) {
                }
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        // The button flips its own icon and the playing flag at once; the update
                        // task later corrects both from service.isPlaying if the service
                        // disagrees. Resuming goes through playSong with the current song id.
                        if (playing) {
                            playing = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            service.pausePlayback();
                        } else {
                            playing = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            service.playSong(service.getCurrentSongId());
                        }
                    }
                } catch (Exception e) {
                }
            }
        });


        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        service.playNext();
                    }
                } catch (Exception e) {
                }
            }
        });

        // Three dot on top
        dotsButton = (ImageView) findViewById(R.id.dots);
        // The three-dot menu is built fresh on every tap, so it reflects currentTab and the quit
        // preference at that moment.
        dotsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    PopupMenu popup = new PopupMenu(MainActivity.this, v);
                    // popupmenu5 holds every option and the ones not meant for the current tab are
                    // removed, so each list tab keeps only its own sort entry, and create playlist
                    // stays only on the playlists tab.
                    getMenuInflater().inflate(R.menu.popupmenu5, popup.getMenu());
                    // Remove main menu items that are not required at that particular page
                    try {
                        if (currentTab != 0) {
                            popup.getMenu().removeItem(R.id.sortsongs);
                        }
                        if (currentTab != 1) {
                            popup.getMenu().removeItem(R.id.sortalbums);
                        }
                        if (currentTab != 2) {
                            popup.getMenu().removeItem(R.id.sortartists);
                        }
                        if (currentTab != 3) {
                            popup.getMenu().removeItem(R.id.sortgenres);
                        }
                        if (currentTab != 4) {
                            popup.getMenu().removeItem(R.id.makeplaylist);
                        }
                        if (currentTab != 5) {
                            popup.getMenu().removeItem(R.id.sortfolders);
                        }
                        try {
                            // quitenabled is reread from preferences each time the menu opens, so
                            // a changed preference applies without recreating this activity.
                            quitEnabled = prefs.getBoolean("quitenabled", true);
                        } catch (Exception e) {
                        }
                        if (!quitEnabled) {
                            popup.getMenu().removeItem(R.id.quit);
                        }
                    } catch (Exception e) {
                    }
                    // Show popup menu
                    popup.show();
                    // Menu item listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.sortsongs) {
                                    showSongSortDialog();
                                } else if (item.getItemId() == R.id.sortalbums) {
                                    showAlbumSortDialog();
                                } else if (item.getItemId() == R.id.sortartists) {
                                    showArtistSortDialog();
                                } else if (item.getItemId() == R.id.sortgenres) {
                                    showGenreSortDialog();
                                } else if (item.getItemId() == R.id.sortfolders) {
                                    showFolderSortDialog();
                                } else if (item.getItemId() == R.id.makeplaylist) {
                                    showCreatePlaylistDialog();
                                } else if (item.getItemId() == R.id.sleeptimer) {
                                    showSleepTimerDialog();
                                } else if (item.getItemId() == R.id.equalizer) {
                                    try {
                                        // 2 means the system equalizer is used
                                        if (service.getEqToUse() == 2) {
                                            intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
                                            try {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            } catch (Exception e) {
                                            }
                                            // resolveActivity checks that some app handles the
                                            // audio effect panel action, so a device without one
                                            // gets a toast instead of a failed start.
                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.eqnotfound), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            intent = new Intent(getApplicationContext(), Equalizer.class);
                                            try {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            } catch (Exception e) {
                                            }
                                            startActivity(intent);
                                        }
                                    } catch (Exception e) {
                                    }
                                } else if (item.getItemId() == R.id.settings) {
                                    try {
                                        intent = new Intent(getApplicationContext(), Settings.class);
                                        try {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        } catch (Exception e) {
                                        }
                                        startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                } else if (item.getItemId() == R.id.about) {
                                    try {
                                        intent = new Intent(getApplicationContext(), About.class);
                                        try {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        } catch (Exception e) {
                                        }
                                        startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                } else if (item.getItemId() == R.id.quit) {
                                    // Quit pauses playback if the local flag says it is playing,
                                    // unbinds, then stops the service and finishes, so playback
                                    // ends together with this screen.
                                    try {
                                        if (playing)
                                            service.pausePlayback();
                                        if (serviceBound) {
                                            unbindService(serviceConnection);
                                            serviceBound = false;
                                        }
                                        // stopService comes after the unbind, so no binding from
                                        // this activity is left open when the stop request is
                                        // sent.
                                        stopService(serviceIntent);
                                        MainActivity.this.finish();
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                            }
                            return false;
                        }
                    });
                } catch (Exception e) {
                }
            }
        });

        // Album art at bottom
        albumArtView = (ImageView) findViewById(R.id.albumart);

        // Find text and image views
        headerText = (TextView) findViewById(R.id.headertxt);
        songNameText = (TextView) findViewById(R.id.songname);
        artistNameText = (TextView) findViewById(R.id.artistname);

        // Get inflater
        inflater = LayoutInflater.from(this);

        // Inflate lists
        songList = (ListView) inflater.inflate(R.layout.listview, null);
        genreList = (ListView) inflater.inflate(R.layout.listview, null);
        albumGrid = (GridView) inflater.inflate(R.layout.gridview, null);
        artistList = (ListView) inflater.inflate(R.layout.listview, null);
        playlistList = (ListView) inflater.inflate(R.layout.listview, null);
        folderList = (ListView) inflater.inflate(R.layout.listview, null);

        // Set on long click listener
        songList.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    // The song id comes from the row's SongViewHolder tag, not from position, so
                    // it matches the row the user pressed whatever order the adapter shows.
                    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                        try {
                            PopupMenu popup = new PopupMenu(MainActivity.this, view);
                            getMenuInflater().inflate(R.menu.popupmenu1, popup.getMenu());
                            popup.show();
                            final long songId = ((SongViewHolder) view.getTag()).itemId;
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    try {
                                        if (item.getItemId() == R.id.play) {
                                            // Play from the menu goes through playFrom with
                                            // "Songs", which resets the service queue to this
                                            // list, as a tap does when the source is not already
                                            // Songs.
                                            playFrom(songId, "Songs");
                                        } else if (item.getItemId() == R.id.playnext) {
                                            playNext(songId);
                                        } else if (item.getItemId() == R.id.addtofav) {
                                            addToFavorites(songId);
                                        } else if (item.getItemId() == R.id.addtoplaylist) {
                                            // Add to playlist opens the second menu built by
                                            // showSongMenu, anchored to the same row.
                                            showSongMenu(songId, view);
                                        } else if (item.getItemId() == R.id.setring) {
                                            setAsRingtone(songId);
                                        } else if (item.getItemId() == R.id.share) {
                                            shareSong(songId);
                                        } else if (item.getItemId() == R.id.details) {
                                            showSongDetails(songId);
                                        } else if (item.getItemId() == R.id.delete) {
                                            confirmDeleteSong(songId);
                                        }
                                    } catch (Exception e) {
                                    }
                                    return false;
                                }
                            });
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });

        playlistList.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            PopupMenu popup = new PopupMenu(MainActivity.this, view);
                            getMenuInflater().inflate(R.menu.popupmenu3, popup.getMenu());
                            popup.show();
                            // Playlist rows reuse AlbumViewHolder; its albumId field holds the
                            // playlist id here, as in playlistclicked.
                            final long playlistId = ((AlbumViewHolder) view.getTag()).albumId;
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    try {
                                        if (item.getItemId() == R.id.rename) {
                                            renamePlaylist(playlistId);
                                        } else if (item.getItemId() == R.id.delete) {
                                            confirmDeletePlaylist(playlistId);
                                        }
                                    } catch (Exception e) {
                                    }
                                    return false;
                                }
                            });
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });


        // Check for updates
        try {
            // The update check runs on its own thread and reports back through versionHandler, so
            // onCreate does not wait for the network.
            checkForUpdates();
        } catch (Exception e) {
        }

        // Set timer to update playpause, song name, artist name and album art periodically
        timer = new Timer();
        // updateHandler is created here on the main thread, so runnables posted from the Timer's
        // background thread do their view work on the main thread.
        updateHandler = new Handler();
        updateTask = new TimerTask() {
            public void run() {
                // We do that work on ui thread
                updateHandler.post(new Runnable() {
                    public void run() {
                        if (serviceBound) {
                            // Set playpause image
                            try {
                                // The flag and icon are updated only on a change, so steady ticks
                                // rewrite nothing.
                                if (playing != service.isPlaying()) {
                                    playing = service.isPlaying();
                                    if (playing) {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // Title, artist and art are reloaded only when the song id or the
                                // URI string changes; comparing both catches a new URI even when
                                // the id stays the same.
                                if (currentSongId != service.getCurrentSongId() || !currentUri.toString().equals(service.getCurrentUri().toString())) {
                                    // Set song id and play/pause values and uri
                                    currentSongId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();
                                    // forceRestart is true while the service reports isPlayingUri,
                                    // so the next tap on any song, even one whose id matches the
                                    // current one, restarts it.
                                    forceRestart = service.isPlayingUri();
                                    // Set song name and artist name at bottom
                                    songNameText.setText(service.getTitle());
                                    artistNameText.setText(service.getArtist());
                                    // Set album art at bottom
                                    if (!currentUri.toString().equals("one://one")) {
                                        if (currentUri.getScheme().equals("content")) {
                                            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // inSampleSize 2 decodes at half width and half
                                            // height, a quarter of the pixels, which keeps the
                                            // bitmap smaller for the bottom bar image.
                                            options.inSampleSize = 2;
                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());
                                            InputStream in = null;
                                            try {
                                                in = res.openInputStream(uri);
                                                // If opening or decoding the art fails, albumArt
                                                // becomes null and the default albumart2 drawable is
                                                // shown.
                                                albumArt = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                            if (albumArt == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumArt);
                                            }
                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                            try {
                                                mmr.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {
                                            }
                                            // getEmbeddedPicture returns null when the file has no
                                            // picture; rawArt.length then throws inside the next
                                            // try, albumArt becomes null and the default image is
                                            // used.
                                            byte[] rawArt = mmr.getEmbeddedPicture();
                                            try {
                                                mmr.release();
                                                albumArt = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, options);
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                            if (albumArt == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumArt);
                                            }
                                        } else {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else {
                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());
                                        InputStream in = null;
                                        try {
                                            in = res.openInputStream(uri);
                                            albumArt = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception e) {
                                            albumArt = null;
                                        }
                                        if (albumArt == null) {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        } else {
                                            albumArtView.setImageBitmap(albumArt);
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
        // The first tick runs at once and then every 100 ms until onDestroy cancels the timer.
        timer.schedule(updateTask, 0, 100);
    }

    /**
     * Cancelling the timer stops further ticks, so no more updates are posted after the activity
     * is destroyed.
     */
    public void onDestroy() {
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Restores intentPlayed so a recreated activity does not play the launching URI a second time.
     */
    public void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        try {
            intentPlayed = outState.getBoolean("intentplayed", false);
        } catch (Exception e) {
        }
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Saves intentPlayed before the superclass call; onRestoreInstanceState reads it back.
     */
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putBoolean("intentplayed", intentPlayed);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Starting the service before binding keeps it running after onStop unbinds, so playback can
     * go on while this screen is hidden.
     */
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            startService(serviceIntent);
            // Guards against binding twice. serviceBound only becomes true in onServiceConnected,
            // so a quick stop and start before the connection arrives binds again, which is
            // right because onStop unbinds whether or not the connection has arrived.
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unbinds and clears serviceBound, so every action guarded by it is skipped until onStart
     * binds again and onServiceConnected sets it back.
     */
    public void onStop() {
        try {
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * Same pattern as showSongSortDialog; sortfolders children must stay in the order name,
     * songscount, and the choice goes through setFolderSort.
     */
    public void showFolderSortDialog() {
        try {
            LinearLayout mainLayout;
            LayoutInflater li;
            li = LayoutInflater.from(this);
            mainLayout = (RadioGroup) li.inflate(R.layout.sortfolders, null);
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            String sortOrder = "";
            try {
                sortOrder = service.getSortFolder();
            } catch (Exception e) {
            }
            builder.setTitle(getResources().getString(R.string.sortfolders));
            builder.setView(mainLayout);
            final AlertDialog sortDialog = builder.show();
            try {
                if (sortOrder.equals("name")) {
                    ((RadioButton) mainLayout.getChildAt(0)).setChecked(true);
                } else if (sortOrder.equals("songscount")) {
                    ((RadioButton) mainLayout.getChildAt(1)).setChecked(true);
                }
            } catch (Exception e) {
            }
            ((RadioGroup) mainLayout).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.name) {
                            setFolderSort("name");
                        } else if (checkedId == R.id.songscount) {
                            setFolderSort("songscount");
                        }
                        sortDialog.cancel();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Sends the playlist id, held in the AlbumViewHolder's albumId field, to Playlists2 as
     * "playlistid".
     */
    public void playlistclicked(View v) {
        try {
            // Open songs of selected playlist in Playlists2 activity
            long id = ((AlbumViewHolder) v.getTag()).albumId;
            intent = new Intent(getApplicationContext(), Playlists2.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            intent.putExtra("playlistid", id);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Creates a playlist from the typed name when the name is not empty and the service is bound,
     * then refreshes so the playlists tab shows it; the song menu reads the service's playlists
     * directly when it is next opened.
     */
    public void showCreatePlaylistDialog() {
        try {
            // Prepare entry view then create playlist with define name
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            builder.setTitle(getResources().getString(R.string.createplaylist));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String name = input.getText().toString();
                            if (serviceBound && !name.equals("")) {
                                service.createPlaylist(name);
                                refreshLists();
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
        } catch (Exception e) {
        }
    }

    /**
     * Passes the song list's first visible position and that row's top offset as "tmp1" and
     * "tmp2", with "Songs" as "intentextra". With an empty list getChildAt(0) is null and getTop
     * throws, so the catch skips opening MultiSelect.
     */
    public void openMultiSelect() {
        try {
            // Get last scroll position then open next activity with this extra
            int firstVisiblePosition = songList.getFirstVisiblePosition();
            int firstVisibleTop = songList.getChildAt(0).getTop();
            intent = new Intent(getApplicationContext(), MultiSelect.class);
            try {
                intent.putExtra("tmp1", firstVisiblePosition);
                intent.putExtra("tmp2", firstVisibleTop);
                intent.putExtra("intentextra", "Songs");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Asks the service to reload songs, playlists and genres, then rebuilds every list;
     * refreshLists runs even while unbound.
     */
    public void refreshClicked(View v) {
        try {
            // Send commands to service to reload lists
            if (serviceBound) {
                service.loadSongs();
                service.loadPlaylists();
                service.loadGenres();
            }
            // Reload lists
            refreshLists();
        } catch (Exception e) {
        }
    }

    /**
     * Shared by playFrom, songclicked and the intent path in onServiceConnected; REORDER_TO_FRONT
     * brings a running PlayerActivity forward rather than stacking a new one.
     */
    public void openPlayer() {
        try {
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Opens SearchActivity, bringing a running instance forward through REORDER_TO_FRONT.
     */
    public void searchClicked(View v) {
        try {
            intent = new Intent(getApplicationContext(), SearchActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Tap path for a song row. Unlike playFrom, it replaces the track list only when the current
     * source is not already Songs; when it is, refreshLists has already kept the service's list in
     * step with songIds.
     */
    public void songclicked(View v) {
        try {
            // If service is active then continue
            if (serviceBound) {
                // Set tracks if needed
                try {
                    if (!service.getCurrentSource().equals("Songs")) {
                        service.setTrackIds(songIds);
                        service.setCurrentSource("Songs");
                    }
                } catch (Exception e) {
                }
                // Play song if it is different, not playing or needs a restart
                try {
                    // Same restart rule as playFrom: a different id, a paused state, or
                    // forceRestart while a URI plays.
                    if (service.getCurrentSongId() != ((SongViewHolder) v.getTag()).itemId
                            || !playing || forceRestart) {
                        service.playSong(((SongViewHolder) v.getTag()).itemId);
                    }
                } catch (Exception e) {
                }
                // Open player activity
                openPlayer();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fetches the store page on a new thread with a 30 second timeout, reads the version element
     * and joins every change entry with newlines. Any failure leaves version and changes as they
     * were, and the pair is still posted to the main thread, whose runnable compares its first
     * value with the installed version name.
     */
    public void checkForUpdates() {
        try {
            // Check playstore version to see if there is an update
            versionHandler = new Handler();
            Thread t = new Thread() {
                public void run() {
                    String version = "";
                    String changes = "";
                    try {
                        Document doc;
                        doc = Jsoup.connect("https://play.google.com/store/apps/details?id=power.amp.musicplayer.audioplayer&hl=en")
                                .timeout(30 * 1000)
                                .userAgent("Mozilla/5.0")
                                .referrer("http://www.google.com")
                                .get();
                        // first() returns null when no element matches, so text() then throws,
                        // version stays empty and the change entries are not read.
                        version = doc.select("div[itemprop=softwareVersion]").first().text().trim();
                        Elements changeEntries = doc.select("div[class=recent-change]");
                        for (int j = 0; j < changeEntries.size(); j++) {
                            changes = changes + changeEntries.get(j).text().trim();
                            // No newline follows the last entry: three entries A, B and C give
                            // "A\nB\nC".
                            if (j != changeEntries.size() - 1) {
                                changes = changes + "\n";
                            }
                        }
                    } catch (Exception e) {
                    }
                    // versionHandler was created in checkForUpdates on the calling thread, which
                    // is onCreate's main thread, so the dialog work in this runnable runs there.
                    versionHandler.post(new StringPair(version, changes) {
                        public void run() {
                            try {
                                try {
                                    // installedVersion is read from the package's versionName
                                    // here, right before the comparison; if that fails it keeps
                                    // its previous value.
                                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                    installedVersion = pInfo.versionName;
                                } catch (Exception e) {
                                }
                                // Show a dialog to update app if the store version differs
                                if (first != null && !first.equals("") && !first.equals(installedVersion)) {
                                    // A store version containing "007" never opens the dialog,
                                    // whatever else it contains.
                                    if (!first.contains("007")) {
                                        showUpdateDialog(first, second);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            };
            t.start();
        } catch (Exception e) {
        }
    }
}
