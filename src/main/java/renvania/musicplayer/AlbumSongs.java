/*
 * Shows one album's tracks from the media library and acts as a small player screen for them. Once
 * the bound service connects, the connection callback reads the album id from the launching
 * intent, shows that album's art and calls loadSongs. loadSongs pulls every song from the service,
 * groups the songs into albums, builds a library-wide id queue and fills the list with the songs
 * whose album title matches. List taps and long-press menus pass songs to the service for play,
 * queue-next, favourites, playlists, ringtone, share, details and delete, and open the player
 * screen. A 100 ms timer polls the service on the main thread to keep the play/pause icon, title,
 * artist and artwork in step, and serviceBound, set on connect and cleared in onStop, gates most
 * service calls.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import power.amp.musicplayer.audioplayer.R;

public class AlbumSongs extends AppCompatActivity {
    /**
     * songs holds the whole library as returned by the service, and albumSongs holds only the rows
     * of the album on screen. Each loadSongs call rebuilds both.
     */
    ArrayList<Song> songs, albumSongs;
    ArrayList<Album> albums;
    ListView songList;
    /**
     * Each loadSongs call replaces adapter with a new SongAdapter3 over albumSongs rather than
     * updating the old one.
     */
    SongAdapter3 adapter;
    ImageView nextButton, prevButton, playPauseButton, albumArtView, dotsButton, smallArtView;
    TextView songNameText, artistNameText, headerText, thisAlbumText, thisArtistText, tracksText;
    /**
     * Holds the artwork last decoded by the polling task for the now-playing bar. It is set to
     * null whenever opening or decoding fails, and a null value shows the placeholder.
     */
    Bitmap albumBitmap;
    LinearLayout rootLayout;
    MainService service;
    Intent activityIntent, serviceIntent;
    /**
     * playing mirrors the service's play state as last seen by the timer or as set by the
     * play/pause button. shuffleOn is copied from the service only when the track changes.
     * serviceBound is true from the end of onServiceConnected until onServiceDisconnected or
     * onStop.
     */
    boolean serviceBound = false, playing = false, shuffleOn = false, keepScreenOn = false;
    /**
     * The queue handed to the service. It holds every library song id, ordered album by album as
     * loadSongs groups them, not just this album's tracks.
     */
    long[] songIds;
    /**
     * Compared with the service's URI as a string to detect a track change. It starts as the
     * library marker set in onCreate.
     */
    Uri currentUri;
    /**
     * lastSongId starts at -1, so the first poll after binding refreshes the now-playing bar.
     * albumId stays -1 until the service connects and the intent extra is read.
     */
    long lastSongId = -1, albumId = -1;
    /**
     * albumName stays null until loadSongs finds a song with a matching album id. artistName
     * starts empty.
     */
    String albumName, artistName = "";
    /**
     * The timer runs updateTask on its own background thread. updateTask posts its work through
     * handler, which onCreate creates on the main thread, because views may only be touched there.
     */
    Timer timer;
    Handler handler;
    TimerTask updateTask;
    /**
     * Runs all setup that needs the service, in order: store the service, read the album id, show
     * the album art, then load the songs. serviceBound turns true only after loadSongs has run, so
     * taps during loading fail the serviceBound checks. loadSongs itself calls the service
     * directly and does not check the flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The cast only succeeds for MainService's in-process binder. If it fails, service
                // stays null, and each later call throws inside its own try block and is skipped.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                AlbumSongs.this.service = binder.getService();
            } catch (Exception e) {
            }
            try {
                // The launching intent passes the album id under "albumid". Without that extra the
                // id stays -1 and no song matches it in loadSongs.
                albumId = getIntent().getLongExtra("albumid", -1);
            } catch (Exception e) {
            }
            try {
                final Uri artUri = Uri.parse("content://media/external/audio/albumart");
                ContentResolver res = getContentResolver();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 1 decodes the header image at full resolution. The now-playing bar
                // in the timer uses 2 instead.
                options.inSampleSize = 1;
                Uri uri = ContentUris.withAppendedId(artUri, albumId);
                InputStream is = null;
                Bitmap bitmap = null;
                try {
                    is = res.openInputStream(uri);
                    // Failure to open or decode, such as an album with no stored cover, goes to
                    // the catch and leaves bitmap null.
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                    is.close();
                } catch (Exception e) {
                    bitmap = null;
                }
                // A null bitmap shows the bundled placeholder cover instead.
                if (bitmap == null) {
                    smallArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                } else {
                    smallArtView.setImageBitmap(bitmap);
                }

            } catch (Exception e) {
            }
            // loadSongs needs service stored and albumId read, which is why it comes last here.
            loadSongs();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. service keeps its old reference, but every guarded call
            // stops until a new connection.
            serviceBound = false;
        }
    };
    /**
     * The app's private "mysettings" store, read in onCreate for the keep-screen-on choice.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * Carries the list's scroll position from the start of loadSongs to its end, so a reload keeps
     * the user's place.
     */
    Parcelable listState = null;
    int spare = 0;

    /**
     * Asks for confirmation first. Only the OK button, and only while bound, passes the id to the
     * service. It then reloads the list so the deleted row disappears. Cancel just closes the
     * dialog.
     */
    public void deleteSong(final long songid) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(AlbumSongs.this);
            builder.setTitle(getResources().getString(R.string.deletesong));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (serviceBound) {
                        service.deleteSong(songid);
                        loadSongs();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * pos is an index into the service's playlist list, matching the item id showSongMenu gave
     * each playlist entry. An index past the end throws, and the exception is swallowed with no
     * toast.
     */
    public void addToPlaylistAt(long songid, int pos) {
        try {
            if (serviceBound) {
                service.addSongToPlaylist(songid, service.getPlaylists().get(pos).getId());
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.addedtoplaylist), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the add-to-playlist popup from the fixed items in the menu resource, followed by one
     * "add to" item per playlist. Each playlist item gets its list index as item id and index plus
     * one as its order. The order sorts it after the resource items, and the id can be passed
     * straight to addToPlaylistAt.
     */
    public void showSongMenu(final long songid, View v) {
        try {
            PopupMenu popupMenu = new PopupMenu(AlbumSongs.this, v);
            getMenuInflater().inflate(R.menu.popupmenu7, popupMenu.getMenu());
            try {
                if (serviceBound) {
                    for (int a = 0; a < service.getPlaylists().size(); a++) {
                        popupMenu.getMenu().add(1, a, a + 1, getResources().getString(R.string.addto) + " " + service.getPlaylists().get(a).getName());
                    }
                }
            } catch (Exception e) {
            }
            // The listener is attached after show(). This still works because a selection can only
            // come from a later user tap.
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Any item id other than the create-playlist item is treated as a playlist
                        // index.
                        if (item.getItemId() == R.id.makeplaylist) {
                            showNewPlaylistDialog();
                        } else {
                            addToPlaylistAt(songid, item.getItemId());
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Hands the full library queue to the service with the given source tag, then opens the player
     * screen. The song restarts only when it differs from the current one, playback is paused, or
     * shuffle is on. For example, choosing Play on the track already playing with shuffle off only
     * shows the player.
     */
    public void playSongs(long songid, String from) {
        try {
            if (serviceBound) {
                service.setTrackIds(songIds);
                service.setCurrentSource(from);
                if (service.getCurrentSongId() != songid || (!playing) || shuffleOn) {
                    service.playSong(songid);
                }
                openPlayer();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Click handler for list rows. The row view's tag is an AlbumSongEntry whose itemId is the
     * song id. Unlike playSongs, this replaces the queue only when the service's current source is
     * not already "Albums", so a queue set from this screen is kept.
     */
    public void albumsongclicked(View view) {
        try {
            if (serviceBound) {
                try {
                    // If getCurrentSource returns null, equals throws and this block is skipped,
                    // leaving the existing queue in place.
                    if (!service.getCurrentSource().equals("Albums")) {
                        service.setTrackIds(songIds);
                        service.setCurrentSource("Albums");
                    }
                } catch (Exception e) {
                }
                try {
                    // Same restart rule as playSongs: a different song, paused playback or shuffle
                    // being on forces playSong.
                    if (service.getCurrentSongId() != ((AlbumSongEntry) view.getTag()).itemId || (!playing) || shuffleOn) {
                        service.playSong(((AlbumSongEntry) view.getTag()).itemId);
                    }
                } catch (Exception e) {
                }
                openPlayer();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finds the song by id in the full library list, and an unknown id shows nothing. Otherwise it
     * fills the details layout from the song's metadata, the file on disk and the first track's
     * media format, then shows it in a dialog.
     */
    public void showSongDetails(long songid) {
        try {
            boolean found = false;
            Song song = null;
            for (int a = 0; a < songs.size(); a++) {
                if (songs.get(a).getId() == songid) {
                    song = songs.get(a);
                    found = true;
                    break;
                }
            }
            if (found) {
                LayoutInflater inflater = LayoutInflater.from(AlbumSongs.this);
                LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.detailslayout, null);
                TextView name = (TextView) linearLayout.findViewById(R.id.name);
                TextView album = (TextView) linearLayout.findViewById(R.id.album);
                TextView artist = (TextView) linearLayout.findViewById(R.id.artist);
                TextView duration = (TextView) linearLayout.findViewById(R.id.dur);
                TextView sampleRate = (TextView) linearLayout.findViewById(R.id.samplerate);
                TextView channels = (TextView) linearLayout.findViewById(R.id.chnls);
                TextView bitrate = (TextView) linearLayout.findViewById(R.id.bitrate);
                TextView fileName = (TextView) linearLayout.findViewById(R.id.file);
                TextView dirName = (TextView) linearLayout.findViewById(R.id.dir);
                TextView size = (TextView) linearLayout.findViewById(R.id.size);

                // Duration is in milliseconds and is shown as m:ss. For example, 185000 ms gives
                // 185 s, so min is 3 and seconds is 5, padded to "3:05". Minutes are never split
                // into hours, so 3725000 ms shows "62:05".
                long seconds = song.getDuration() / 1000;
                int min = (int) seconds / 60;
                seconds = seconds % 60;
                String secs = "", dur = "";
                if (seconds < 10) {
                    secs = "0" + Long.toString(seconds);
                    dur = Long.toString(min) + ":" + secs;
                } else {
                    dur = Long.toString(min) + ":" + Long.toString(seconds);
                }
                name.setText(song.getTitle());
                album.setText(song.getAlbum());
                artist.setText(song.getArtist());
                duration.setText(dur);
                // File.length returns 0 for a missing file, so size and bitrate then show 0.
                File file = new File(song.getPath());
                // fileSize feeds both the size label and the bitrate estimate. For example,
                // 5242880 bytes divided by 104857 is 50 after integer truncation, and 50 / 10f
                // prints as 5.0 MB. Sizes therefore round down to the tenth.
                long fileSize = file.length(), bitrateKbps = 0;
                int sampleRateHz = 0, channelCount = 0;
                // size in tenths of a megabyte, shown with one decimal
                String sizeLabel = Float.toString((int) (fileSize / 104857) / (float) 10) + " MB";
                fileName.setText(file.getName());
                dirName.setText(file.getParent());
                size.setText(sizeLabel);
                // The extractor is released right after the format read, whether or not
                // setDataSource succeeded.
                MediaExtractor extractor = new MediaExtractor();
                MediaFormat format = null;
                try {
                    extractor.setDataSource(song.getPath());
                    format = extractor.getTrackFormat(0);
                } catch (Exception e) {
                }
                extractor.release();
                // Only the first track is read. If setDataSource failed above, format stays null
                // and sample rate and channel count stay 0. A format missing sample rate or
                // channel count leaves that field at 0.
                try {
                    sampleRateHz = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                } catch (Exception e) {
                }
                try {
                    channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } catch (Exception e) {
                }
                try {
                    // Bitrate is estimated from file size and duration, not read from the format.
                    // Bytes times 8000 over milliseconds times 1024 gives kilobits per second. For
                    // example, 4800000 bytes over 240000 ms is 38400000000 / 245760000 = 156 after
                    // truncation. A zero duration throws ArithmeticException, which is caught and
                    // leaves 0.
                    bitrateKbps = (fileSize * 8000) / ((song.getDuration() * 1024));
                } catch (Exception e) {
                }
                sampleRate.setText(Integer.toString(sampleRateHz) + " Hz");
                bitrate.setText(Integer.toString((int) bitrateKbps) + " kbps");
                channels.setText(Integer.toString(channelCount));
                AlertDialog.Builder builder = new AlertDialog.Builder(AlbumSongs.this);
                builder.setTitle(getResources().getString(R.string.details));
                builder.setView(linearLayout);
                builder.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finishes this activity, returning to the screen below it in the back stack.
     */
    public void backClicked(View view) {
        try {
            finish();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the player screen with no transition animation, the same as openPlayer.
     */
    public void bottomClicked(View view) {
        try {
            activityIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(activityIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the song as the default ringtone through its MediaStore content URI. If that throws, on
     * API 23 and later it checks whether this app may write system settings. When it may not, it
     * shows a toast and opens the system screen where the user grants that. The user then has to
     * choose the ringtone action again, since nothing retries.
     */
    public void setAsRingtone(long songid) {
        try {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(AlbumSongs.this, RingtoneManager.TYPE_RINGTONE,
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songid));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtoneset), Toast.LENGTH_SHORT).show();
            } catch (Exception e2) {
                try {
                    // Settings.System.canWrite exists only from API 23, hence the version check
                    // before calling it.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (!android.provider.Settings.System.canWrite(AlbumSongs.this)) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.writesettingspermissionrequired), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open directly on the entry
                            // for the named package.
                            intent.setData(Uri.parse("package:power.amp.musicplayer.audioplayer"));
                            startActivity(intent);
                        }
                    }
                } catch (Exception e3) {
                }
            }
        } catch (Exception e) {
        }
    }

    public void shareSong(long songid){
        try{
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songid);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.sharesong)));
        }catch (Exception e){}
    }

    /**
     * Stores the id as the service's queued next song. The confirmation toast is shown whether or
     * not the service was bound.
     */
    public void playNext(long songid) {
        try {
            if (serviceBound)
                service.setQueuedSongId(songid);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.willbeplayednext), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds all list data from the service in this order: save the scroll state, fetch and sort
     * every song, group the songs into albums, order the albums, flatten them into songIds, pick
     * this album's name and artist, filter and sort its rows, rebind the adapter, update the
     * header texts and restore the scroll. Each step has its own try, so a failure in one still
     * lets later steps run on whatever data exists.
     */
    public void loadSongs() {
        try {
            // Saved before the adapter is replaced, because setting a new adapter resets the list
            // to the top.
            listState = songList.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            songs = service.getSongs();
            // Sorting by title first and then by track number relies on Collections.sort being
            // stable. Songs with equal track numbers, such as untagged ones, stay in title order.
            Collections.sort(songs, new Comparator() {
                public int compareByTitle(Song a,
                                          Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }

                public int compare(Object a, Object b) {
                    return compareByTitle((Song) a, (Song) b);
                }
            });
            Collections.sort(songs, new Comparator() {
                public int compareByTrack(Song a,
                                          Song b) {
                    // Subtraction gives ascending track order. For example, tracks 3 and 1 give 2,
                    // so track 1 comes first.
                    return a.getTrackNumber() - b.getTrackNumber();
                }

                public int compare(Object a, Object b) {
                    return compareByTrack((Song) a, (Song) b);
                }
            });
            // Groups songs into albums by album title, not album id, in one pass. Each song joins
            // the first album with the same title or starts a new album that takes that song's
            // album id and artist. Songs are already in track order, so each album's songs stay in
            // track order.
            albums = new ArrayList<>();
            for (int a = 0; a < songs.size(); a++) {
                boolean found = false;
                for (int b = 0; b < albums.size(); b++) {
                    if (songs.get(a).getAlbum().equals(albums.get(b).getName())) {
                        albums.get(b).addSong(songs.get(a));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    albums.add(new Album(songs.get(a).getAlbumId(), songs.get(a).getAlbum(), songs.get(a).getArtist()));
                    albums.get(albums.size() - 1).addSong(songs.get(a));
                }
            }
            // Albums are ordered by case-insensitive name by default, and the "date" setting below
            // reorders them.
            Collections.sort(albums, new Comparator() {
                public int compareByName(Album a,
                                         Album b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }

                public int compare(Object a, Object b) {
                    return compareByName((Album) a, (Album) b);
                }
            });
            String sorttype = "";
            try {
                sorttype = service.getSortAlbums();
            } catch (Exception e) {
            }
            // With "date", albums are ordered by the date added of their first song, newest first.
            // Because the sort is stable, albums with equal dates keep name order.
            if (sorttype.equals("date")) {
                Collections.sort(albums, new Comparator() {
                    public int compareByDate(Album a,
                                             Album b) {
                        // b minus a puts the later date first. For example, a added at 2000 and b
                        // at 1000 gives -1000, so a comes first.
                        return (int) (b.getSong(0).getDateAdded() - a.getSong(0).getDateAdded());
                    }

                    public int compare(Object a, Object b) {
                        return compareByDate((Album) a, (Album) b);
                    }
                });
            }
        } catch (Exception e) {
        }
        try {
            // Sized to the whole library, and each song sits in exactly one album above, so the
            // nested loop fills every slot. For example, albums A holding ids 5 and 6 and B
            // holding id 9 give songIds [5, 6, 9].
            songIds = new long[songs.size()];
            int position = 0;
            for (int a = 0; a < albums.size(); a++) {
                for (int c = 0; c < albums.get(a).getSongCount(); c++) {
                    songIds[position] = albums.get(a).getSong(c).getId();
                    position++;
                }
            }
        } catch (Exception e) {
        }
        try {
            try {
                // take this album's name and artist from its first song
                for (int a = 0; a < songs.size(); a++) {
                    if (songs.get(a).getAlbumId() == albumId) {
                        albumName = songs.get(a).getAlbum();
                        artistName = songs.get(a).getArtist();
                        break;
                    }
                }
                // While the service plays from the Albums source, its queue is replaced with the
                // rebuilt songIds, so changes from this reload, such as a deletion, reach the
                // playing queue.
                if (service.getCurrentSource().equals("Albums")) {
                    service.setTrackIds(songIds);
                }
            } catch (Exception e) {
            }
            // Rows are chosen by album title equal to albumName, so every library song with that
            // title is listed, and the rows are then ordered by track number. If no song had the
            // album id, albumName is null, equals never matches, and the list is empty.
            albumSongs = new ArrayList<>();
            for (int a = 0; a < songs.size(); a++) {
                if (songs.get(a).getAlbum().equals(albumName))
                    albumSongs.add(songs.get(a));
            }
            Collections.sort(albumSongs, new Comparator() {
                public int compareByTrack(Song a,
                                          Song b) {
                    return a.getTrackNumber() - b.getTrackNumber();
                }

                public int compare(Object a, Object b) {
                    return compareByTrack((Song) a, (Song) b);
                }
            });
        } catch (Exception e) {
        }
        try {
            adapter = new SongAdapter3(this, albumSongs);
            songList.setAdapter(adapter);
        } catch (Exception e) {
        }
        try {
            // The singular string is used only for exactly one song, and 0 or several use the
            // plural. For example, 12 tracks give a header of the album name, " : ", then "12" and
            // the plural word.
            String songCount = Integer.toString(albumSongs.size());
            if (albumSongs.size() == 1) {
                songCount = songCount + " " + getResources().getString(R.string.song);
            } else {
                songCount = songCount + " " + getResources().getString(R.string.songs);
            }
            headerText.setText(albumName + " : " + songCount);
            thisAlbumText.setText(albumName);
            thisArtistText.setText(artistName);
            tracksText.setText(songCount);
        } catch (Exception e) {
        }
        try {
            // Restores the scroll position saved at the start, after the new adapter is in place.
            songList.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the full player screen, with FLAG_ACTIVITY_NO_ANIMATION suppressing the transition.
     */
    public void openPlayer() {
        try {
            activityIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(activityIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Asks for a playlist name. OK creates the playlist only when bound and the entered text is
     * not empty, and both buttons then close the dialog.
     */
    public void showNewPlaylistDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(AlbumSongs.this);
            final EditText input = new EditText(AlbumSongs.this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            builder.setTitle(getResources().getString(R.string.createplaylist));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String text = input.getText().toString();
                    if (serviceBound) {
                        if (!text.equals(""))
                            service.createPlaylist(text);
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Handles the sleep-timer menu item. When a timer is already running it offers to cancel it,
     * and otherwise it opens the dialog for a new one. It does nothing while unbound.
     */
    public void showSleepTimer() {
        try {
            if (serviceBound) {
                // A nonzero remaining time means a timer is running. Answering yes cancels it.
                if (service.getSleepTimer() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AlbumSongs.this);
                    builder.setTitle(getResources().getString(R.string.timeralreadyset));
                    // getSleepTimer is divided by 60000 with truncation. For example, 150000 ms
                    // shows as 2 minutes, and anything under a minute shows 0.
                    builder.setMessage(getResources().getString(R.string.timerisrunningfor) + " " + Long.toString(service.getSleepTimer() / 60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.doyouwanttocanceltimer));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            service.cancelSleepTimer();
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                } else
                    showSleepTimerDialog();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads a whole number of minutes. The numeric input type only limits the keyboard, so the
     * text is still parsed and range checked on OK.
     */
    public void showSleepTimerDialog() {
        try {
            final EditText input = new EditText(AlbumSongs.this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            try {
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            } catch (Exception e) {
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(AlbumSongs.this);
            builder.setTitle(getResources().getString(R.string.sleeptimer2));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    long mins = 0;
                    try {
                        // Blank or non-numeric text makes parseLong throw, which leaves mins at 0,
                        // so no toast appears and no timer starts.
                        mins = Long.parseLong(input.getText().toString());
                        // The accepted range is 1 to 600 minutes. A value outside it gets a toast,
                        // and the check below then starts no timer.
                        if ((mins < 1 || mins > 600)) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enterbetween), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }

                    if (mins > 0 && mins <= 600) {
                        if (serviceBound) {
                            // Minutes are converted to milliseconds for the service. For example,
                            // 30 gives 30 * 60 * 1000 = 1800000.
                            service.startSleepTimer(mins * 60 * 1000);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.musicwillstopafter) + " " + Long.toString(mins) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                        }
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the views, the keep-screen-on flag, the transport buttons, the overflow and
     * long-press menus, and the polling timer. The service is bound in onStart, not here, so until
     * onServiceConnected runs every serviceBound check fails and the list stays empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_songs);
        try {
            // "one://one" stands for a song from the media library rather than an opened file
            currentUri = Uri.parse("one://one");
        } catch (Exception e) {
        }
        rootLayout = (LinearLayout) findViewById(R.id.root);
        songList = (ListView) findViewById(R.id.list);
        try {
            preferences = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            preferencesEditor = preferences.edit();
            // keepscreenon defaults to false when it was never saved. When it is true, the window
            // flag keeps the display awake while this screen is visible.
            keepScreenOn = preferences.getBoolean("keepscreenon", false);
        } catch (Exception e) {
        }
        try {
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
        }
        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound)
                        service.playPrevious();
                } catch (Exception e) {
                }
            }
        });
        // The icon and flag change before the service call, so the button responds at once, and
        // the timer later corrects both from isPlaying if they disagree. Resuming calls playSong
        // with the current id.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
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
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound)
                        service.playNext();
                } catch (Exception e) {
                }
            }
        });

        // The overflow menu leads to the sleep timer, the equalizer, settings or the about screen.
        dotsButton = (ImageView) findViewById(R.id.dots);
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    PopupMenu popupMenu = new PopupMenu(AlbumSongs.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu16, popupMenu.getMenu());
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.sleeptimer) {
                                    showSleepTimer();
                                } else if (item.getItemId() == R.id.equalizer) {
                                    try {
                                        // An EqToUse value of 2 opens the system audio-effect
                                        // control panel. resolveActivity is checked first, so a
                                        // device without such a panel gets a toast instead of a
                                        // failed start. Any other value opens the app's own
                                        // Equalizer screen.
                                        if (service.getEqToUse() == 2) {
                                            activityIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                            try {
                                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception e) {
                                            }
                                            if (activityIntent.resolveActivity(getPackageManager())
                                                    != null) {
                                                startActivity(activityIntent);
                                            } else {
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.eqnotfound), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            activityIntent = new Intent(getApplicationContext(), Equalizer.class);
                                            try {
                                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception e) {
                                            }
                                            startActivity(activityIntent);
                                        }
                                    } catch (Exception e) {
                                    }
                                } else if (item.getItemId() == R.id.settings) {
                                    try {
                                        activityIntent = new Intent(getApplicationContext(), Settings.class);
                                        try {
                                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception e) {
                                        }
                                        startActivity(activityIntent);
                                    } catch (Exception e) {
                                    }
                                } else if (item.getItemId() == R.id.about) {
                                    try {
                                        activityIntent = new Intent(getApplicationContext(), About.class);
                                        try {
                                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception e) {
                                        }
                                        startActivity(activityIntent);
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
        headerText = (TextView) findViewById(R.id.headertxt);
        albumArtView = (ImageView) findViewById(R.id.albumart);
        smallArtView = (ImageView) findViewById(R.id.img1);
        songNameText = (TextView) findViewById(R.id.songname);
        artistNameText = (TextView) findViewById(R.id.artistname);
        thisAlbumText = (TextView) findViewById(R.id.this_album_txt);
        thisArtistText = (TextView) findViewById(R.id.this_artist_txt);
        tracksText = (TextView) findViewById(R.id.tracks_txt);

        // Long-press opens the per-song popup. The song id comes from the row's AlbumSongEntry tag
        // and is held in a final local so the menu listener can use it after this method returns.
        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, final View view, int i, long l) {
                try {
                    PopupMenu popupMenu = new PopupMenu(AlbumSongs.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu1, popupMenu.getMenu());
                    popupMenu.show();
                    final long songid = ((AlbumSongEntry) view.getTag()).itemId;
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {

                                if (item.getItemId() == R.id.play) {
                                    // Play uses the "Albums" source tag, so a later row click in
                                    // albumsongclicked finds the queue already set and keeps it.
                                    playSongs(songid, "Albums");
                                } else if (item.getItemId() == R.id.playnext) {
                                    playNext(songid);
                                } else if (item.getItemId() == R.id.addtofav) {
                                    // The favourites toast below is shown whether or not this
                                    // service call ran.
                                    if (serviceBound) {
                                        service.addFavourite(songid);
                                    }
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.addedtofav), Toast.LENGTH_SHORT).show();
                                } else if (item.getItemId() == R.id.addtoplaylist) {
                                    // Passing the long-pressed row view anchors the playlist popup
                                    // at that row.
                                    showSongMenu(songid, view);
                                } else if (item.getItemId() == R.id.setring) {
                                    setAsRingtone(songid);
                                } else if (item.getItemId() == R.id.share) {
                                    shareSong(songid);
                                } else if (item.getItemId() == R.id.details) {
                                    showSongDetails(songid);
                                } else if (item.getItemId() == R.id.delete) {
                                    deleteSong(songid);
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

        // The polling task starts in onCreate, before any binding, and keeps running while the
        // screen is stopped. It does work only when serviceBound is true.
        timer = new Timer();
        handler = new Handler();
        updateTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if (serviceBound) {
                            try {
                                // The icon is swapped only when the service state differs from the
                                // cached flag, so ten polls a second do not reset the image each
                                // time.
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
                                // A track change is detected by either a new song id or a new URI
                                // string. On a change, the title, artist, shuffle flag and artwork
                                // are refreshed once.
                                if (lastSongId != service.getCurrentSongId() || !currentUri.toString().equals(service.getCurrentUri().toString())) {
                                    lastSongId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();
                                    shuffleOn = service.isShuffle();
                                    songNameText.setText(service.getTitle());
                                    artistNameText.setText(service.getArtist());
                                    // Artwork has three sources. Any URI other than the library
                                    // marker is handled here: a content URI uses the service's
                                    // album id, a file URI reads the picture embedded in the file,
                                    // and any other scheme shows the placeholder. A library song,
                                    // in the else branch, uses the service's current album id.
                                    if (!currentUri.toString().equals("one://one")) {
                                        if (currentUri.getScheme().equals("content")) {
                                            final Uri artUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // inSampleSize 2 decodes at half width and half
                                            // height, a quarter of the pixels, for the small
                                            // now-playing art.
                                            options.inSampleSize = 2;
                                            Uri uri = ContentUris.withAppendedId(artUri, service.getAlbumId());
                                            InputStream is = null;
                                            try {
                                                is = res.openInputStream(uri);
                                                albumBitmap = BitmapFactory.decodeStream(is, null, options);
                                                is.close();
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumBitmap);
                                            }
                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            // A file URI has no MediaStore album id, so the cover
                                            // comes from the file's own tag through
                                            // MediaMetadataRetriever.
                                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                            try {
                                                mmr.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {
                                            }
                                            // getEmbeddedPicture returns null when the file has no
                                            // picture. data.length then throws inside the try,
                                            // which sets albumBitmap to null and shows the
                                            // placeholder.
                                            byte[] data = mmr.getEmbeddedPicture();
                                            try {
                                                mmr.release();
                                                albumBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumBitmap);
                                            }
                                        } else {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else {
                                        final Uri artUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        // Library songs use getCurrentAlbumId, a different service
                                        // getter from the getAlbumId used for content URIs above.
                                        Uri uri = ContentUris.withAppendedId(artUri, service.getCurrentAlbumId());
                                        InputStream is = null;
                                        try {
                                            is = res.openInputStream(uri);
                                            albumBitmap = BitmapFactory.decodeStream(is, null, options);
                                            is.close();
                                        } catch (Exception e) {
                                            albumBitmap = null;
                                        }
                                        if (albumBitmap == null) {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        } else {
                                            albumArtView.setImageBitmap(albumBitmap);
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
        // The task first runs immediately, then with a fixed delay of 100 ms between runs, and
        // each run only posts to the main thread.
        timer.schedule(updateTask, 0, 100);
    }

    /**
     * The timer is cancelled only here, not in onStop, so polling continues in the background but
     * is inert once onStop clears serviceBound. A cancelled Timer cannot be rescheduled, which is
     * fine because each new activity instance creates its own in onCreate.
     */
    @Override
    public void onDestroy() {
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // overridePendingTransition(0, 0) suppresses the exit animation when this screen is left.
        super.onPause();
        try {
            overridePendingTransition(0, 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * startService before bindService keeps the service running after this screen unbinds in
     * onStop. The serviceBound check avoids binding twice while a connection is live.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            startService(serviceIntent);
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The flag is cleared here because onServiceDisconnected is called only when the connection is
     * lost, not after a normal unbind.
     */
    @Override
    public void onStop() {
        try {
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception e) {
        }
        super.onStop();
    }
}
