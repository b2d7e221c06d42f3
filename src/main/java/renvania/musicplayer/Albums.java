/*
 * Shows a grid of albums limited to one artist or one genre, built from the song list that a bound
 * MainService supplies, with a small playback bar below it. onStart starts and binds the service.
 * When the connection arrives, the callback reads "genreid" or "artistname" from the launching
 * intent and calls loadAlbums. loadAlbums groups songs into albums, sorts and filters them, and
 * gives the result to an AlbumAdapter. A Timer fires every 100 ms and posts to a Handler, which
 * copies the service's play state, title, artist and album art into the bar. The previous,
 * play/pause and next buttons and the sleep timer act on the service only while serviceBound is
 * true.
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
import android.media.MediaMetadataRetriever;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import power.amp.musicplayer.audioplayer.R;

public class Albums extends AppCompatActivity {

    /**
     * Set true in the connection callback after albums are loaded. Set false on disconnect and in
     * onStop. The poll task and most buttons check it before calling into service.
     */
    boolean serviceBound = false;
    MainService service;
    Intent serviceIntent;
    ArrayList<Song> songs;
    ArrayList<Album> albums;
    ArrayList<Album> artistAlbums;
    GridView albumGrid;
    AlbumAdapter albumAdapter;
    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView dotsButton;
    ImageView albumArt;
    TextView headerText;
    TextView songName;
    TextView artistName;
    Bitmap albumBitmap;
    Intent launchIntent;
    Uri currentUri;
    Timer pollTimer;
    Handler pollHandler;
    TimerTask pollTask;
    LinearLayout rootLayout;
    SharedPreferences preferences;
    SharedPreferences.Editor settingsEditor;
    /**
     * Local copy of the play state. The play/pause button flips it at once so the icon changes
     * without waiting, and the poll task resyncs it whenever the service disagrees.
     */
    boolean isPlaying=false;
    boolean playingUri=false;
    /**
     * Starts at -1, so the first poll that sees a different song id redraws the bar.
     */
    long lastTrackId=-1;
    /**
     * Compared with String.equals against each album's artist, so the match is exact and
     * case-sensitive. A null extra matches no album.
     */
    String artistFilter="";
    ArrayList<Genre> genres;
    ArrayList<Album> genreAlbums;
    Genre genre;
    /**
     * -1 means artist mode. Any other value selects genre mode.
     */
    long genreId=-1;
    /**
     * Grid scroll state saved before a reload and restored after setAdapter, which would otherwise
     * reset the position.
     */
    Parcelable gridState=null;
    boolean keepScreenOn=false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // If the binder is not a MainService.LocalBinder, the cast fails silently and
                // service keeps its previous value.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                Albums.this.service = binder.getService();
            } catch (Exception e) {

            }
            try {
                // A present "genreid" takes priority, and "artistname" is then never read.
                genreId = getIntent().getLongExtra("genreid", -1);
                if (genreId == -1) {
                    artistFilter = getIntent().getStringExtra("artistname");
                }
            } catch (Exception e) {

            }
            // Runs on every connection, so rebinding after onStop and onStart rebuilds the album
            // list from fresh service data.
            loadAlbums();
            // Set only after loading, so the poll task and buttons stay idle until the list is
            // built.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Linear scan of the current genre's song ids. Each Long is unboxed, so values are compared
     * rather than references. If genre is null, the exception is caught and the method returns
     * false.
     */
    public boolean hasSongInGenre(long songId) {
        try {
            ArrayList<Long> genreSongIds = genre.getSongIds();
            for (int i = 0; i < genreSongIds.size(); i++) {
                if (songId == genreSongIds.get(i)) {
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Matches on name alone. In genre mode, an album whose name is already in genreAlbums is
     * skipped even when its artist differs, and an album is not added again for each of its
     * matching songs.
     */
    public boolean hasAlbumNamed(String name) {
        try {
            for (int i = 0; i < genreAlbums.size(); i++) {
                if (genreAlbums.get(i).getName().equals(name)) {
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    public void albumclicked(View view) {
        try {
            // The clicked view's tag must be an AlbumViewHolder. Any other tag, or none, ends in the
            // catch and nothing opens.
            long id=((AlbumViewHolder)view.getTag()).albumId;

            // AlbumSongs receives the tapped album's id under the "albumid" extra.
            launchIntent = new Intent(getApplicationContext(), AlbumSongs.class);
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {

            }
            launchIntent.putExtra("albumid", id);
            startActivity(launchIntent);
        } catch (Exception e) {

        }
    }

    public void backClicked(View view) {
        try {
            finish();
        } catch (Exception e) {

        }
    }

    /**
     * Opens the full player screen when the bottom bar is tapped.
     */
    public void bottomClicked(View view) {
        try {
            launchIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {

            }
            startActivity(launchIntent);
        } catch (Exception e) {

        }
    }

    /**
     * Rebuilds the visible album list from the service. It saves the grid scroll state and sorts
     * songs by upper-cased title. It then groups songs into albums keyed by album name plus
     * artist, sorts the albums, filters them by genre or artist, sets the adapter and header, and
     * restores the scroll state.
     */
    public void loadAlbums() {
        try {
            gridState=albumGrid.onSaveInstanceState();
        } catch (Exception e) {

        }
        try {
            // If service is null or getSongs fails, songs keeps its previous value, and grouping
            // then works on that.
            songs = service.getSongs();
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {

        }
        try {
            // Songs sharing an album name but not an artist become separate albums. Example:
            // sorted titles alpha (album X, artist B), Beta (X, A) and Gamma (X, A) give album X/B
            // holding alpha and album X/A holding Beta and Gamma.
            albums = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                boolean inlist = false;
                for (int j = 0; j < albums.size(); j++) {
                    if (songs.get(i).getAlbum().equals(albums.get(j).getName()) && songs.get(i).getArtist().equals(albums.get(j).getArtist())) {
                        albums.get(j).addSong(songs.get(i));
                        inlist = true;
                        break;
                    }
                }
                if (!inlist) {
                    // The album id comes from the first song met in title order. That song also
                    // becomes the album's song 0.
                    albums.add(new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist()));
                    albums.get(albums.size() - 1).addSong(songs.get(i));
                }
            }
            Collections.sort(albums, new Comparator<Album>() {
                @Override
                public int compare(Album a, Album b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });
            // Defaults to "", so if reading the setting fails, the name order stays.
            String sortAlbums = "";
            try {
                sortAlbums = service.getSortAlbums();
            } catch (Exception e) {

            }
            if (sortAlbums.equals("date")) {
                Collections.sort(albums, new Comparator<Album>() {
                    @Override
                    public int compare(Album a, Album b) {
                        // Newest first, by the date added of each album's song 0, which is its
                        // alphabetically first title. Example: a added at 100 and b at 200 gives
                        // 100, so b sorts before a.
                        return (int) (b.getSong(0).getDateAdded() - a.getSong(0).getDateAdded());
                    }
                });
            }
        } catch (Exception e) {

        }
        // Genre mode. If no genre has the id, genre keeps its earlier value. On a first load that
        // value is null, every hasSongInGenre call returns false, and the grid is empty.
        if (genreId != -1) {
            genres = service.getGenres();
            for (int index = 0; index < genres.size(); index++) {
                if (genreId == genres.get(index).getId()) {
                    genre = genres.get(index);
                    break;
                }
            }
            // A fresh list each load. Albums are added in the order of the sorted albums list,
            // once per album name.
            genreAlbums = new ArrayList<>();
            for (int i = 0; i < albums.size(); i++) {
                for (int j = 0; j < albums.get(i).getSongCount(); j++) {
                    if (hasSongInGenre(albums.get(i).getSong(j).getId())) {
                        if (!hasAlbumNamed(albums.get(i).getName())) {
                            genreAlbums.add(albums.get(i));
                        }
                    }
                }
            }
        } else {
            try {
                // Artist mode: only albums whose artist exactly equals artistFilter are shown.
                artistAlbums = new ArrayList<>();
                for (int i = 0; i < albums.size(); i++) {
                    if (albums.get(i).getArtist().equals(artistFilter)) {
                        artistAlbums.add(albums.get(i));
                    }
                }
            } catch (Exception e) {

            }
        }
        try {
            if (genreId == -1) {
                // The adapter receives the filtered list that matches the current mode.
                albumAdapter = new AlbumAdapter(this, artistAlbums);
            } else {
                albumAdapter = new AlbumAdapter(this, genreAlbums);
            }
            albumGrid.setAdapter(albumAdapter);
        } catch (Exception e) {

        }
        try {
            if (genreId == -1) {
                String albumCount = Integer.toString(artistAlbums.size());
                // R.string.album is used only when the count is exactly 1, and R.string.albums
                // otherwise, including for 0.
                if (artistAlbums.size() == 1) {
                    albumCount = albumCount + " " + getResources().getString(R.string.album);
                } else {
                    albumCount = albumCount + " " + getResources().getString(R.string.albums);
                }
                headerText.setText(artistFilter + " : " + albumCount);
            } else {
                String albumCount = Integer.toString(genreAlbums.size());
                if (genreAlbums.size() == 1) {
                    albumCount = albumCount + " " + getResources().getString(R.string.album);
                } else {
                    albumCount = albumCount + " " + getResources().getString(R.string.albums);
                }
                // Throws if genre is null, and the catch then leaves the header text unchanged.
                headerText.setText(genre.getName() + " : " + albumCount);
            }
        } catch (Exception e) {

        }
        try {
            // Restoring after setAdapter puts the grid back at the scroll position it had before
            // the reload.
            albumGrid.onRestoreInstanceState(gridState);
        } catch (Exception e) {

        }
    }

    /**
     * Does nothing while unbound. A nonzero sleep timer from the service leads to a cancel prompt;
     * otherwise the minutes input is shown.
     */
    public void confirmSleepTimer() {
        try {
            if (serviceBound) {
                if (service.getSleepTimer() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.timeralreadyset));
                    // Integer division by 60000 rounds down to whole minutes. Example: 150000 ms
                    // shows as 2.
                    builder.setMessage(getResources().getString(R.string.timerisrunningfor) + " " + Long.toString(service.getSleepTimer() / 60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.doyouwanttocanceltimer));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            service.cancelSleepTimer();
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                } else {
                    showSleepTimerInput();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Asks for whole minutes in a numeric field and starts the service's sleep timer in
     * milliseconds.
     */
    public void showSleepTimerInput() {
        try {
            final EditText timerEnteredText = new EditText(this);
            timerEnteredText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            try {
                timerEnteredText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } catch (Exception e) {

            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sleeptimer2));
            builder.setView(timerEnteredText);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // minutes stays 0 when parsing fails (empty text, non-digits, too long for a
                    // long). Nothing is started and no toast is shown.
                    long minutes = 0;
                    try {
                        minutes = Long.parseLong(timerEnteredText.getText().toString());
                        // A parsed value outside 1 to 600, such as 0 or 601, shows the range
                        // toast, and the check below then skips starting the timer.
                        if (minutes < 1 || minutes > 600) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enterbetween), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {

                    }
                    // Repeats the bounds so only a valid value reaches the service. Example: 45
                    // minutes becomes 45 * 60000 = 2,700,000 ms.
                    if (minutes > 0 && minutes <= 600) {
                        if (serviceBound) {
                            service.startSleepTimer(minutes * 60000);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.musicwillstopafter) + " " + Long.toString(minutes) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                        }
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albums);
        try {
            currentUri=Uri.parse("one://one");
        } catch (Exception e) {

        }
        rootLayout = (LinearLayout) findViewById(R.id.root);
        albumGrid = (GridView) findViewById(R.id.grid);
        try {
            // Settings come from the app-private "mysettings" file. The screen stays on only when
            // "keepscreenon" is true, and the default is false.
            preferences = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            settingsEditor = preferences.edit();
            keepScreenOn=preferences.getBoolean("keepscreenon",false);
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
            public void onClick(View view) {
                try {
                    if (serviceBound) {
                        service.playPrevious();
                    }
                } catch (Exception e) {

                }
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound) {
                        // Pausing calls pausePlayback. Resuming calls playSong with the service's
                        // current song id.
                        if (isPlaying) {
                            isPlaying = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            service.pausePlayback();
                        } else {
                            isPlaying = true;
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
            public void onClick(View view) {
                try {
                    if (serviceBound) {
                        service.playNext();
                    }
                } catch (Exception e) {

                }
            }
        });
        dotsButton = (ImageView) findViewById(R.id.dots);
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The listener is attached after show(), which is still before any item can be
                    // tapped.
                    PopupMenu popup = new PopupMenu(Albums.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu16, popup.getMenu());
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.sleeptimer) {
                                    confirmSleepTimer();
                                } else if (item.getItemId() == R.id.equalizer) {
                                    try {
                                        // When getEqToUse() returns 2, the system audio effect
                                        // panel is opened if some activity handles it, and a toast
                                        // appears if none does. Any other value opens the app's
                                        // own Equalizer screen.
                                        if (service.getEqToUse() == 2) {
                                            launchIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                            try {
                                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception e) {

                                            }
                                            if (launchIntent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(launchIntent);
                                            } else {
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.eqnotfound), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            launchIntent = new Intent(getApplicationContext(), Equalizer.class);
                                            try {
                                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception e) {

                                            }
                                            startActivity(launchIntent);
                                        }
                                    } catch (Exception e) {

                                    }
                                } else if (item.getItemId() == R.id.settings) {
                                    try {
                                        launchIntent = new Intent(getApplicationContext(), Settings.class);
                                        try {
                                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception e) {

                                        }
                                        startActivity(launchIntent);
                                    } catch (Exception e) {

                                    }
                                } else if (item.getItemId() == R.id.about) {
                                    try {
                                        launchIntent = new Intent(getApplicationContext(), About.class);
                                        try {
                                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception e) {

                                        }
                                        startActivity(launchIntent);
                                    } catch (Exception e) {

                                    }
                                }
                            } catch (Exception e) {

                            }
                            // Reports the click as not handled, even after one of the branches
                            // above has acted on it.
                            return false;
                        }
                    });
                } catch (Exception e) {

                }
            }
        });
        headerText = (TextView) findViewById(R.id.headertxt);
        albumArt = (ImageView) findViewById(R.id.albumart);
        songName = (TextView) findViewById(R.id.songname);
        artistName = (TextView) findViewById(R.id.artistname);
        // The Timer runs on its own thread. The Handler is created here on the main thread, and
        // the task posts to it so that all view updates run there.
        pollTimer = new Timer();
        pollHandler = new Handler();
        pollTask = new TimerTask() {
            @Override
            public void run() {
                pollHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (serviceBound) {
                            try {
                                // The icon is only touched when the service's state differs from
                                // the local copy.
                                if (isPlaying != service.isPlaying()) {
                                    isPlaying = service.isPlaying();
                                    if (isPlaying) {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            } catch (Exception e) {

                            }
                            try {
                                // The bar and art are refreshed only when the song id or the URI
                                // string changes, so art is not decoded on every 100 ms tick.
                                if (lastTrackId != service.getCurrentSongId() || !currentUri.toString().equals(service.getCurrentUri().toString())) {
                                    lastTrackId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();
                                    playingUri = service.isPlayingUri();
                                    songName.setText(service.getTitle());
                                    artistName.setText(service.getArtist());
                                    if (!currentUri.toString().equals("one://one")) {
                                        if (currentUri.getScheme().equals("content")) {
                                            Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 2 decodes at half width and half
                                            // height. Example: 500x500 art becomes 250x250, a
                                            // quarter of the memory.
                                            options.inSampleSize = 2;
                                            Uri uri = ContentUris.withAppendedId(albumArtUri, service.getAlbumId());
                                            try {
                                                // If the album has no art, opening or decoding
                                                // fails, the bitmap is set to null, and the
                                                // placeholder is shown.
                                                InputStream in = res.openInputStream(uri);
                                                albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArt.setImageBitmap(albumBitmap);
                                            }
                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            MediaMetadataRetriever mediaMetadata = new MediaMetadataRetriever();
                                            try {
                                                // A failed setDataSource is swallowed, and
                                                // getEmbeddedPicture then yields no data.
                                                mediaMetadata.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {

                                            }
                                            byte[] data = mediaMetadata.getEmbeddedPicture();
                                            try {
                                                mediaMetadata.release();
                                                // When there is no embedded picture, data is null
                                                // and data.length throws inside this try, so the
                                                // placeholder is shown.
                                                albumBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArt.setImageBitmap(albumBitmap);
                                            }
                                        } else {
                                            // Schemes other than content and file always show the
                                            // placeholder art.
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else {
                                        Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        // Uses getCurrentAlbumId rather than getAlbumId, unlike
                                        // the content branch above.
                                        Uri uri = ContentUris.withAppendedId(albumArtUri, service.getCurrentAlbumId());
                                        try {
                                            InputStream in = res.openInputStream(uri);
                                            albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception e) {
                                            albumBitmap = null;
                                        }
                                        if (albumBitmap == null) {
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        } else {
                                            albumArt.setImageBitmap(albumBitmap);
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
        // No initial delay, then every 100 ms until onDestroy cancels the timer. While the
        // activity is unbound, the posted runnable does nothing.
        pollTimer.schedule(pollTask, 0, 100);
    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling stops the Timer thread, which would otherwise keep posting to the Handler
            // after the activity is gone.
            pollTimer.cancel();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Removes the exit animation, matching the NO_ANIMATION flag used on the intents this
            // screen starts.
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

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // Starting the service as well as binding keeps it running after this screen unbinds
            // in onStop.
            startService(serviceIntent);
            // Binding only when not already bound avoids a second connection. The connection
            // callback then reloads the albums.
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onStop() {
        try {
            // Unbinding when not bound throws, and the catch ignores it. The flag is cleared so
            // the poll task and buttons stop calling into service.
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception e) {

        }
        super.onStop();
    }
}
