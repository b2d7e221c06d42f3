/*
 * Shows the songs of one folder in a list and drives playback through a bound MainService. onStart
 * starts and binds the service. Once it connects, the connection callback reads the folder path
 * from the launching intent and calls loadSongs. loadSongs takes the service's songs, keeps those
 * whose parent directory equals the folder path, sorts them by the folder sort mode stored in the
 * service, and builds songIds in list order. Row taps and the long-press menu pass that id array
 * to the service as its track list, tagged with the source name folderPath plus " (Folder)". A 100
 * ms timer posts to the main thread and copies the service's play state, title, artist and album
 * art into the bottom bar.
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

import power.amp.musicplayer.audioplayer.R;

/**
 * Activity for a single folder's songs. Its fields are filled in onCreate and by the service
 * connection, and read by click handlers and by timer runnables, which the handler runs on the
 * main thread.
 */
public class FolderSongs extends AppCompatActivity{

    //service
    MainService service;
    /**
     * Built again on every onStart and used both to start the service and to bind to it. Because
     * the service is also started, it keeps running after onStop unbinds.
     */
    Intent serviceIntent;
    /**
     * Receives the binder after bindService in onStart. Order matters here: the service reference
     * is stored first, then the folder path, then loadSongs runs, and only then is serviceBound
     * set to true.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                // The binder must be MainService.LocalBinder. If the cast fails, service keeps its
                // previous value and the steps below still run.
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
            }catch (Exception e){}
            try {
                // The path has to equal File.getParent() of each song's path exactly. For example,
                // a song at /sdcard/Music/a.mp3 has parent /sdcard/Music, so a path given with a
                // trailing slash would match no song.
                folderPath = getIntent().getStringExtra("folderpath");
            }catch (Exception e){}
            // This runs on every connection, including the rebind after onStop and onStart, so
            // returning to this screen rebuilds the list with the current songs and sort mode.
            loadSongs();
            serviceBound = true;
        }

        // Android calls this only when the connection is lost unexpectedly, not on unbindService.
        // onStop clears serviceBound itself in the normal case.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * isPlaying is synced from service.isPlaying() by the timer and flipped at once by the
     * play/pause button. playingUri copies service.isPlayingUri(), but only when the timer sees a
     * new song id or URI.
     */
    boolean serviceBound=false, isPlaying=false, playingUri=false;

    //shared preferences
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    //ui elements
    ListView songList;
    LinearLayout rootLayout;
    /**
     * Bottom-bar controls. The three playback buttons get listeners in onCreate, and the art view
     * is redrawn by the timer.
     */
    ImageView prevButton, playPauseButton, nextButton, dotsButton, albumArtView;
    TextView headerText, songNameText, artistNameText;

    //songs list
    ArrayList<Song> allSongs, folderSongs;
    /**
     * Set from the launching intent's "folderpath" extra. It is used for filtering, for the header
     * text and for building the source name given to the service.
     */
    String folderPath;
    /**
     * Ids of folderSongs in displayed order, rebuilt after each sort, so index i is row i. The
     * service receives the folder's tracks in the same order the list shows them.
     */
    long[] songIds;

    //song thumb adapter
    SongThumbAdapter songAdapter;

    //song details
    Bitmap albumBitmap;
    /**
     * The timer ticks on a background thread, and handler, created in onCreate on the main thread,
     * runs each tick's UI work there.
     */
    Timer timer;
    Handler handler;
    TimerTask timerTask;
    /**
     * -1 and the initial currentUri differ from most service values, so the first tick normally
     * fills in the title, artist and art.
     */
    long currentSongId=-1;
    Uri currentUri;

    //identifiers
    Parcelable listState = null;
    /**
     * Reused for every activity launch from this screen.
     */
    Intent activityIntent;
    /**
     * Read once in onCreate from the "keepscreenon" preference.
     */
    boolean keepScreenOn;

    //songclicked
    public void flsongclicked(View v){
        // Called with a list row whose tag must be a SongViewHolder; its itemId is the song to
        // play. Nothing happens until the service is bound.
        try{
            if(serviceBound){
                //set the tracklist only when another source is playing
                try {
                    // The source string format, for example "/sdcard/Music (Folder)", is built the
                    // same way in playSong and loadSongs, and all three must match for the
                    // comparison to hold. Tapping another song of the folder that is already the
                    // source keeps the current track list.
                    if (!service.getCurrentSource().equals(folderPath+" (Folder)")){
                        service.setTrackIds(songIds);
                        service.setCurrentSource(folderPath+" (Folder)");}
                }catch (Exception e){}
                //play only when the song is different, not playing or a uri is playing
                try {
                    // Playback is left alone only when the tapped song is already current, is
                    // playing, and did not start from a URI. playingUri is set from
                    // service.isPlayingUri(), so a song that began from a URI is restarted by the
                    // service. Either way the player screen opens.
                    if (service.getCurrentSongId() == ((SongViewHolder)v.getTag()).itemId && isPlaying && !playingUri){}else {
                        service.playSong(((SongViewHolder)v.getTag()).itemId);
                    }
                }catch (Exception e){}
                // Reached whenever the service is bound, including when playback was left
                // untouched because the song was already playing.
                openPlayer();
            }
        }catch (Exception e){}
    }

    /**
     * Used by the long-press "play" item. Unlike flsongclicked, it always replaces the track ids
     * and the source, even when this folder is already the source.
     */
    public void playSong(long songId){
        try {
            if (serviceBound) {
                service.setTrackIds(songIds);
                service.setCurrentSource(folderPath + " (Folder)");
                if (service.getCurrentSongId() == songId && isPlaying && !playingUri){}else {
                    service.playSong(songId);
                }
                openPlayer();
            }
        }catch (Exception e){}
    }

    /**
     * Stores the id as a favourite through the service. The toast appears only when bound, because
     * both calls sit inside the check.
     */
    public void addToFavorites(long songId){
        try {
            if (serviceBound) {
                service.addFavourite(songId);
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.addedtofav), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){}
    }

    /**
     * Asks the service to play this id after the current one through setQueuedSongId.
     */
    public void playNext(long songId){
        try{
            if (serviceBound){
                service.setQueuedSongId(songId);
            }
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.willbeplayednext), Toast.LENGTH_SHORT).show();
        }catch (Exception e){}
    }

    public void shareSong(long songId){
        try {
            Uri contentUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent,
                    getResources().getString(R.string.sharesong)));
        }catch (Exception e){}
    }

    /**
     * Sets the system default ringtone to the song's MediaStore URI. Changing system settings
     * needs write-settings permission, so a failure is handled in the catch block.
     */
    public void setAsRingtone(long songId){
        try {
            RingtoneManager.setActualDefaultRingtoneUri(FolderSongs.this,
                    RingtoneManager.TYPE_RINGTONE,
                    ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.ringtoneset), Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            try {
                // From API 23 the write-settings permission is granted per app in system settings.
                // If it is missing, the user is told and sent to that settings page for this
                // package. Below API 23, or when it is already granted, the failure is dropped.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!android.provider.Settings.System.canWrite(this)) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.writesettingspermissionrequired), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:power.amp.musicplayer.audioplayer"));
                        startActivity(intent);
                    }}
            }catch (Exception e1){}
        }
    }

    /**
     * Looks the song up in allSongs, not folderSongs, with a linear scan by id. It returns with no
     * dialog if the id is absent, for example after the song was deleted and the list reloaded.
     */
    public void showDetails(final long songId){
        try{
            boolean songFound=false;
            Song song=null;
            for (int i=0; i<allSongs.size(); i++){
                if (allSongs.get(i).getId()==songId){
                    song=allSongs.get(i);
                    songFound=true;
                    break;
                }
            }
            if (!songFound){
                return;
            }
            //inflate the layout
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            LinearLayout detailsLayout = (LinearLayout)layoutInflater.inflate(R.layout.detailslayout, null);
            TextView titleText = (TextView)detailsLayout.findViewById(R.id.name);
            TextView albumText = (TextView)detailsLayout.findViewById(R.id.album);
            TextView artistText = (TextView)detailsLayout.findViewById(R.id.artist);
            TextView durationText = (TextView)detailsLayout.findViewById(R.id.dur);
            TextView samplerateText = (TextView)detailsLayout.findViewById(R.id.samplerate);
            TextView channelsText = (TextView)detailsLayout.findViewById(R.id.chnls);
            TextView bitrateText = (TextView)detailsLayout.findViewById(R.id.bitrate);
            TextView fileText = (TextView)detailsLayout.findViewById(R.id.file);
            TextView dirText = (TextView)detailsLayout.findViewById(R.id.dir);
            TextView sizeText = (TextView)detailsLayout.findViewById(R.id.size);
            long minutes, seconds;
            // Converts milliseconds to m:ss. For example, 185000 ms is 185 s, so 3 minutes and 5
            // seconds, shown as "3:05" because seconds under 10 get a leading zero.
            seconds = (song.getDuration()/1000);
            minutes = seconds / 60;
            seconds = seconds % 60;
            String secondsString;
            if (seconds<10){
                secondsString="0"+Long.toString(seconds);
            }else {
                secondsString=Long.toString(seconds);
            }
            String newDurLabel = Long.toString(minutes) + ":" + secondsString;
            titleText.setText(song.getTitle());
            albumText.setText(song.getAlbum());
            artistText.setText(song.getArtist());
            durationText.setText(newDurLabel);
            //file info
            File fileInfo = new File(song.getPath());
            // File.length() gives 0 for a missing file, which shows as "0.0 MB" and gives a
            // bitrate of 0.
            long fileBytes = fileInfo.length();
            //size in tenths of a megabyte
            int fileTenthsMb = (int)(fileBytes / 104857);
            String sizeString = Float.toString(fileTenthsMb/10.0f)+" MB";
            fileText.setText(fileInfo.getName());
            dirText.setText(fileInfo.getParent());
            sizeText.setText(sizeString);
            //get other info using media extractor
            MediaExtractor extractor = new MediaExtractor();
            MediaFormat format = null;
            try{
                extractor.setDataSource(song.getPath());
                // Only track 0's format is read. If setDataSource fails, format stays null, the
                // getInteger calls below throw and are caught, and sample rate and channels show
                // 0.
                format = extractor.getTrackFormat (0);
            }catch (Exception e){}
            // The extractor is released whether or not reading succeeded; only the MediaFormat is
            // used after this.
            extractor.release();
            //get sample rate
            int sampleRate = 0, bitRate = 0, channels = 0;
            try{
                sampleRate = format.getInteger (MediaFormat.KEY_SAMPLE_RATE);
            }catch (Exception e){}
            try{
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }catch (Exception e){}
            //get bitrate, duration is in milliseconds
            long scaledFileBits = fileBytes*8000;
            try{
                bitRate = (int)(scaledFileBits/(song.getDuration()*1024));
            }catch (Exception e){}
            //done, set what we've got
            samplerateText.setText(Integer.toString(sampleRate) +" Hz");
            bitrateText.setText(Integer.toString(bitRate) + " kbps");
            channelsText.setText(Integer.toString(channels));
            //show the dialog
            AlertDialog.Builder detailsDialog = new AlertDialog.Builder(this);
            detailsDialog.setTitle(getResources().getString(R.string.details));
            detailsDialog.setView(detailsLayout);
            detailsDialog.show();
        }catch (Exception e){}
    }

    /**
     * On OK, the song is deleted through the service and the list is reloaded so the row and the
     * header count update. If the service is unbound, the dialog just closes.
     */
    public void showDeleteDialog(final long songId){
        try {
            AlertDialog.Builder deleteAlert = new AlertDialog.Builder(this);
            deleteAlert.setTitle(getResources().getString(R.string.deletesong));
            deleteAlert.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (serviceBound) {
                                service.deleteSong(songId);
                                loadSongs();
                            }
                            dialog.cancel();
                        }
                    });
            deleteAlert.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            deleteAlert.show();
        }catch (Exception e){}
    }

    /**
     * whichPlaylist is an index into service.getPlaylists(), the same index showSongMenu used as
     * the menu item id. The playlist's own id is read from that entry.
     */
    public void addToPlaylist(long songId, int whichPlaylist){
        try {
            if (serviceBound) {
                service.addSongToPlaylist(songId, ((Playlist) service.getPlaylists().get(whichPlaylist)).getId());
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.addedtoplaylist), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){}
    }


    /**
     * Adds one item per service playlist to the inflated menu: group 1, item id equal to the list
     * index i, and order i+1, so they appear in list order.
     */
    public void showSongMenu(final long songId, View anchorView){
        try {
            PopupMenu playlistMenu = new PopupMenu(FolderSongs.this, anchorView);
            getMenuInflater().inflate(R.menu.popupmenu7, playlistMenu.getMenu());
            //add existing playlists
            try {
                if (serviceBound) {
                    for (int i=0; i<service.getPlaylists().size(); i++){
                        playlistMenu.getMenu().add(1, i, i+1,
                                getResources().getString(R.string.addto)+" "+((Playlist)service.getPlaylists().get(i)).getName());
                    }
                }
            }catch (Exception e){}
            playlistMenu.show();
            // The listener is set after show(); item clicks can only come later, from the user, so
            // they still reach it.
            playlistMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // The create item only opens the name dialog; it does not add this song to
                        // the new playlist.
                        if (item.getItemId() == R.id.makeplaylist) {
                            showCreatePlaylistDialog();
                        } else {
                            // Any other item id is read as a playlist index. For example, the
                            // third playlist added in the loop has id 2.
                            addToPlaylist(songId, item.getItemId());
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch (Exception e){}
    }


    //back clicked
    public void backClicked(View v){
        try {
            // Closes this screen; the service keeps running because it was started as well as
            // bound.
            finish();
        }catch (Exception e){}
    }

    //bottomclicked
    public void bottomClicked(View v){
        // Opens the player screen the same way openPlayer does, without a transition animation.
        try {
            activityIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            try{
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch (Exception e1){}
            startActivity(activityIntent);
        }catch (Exception e){}
    }




    /**
     * Rebuilds everything shown in the list from the service. The connection callback, the delete
     * dialog and setSortOrder call it. Each step has its own catch, so a failing step leaves its
     * fields as they were and the later steps still run.
     */
    public void loadSongs(){
        try {
            // Saves the scroll position before the adapter is replaced; the restore step near the
            // end puts it back, so a sort or delete keeps the user's place.
            listState = songList.onSaveInstanceState();
        }catch (Exception e){}
        //sort songs list
        try {
            // allSongs is kept in upper-cased title order. That is also the folder order when the
            // stored mode is "name", empty or unknown.
            allSongs = service.getSongs();
            Collections.sort(allSongs, new Comparator<Song>(){
                public int compare(Song a, Song b){
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        }catch (Exception e){}
        //create folder songs arraylist
        try {
            folderSongs = new ArrayList<>();
            // Compares the immediate parent directory, so songs in subfolders are left out. For
            // example, /a/b/c.mp3 has parent /a/b and is not listed for folder /a.
            for (int i=0;i<allSongs.size(); i++){
                File checkFolder = new File(allSongs.get(i).getPath());
                if (checkFolder.getParent().equals(folderPath)){
                    folderSongs.add(allSongs.get(i));
                }
            }
            //sort folder songs
            String whatToSort = "";
            try {
                whatToSort = service.getSortFolderSongs();
            }catch (Exception e){}

            if (whatToSort.equals("date")) {
                //date descending
                Collections.sort(folderSongs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        // b minus a puts the newest dateAdded first.
                        return (int) (b.getDateAdded() - a.getDateAdded());
                    }
                });
            } else if (whatToSort.equals("album")) {
                //album name
                Collections.sort(folderSongs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return (a.getAlbum().toUpperCase()
                                .compareTo(b.getAlbum().toUpperCase()));
                    }
                });
            } else if (whatToSort.equals("artist")) {
                //artist name
                Collections.sort(folderSongs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return (a.getArtist().toUpperCase()
                                .compareTo(b.getArtist().toUpperCase()));
                    }
                });
            }
        }catch (Exception e){}
        //songIds array
        try {
            // Built after sorting so songIds[i] is the id of row i and of adapter position i.
            songIds = new long[folderSongs.size()];
            for (int i=0; i<folderSongs.size(); i++){
                songIds[i] = folderSongs.get(i).getId();
            }
        }catch (Exception e){}
        //load view
        try {
            // A new adapter on each load replaces the old list contents completely.
            songAdapter = new SongThumbAdapter(FolderSongs.this, folderSongs);
            songList.setAdapter(songAdapter);
        }catch (Exception e){}
        //set number of songs
        try {
            String number = Integer.toString(folderSongs.size());
            String songText;
            // Chooses the singular string only for exactly one song. For example, folder
            // /sdcard/Music with 12 songs gives "Music (" + folder label + ") : 12 " + songs
            // label.
            if (folderSongs.size() == 1) {
                songText = number + " " + getResources().getString(R.string.song);
            } else {
                songText = number + " " + getResources().getString(R.string.songs);
            }
            File folder = new File(folderPath);
            headerText.setText(folder.getName() +" ("+getResources().getString(R.string.folder)
                    +") : " + songText);
        }catch (Exception e){}
        //restore state if found before
        try {
            // Puts back the scroll position saved at the start, now that the new adapter is set.
            songList.onRestoreInstanceState(listState);
        }catch (Exception e){}
        //set the tracklist again
        try{
            // If this folder is the current source, the service gets the reordered or reduced id
            // list, so a sort or deletion here also changes what plays next.
            if (service.getCurrentSource().equals(folderPath+" (Folder)")){
                service.setTrackIds(songIds);}
        }catch (Exception e){}


    }

    /**
     * Expects the layout's first four children to be RadioButtons in the order name, date, album,
     * artist, and checks the one matching the stored mode.
     */
    public void showSortDialog(){
        try {
            RadioGroup sortDialog = (RadioGroup) LayoutInflater.from(this)
                    .inflate(R.layout.sortflsongs, null);
            //create the dialog
            AlertDialog.Builder sortAlert = new AlertDialog.Builder(this);
            sortAlert.setTitle(getResources().getString(R.string.sortsongs));
            sortAlert.setView(sortDialog);
            final AlertDialog dlg = sortAlert.show();

            String currentSortMode = "";
            try {
                currentSortMode = service.getSortFolderSongs();
            }catch (Exception e){}

           //select the button if anything for sorting found before
            try {
                // The button is checked before the change listener is attached, so this
                // preselection does not call setSortOrder or close the dialog.
                if (currentSortMode.equals("name")) {
                    ((RadioButton) sortDialog.getChildAt(0)).setChecked(true);
                } else if (currentSortMode.equals("date")) {
                    ((RadioButton) sortDialog.getChildAt(1)).setChecked(true);
                } else if (currentSortMode.equals("album")) {
                    ((RadioButton) sortDialog.getChildAt(2)).setChecked(true);
                } else if (currentSortMode.equals("artist")) {
                    ((RadioButton) sortDialog.getChildAt(3)).setChecked(true);
                }

            }catch (Exception e){}


            sortDialog.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        // Any choice saves the mode and reloads the list, then closes the dialog.
                        // Picking the already checked button fires no change, so the dialog stays
                        // open.
                        if (checkedId == R.id.name) {
                            setSortOrder("name");

                        } else if (checkedId == R.id.date) {
                            setSortOrder("date");
                        } else if (checkedId == R.id.album) {
                            setSortOrder("album");
                        } else if (checkedId == R.id.artist) {
                            setSortOrder("artist");
                        }
                        dlg.cancel();
                    }catch (Exception e){}
                }
            });
        }catch (Exception e){}
    }

    /**
     * Stores the mode in the service, which loadSongs reads back, so the choice still holds on the
     * next load. Nothing changes while unbound.
     */
    public void setSortOrder(String sortMode){
        try {
            if (serviceBound) {
                service.setSortFolderSongs(sortMode);
                loadSongs();
            }
        }catch (Exception e){}
    }


    /**
     * Creates a playlist from the typed name. An empty name is skipped; other text is passed as
     * typed, without trimming.
     */
    public void showCreatePlaylistDialog(){
        try {
            AlertDialog.Builder playlistAlert = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(params);
            playlistAlert.setTitle(getResources().getString(R.string.createplaylist));
            playlistAlert.setView(input);
            playlistAlert.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String name = input.getText().toString();
                            if (serviceBound) {
                                if (!(name.equals(""))) {
                                    service.createPlaylist(name);
                                }
                            }
                            dialog.cancel();
                        }
                    });

            playlistAlert.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            playlistAlert.show();
        }catch (Exception e){}
    }

    /**
     * A nonzero getSleepTimer() means a timer is running; its value is treated as milliseconds.
     * For example, 1,500,000 shows as 25 minutes, and integer division truncates, so 1,530,000
     * also shows 25.
     */
    public void showSleepTimerDialog(){
        try {
            if (serviceBound) {
                //check if it's already running
                if (service.getSleepTimer()!=0) {
                    // A timer is already running. Choosing yes cancels it.
                    AlertDialog.Builder timerAlert = new AlertDialog.Builder(this);
                    timerAlert.setTitle(getResources().getString(R.string.timeralreadyset));
                    timerAlert.setMessage(getResources().getString(R.string.timerisrunningfor)+" "+Long.toString(service.getSleepTimer()/60000)+" "+
                            getResources().getString(R.string.minutes)+", "+getResources().getString(R.string.doyouwanttocanceltimer));
                    timerAlert.setPositiveButton(getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancels the running timer in the service; no new timer is
                                    // started here.
                                    service.cancelSleepTimer();
                                    dialog.cancel();
                                }
                            });

                    timerAlert.setNegativeButton(getResources().getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    timerAlert.show();
                }else {
                    // No timer is running, so the user is asked for a duration instead.
                    showSleepTimerInput();
                }
            }
        }catch (Exception e){}
    }

    /**
     * Asks for minutes through a numeric keyboard and starts the service's sleep timer.
     */
    public void showSleepTimerInput(){
        try {
            final EditText sleepInput = new EditText(this);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            sleepInput.setLayoutParams(params);
            try {
                sleepInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            }catch (Exception ex){}
            AlertDialog.Builder sleepTimerAlert = new AlertDialog.Builder(this);
            sleepTimerAlert.setTitle(getResources().getString(R.string.sleeptimer2));
            sleepTimerAlert.setView(sleepInput);
            sleepTimerAlert.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            long timerTime = 0;
                            try {
                                timerTime = Long.parseLong(sleepInput.getText().toString());
                                // Accepts 1 to 600 minutes. Out-of-range numbers get a toast.
                                // Empty or unparsable text throws, which is caught and leaves
                                // timerTime at 0 with no toast.
                                if (timerTime < 1 || timerTime > 600) {
                                    Toast.makeText(getApplicationContext(),
                                            getResources().getString(R.string.enterbetween), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                            }
                            // Converts minutes to milliseconds. For example, 45 gives 2,700,000.
                            if (timerTime > 0 && timerTime <= 600 && serviceBound) {
                                service.startSleepTimer(timerTime * 60000);
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.musicwillstopafter)+" "+Long.toString(timerTime)+" "+
                                                getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                            }
                            dialog.cancel();
                        }
                    });
            sleepTimerAlert.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            sleepTimerAlert.show();
        }catch (Exception e){}
    }

    /**
     * Opens PlayerActivity without a transition animation; onPause also turns off this screen's
     * exit animation.
     */
    public void openPlayer(){
        try {
            activityIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            try{
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch (Exception e1){}
            startActivity(activityIntent);
        }catch (Exception e){}
    }


    @Override//back button pressed
    public void onBackPressed(){
        // Only the default back handling: the activity finishes, and onStop unbinds.
        super.onBackPressed();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before any findViewById below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_songs);
        //placeholder uri
        try{
            // Must not be null because the timer calls toString() on it. The URI branch in the
            // timer treats this exact value as "no URI" and loads art by the current album id
            // instead.
            currentUri = Uri.parse("one://one");
        }catch (Exception e){}
        rootLayout = (LinearLayout)findViewById(R.id.root);
        songList = (ListView)findViewById(R.id.list);
        try {
            // Only the "keepscreenon" flag is read from these preferences here.
            prefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            //if keep screen on is on use it
            keepScreenOn=prefs.getBoolean("keepscreenon", false);
        }catch (Exception ex){}
        try {
            if (keepScreenOn) {
                // FLAG_KEEP_SCREEN_ON keeps the display on only while this window is visible.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }catch (Exception ex){}
        prevButton = (ImageView)findViewById(R.id.prev);
        playPauseButton = (ImageView)findViewById(R.id.playpause);
        nextButton = (ImageView)findViewById(R.id.next);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        service.playPrevious();
                    }
                }catch (Exception e){}
            }
        });
        // Flips isPlaying and the icon at once instead of waiting up to 100 ms for the timer.
        // Resuming asks the service to play its current song id.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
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
                }catch (Exception e){}
            }
        });
        // Moves to the next track in the service's current list, which may belong to another
        // screen's source.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        service.playNext();
                    }
                }catch (Exception e){}
            }
        });
        //more options click
        dotsButton = (ImageView)findViewById(R.id.dots);
        // Options menu with sort, sleep timer, equalizer, settings and about.
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //Creating the instance of PopupMenu
                    PopupMenu popup = new PopupMenu(FolderSongs.this, v);
                    //Inflating the Popup using xml file
                    getMenuInflater().inflate(R.menu.popupmenu12, popup.getMenu());
                    //registering popup with OnMenuItemClickListener
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.sortflsongs) {
                                    showSortDialog();
                                } else if (item.getItemId() == R.id.sleeptimer) {
                                    showSleepTimerDialog();
                                } else if (item.getItemId() == R.id.equalizer) {
                                    try {
                                        //check which equalizer to use
                                        if (service.getEqToUse() == 2) {
                                            activityIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                            try{
                                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            }catch (Exception e1){}
                                            if (activityIntent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(activityIntent);
                                            } else {
                                                Toast.makeText(getApplicationContext(),
                                                        getResources().getString(R.string.eqnotfound), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            activityIntent = new Intent(getApplicationContext(), Equalizer.class);
                                            try{
                                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            }catch (Exception e1){}
                                            startActivity(activityIntent);
                                        }
                                    } catch (Exception eqEx) {
                                    }
                                } else if (item.getItemId() == R.id.settings) {
                                    try{
                                        activityIntent = new Intent(getApplicationContext(), Settings.class);
                                        try{
                                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }catch (Exception e1){}
                                        startActivity(activityIntent);
                                    }catch (Exception e){}
                                } else if (item.getItemId() == R.id.about) {
                                    try{
                                        activityIntent = new Intent(getApplicationContext(), About.class);
                                        try{
                                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }catch (Exception e1){}
                                        startActivity(activityIntent);
                                    }catch (Exception e){}
                                }
                            }catch (Exception e){}
                            return false;
                        }
                    });
                }catch (Exception e){}
            }
        });

        headerText = (TextView)findViewById(R.id.headertxt);
        albumArtView = (ImageView)findViewById(R.id.albumart);
        songNameText = (TextView)findViewById(R.id.songname);
        artistNameText = (TextView)findViewById(R.id.artistname);

        // Finds the same list view as earlier in onCreate and attaches the long-press menu to it.
        songList = (ListView)findViewById(R.id.list);
        //on item long click
        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, final View v, int position, long id) {
               try {
                   //Creating the instance of PopupMenu
                   PopupMenu popup = new PopupMenu(FolderSongs.this, v);
                   //Inflating the Popup using xml file
                   getMenuInflater().inflate(R.menu.popupmenu1, popup.getMenu());
                   //registering popup with OnMenuItemClickListener
                   popup.show();
                   // The song id is read from the row's SongViewHolder tag now, so the menu
                   // actions use this row even if the list is reloaded while the menu is open.
                   final long songId=((SongViewHolder)v.getTag()).itemId;
                   popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                         try {
                             if (item.getItemId() == R.id.play) {
                                 playSong(songId);
                             } else if (item.getItemId() == R.id.playnext) {
                                 playNext(songId);
                             } else if (item.getItemId() == R.id.addtofav) {
                                 addToFavorites(songId);
                             } else if (item.getItemId() == R.id.addtoplaylist) {
                                 // The pressed row is the anchor for the playlist popup, so it
                                 // appears where the first menu was.
                                 showSongMenu(songId, v);
                             } else if (item.getItemId() == R.id.setring) {
                                 setAsRingtone(songId);
                             } else if (item.getItemId() == R.id.share) {
                                 shareSong(songId);
                             } else if (item.getItemId() == R.id.details) {
                                 showDetails(songId);
                             }
                             else if (item.getItemId() == R.id.delete) {
                                 showDeleteDialog(songId);
                             }
                         }catch (Exception e){}
                            return false;
                        }
                    });
                } catch (Exception e) {
                }
                return false;
            }
        });
        //song details

        timer = new Timer();
        handler = new Handler();
        // Each tick only posts work to handler, because views must be changed on the main thread.
        // All service calls are skipped while unbound.
        timerTask = new TimerTask(){
            public void run(){
                handler.post(new Runnable() {
                    public void run() {
                        if (serviceBound) {

                            //play/pause button
                            try {
                                // The icon is set only when the state changes, not on every tick.
                                if (isPlaying != service.isPlaying()) {
                                    isPlaying = service.isPlaying();
                                    if (isPlaying) {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            }catch (Exception e){}

                            //pic
                            try {
                                // Art and titles are refreshed only when the current song id or
                                // URI changes, not on every 100 ms tick. When they do change,
                                // playingUri is updated too, and flsongclicked and playSong rely
                                // on it.
                                if (currentSongId!=service.getCurrentSongId() ||
                                        !currentUri.toString().equals(service.getCurrentUri().toString())) {
                                    currentSongId=service.getCurrentSongId();
                                    currentUri=service.getCurrentUri();
                                    playingUri=service.isPlayingUri();
                                    songNameText.setText(service.getTitle());
                                    artistNameText.setText(service.getArtist());

                                    // Art source depends on the URI. For content URIs, art is read
                                    // from MediaStore's albumart table using service.getAlbumId().
                                    // For file URIs, it is the file's embedded picture. Other
                                    // schemes get the default image. The initial sentinel value
                                    // uses getCurrentAlbumId().
                                    if (!currentUri.toString().equals("one://one")) {
                                        if (currentUri.getScheme().equals("content")) {
                                            Uri sArtworkUri = Uri
                                                    .parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // inSampleSize 2 decodes at half width and height, a
                                            // quarter of the pixels. For example, 500x500 art
                                            // decodes to 250x250.
                                            options.inSampleSize = 2;
                                            Uri uri = ContentUris
                                                    .withAppendedId(sArtworkUri, service.getAlbumId());
                                            InputStream in;
                                            try {
                                                in = res.openInputStream(uri);
                                                albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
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
                                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                            try {
                                                // If the path cannot be opened, the retriever has no
                                                // source; no embedded picture is found and the
                                                // default image is shown.
                                                mmr.setDataSource(currentUri.getPath());
                                            } catch (Exception mex) {
                                            }
                                            // getEmbeddedPicture() returns null when there is no
                                            // picture. data.length then throws inside the try,
                                            // albumBitmap becomes null, and the default image is
                                            // shown.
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
                                        Uri sArtworkUri = Uri
                                                .parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        Uri uri = ContentUris
                                                .withAppendedId(sArtworkUri, service.getCurrentAlbumId());
                                        InputStream in;
                                        try {
                                            in = res.openInputStream(uri);
                                            albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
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
                            }catch (Exception e){}

                        }
                    }
                });
            }
        };
        // First tick at once, then every 100 ms, until onDestroy cancels the timer.
        timer.schedule(timerTask, 0, 100);
    }

    @Override
    public void onDestroy(){
        //stop handler
        try{
            // Stops further ticks. Runnables already posted to handler may still run once.
            timer.cancel();
        }catch (Exception e){}
        super.onDestroy();

    }

    @Override
    public void onPause(){
        super.onPause();
        try{
            // Turns off the transition animation when this screen is paused, matching the
            // NO_ANIMATION flag used when opening other screens.
            overridePendingTransition(0,0);
        }catch (Exception e){}
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Starting before binding keeps the service running independently of this activity's
            // binding.
            serviceIntent = new Intent(this, MainService.class);
            startService(serviceIntent);
            // Skips binding if a connection is already active, avoiding a second bind.
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch (Exception e) {}

    }

    @Override
    public void onStop(){
        try{
            // Unbinds every time the screen stops. Clearing serviceBound makes the timer ticks and
            // click handlers skip all service calls until the next connection sets it again.
            unbindService(serviceConnection);
            serviceBound = false;
        }catch (Exception e){}
        super.onStop();
    }
}
