/*
 * Shows the songs of one playlist kept by a bound MainService, with a mini player bar and menus
 * for each song. onStart starts and binds the service. When the connection arrives, the playlist
 * id is read from the launching intent and refreshList joins the service's song library with the
 * playlist's id list, sorts the result by the sort order stored in the service, and hands it to
 * the list adapter. Playing a song from the list gives the service the displayed ids as its track
 * queue, under a source name built from the playlist, and then opens PlayerActivity. A 100 ms
 * timer posts to the main thread and copies the service's play state, title, artist and album art
 * into the bottom bar.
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

public class Playlists2 extends AppCompatActivity {

    /**
     * Bound MainService, assigned when the connection arrives and not cleared on stop or
     * disconnect; serviceBound, not this field being non-null, tells whether it is currently
     * connected.
     */
    MainService service;
    ListView songList;
    SongAdapter4 adapter;
    /**
     * allSongs is the whole library from the service, sorted by title; playlistSongs is the subset
     * shown in the list, in display order, and the adapter is built on it.
     */
    ArrayList<Song> allSongs, playlistSongs;
    /**
     * Sort keys that run parallel to playlist.getSongIds(); the key at index i belongs to the id
     * at index i and is used only by the default ordering in refreshList.
     */
    ArrayList<Integer> songOrder;
    Playlist playlist;
    Intent serviceIntent, activityIntent;
    /**
     * Ids of playlistSongs in display order, rebuilt on each refreshList; the service receives
     * this array as its queue, so row s of the list is track s of the queue.
     */
    long[] songIds;
    /**
     * playing mirrors service.isPlaying() as of the last timer tick or play/pause press;
     * playingUri is copied from the service only when the timer sees a new song or URI.
     */
    boolean serviceBound = false, playing = false, playingUri = false;
    Timer timer;
    Handler handler;
    TimerTask updateTask;
    /**
     * lastSongId and currentUri hold what the bottom bar last showed; the timer compares them with
     * the service each tick to decide whether the text and art need reloading.
     */
    long lastSongId = -1;
    Uri currentUri;
    ImageView prevButton, playPauseButton, nextButton, albumArt, dotsButton;
    TextView headerText, songNameText, artistNameText;
    Bitmap albumBitmap;
    LinearLayout rootLayout;
    /**
     * Stays -1 until onServiceConnected reads the "playlistid" extra.
     */
    long playlistId = -1;
    /**
     * List scroll state captured before the adapter is replaced and restored after, so a refresh
     * keeps the user's position.
     */
    Parcelable listState = null;
    /**
     * Source key that the service stores for the current queue; it is compared in refreshList and
     * plsongclicked to tell whether this playlist is what is playing.
     */
    String playlistName;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    boolean keepScreenOn = false;

    /**
     * On connect the binder yields the service, the playlist id is read and the list is built;
     * refreshList runs before serviceBound becomes true because it does not check the flag, while
     * the button handlers do.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iService) {

            try
            {
                MainService.LocalBinder binder = (MainService.LocalBinder) iService;
                service = binder.getService();
            }
            catch (Exception e) {}

            try
            {
                // When the extra is absent the default -1 is kept.
                playlistId = getIntent().getLongExtra("playlistid", -1);
            }
            catch (Exception e) {}
            refreshList();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared; the service field keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * Asks for confirmation first; on OK the service deletes the song and the list is rebuilt. If
     * the service is no longer bound by the time OK is pressed, nothing is deleted but the dialog
     * still closes.
     */
    public void deleteSong( final long songId)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.deletesong));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if(serviceBound)
                    {
                        service.deleteSong(songId);
                        refreshList();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.cancel();

                }
            });

            builder.show();
        }
        catch (Exception e) {
        }

    }

    /**
     * The chosen order is stored in the service, not in this activity, and refreshList reads it
     * back from there, so the choice outlives this screen. Nothing happens while unbound.
     */
    public void setSortOrder(String order)
    {
        try
        {
            if(serviceBound)
            {
                service.setSortPlaylistSongs(order);
                refreshList();
            }
        }
        catch (Exception e) {
        }

    }

    /**
     * Finds the song by a linear search of allSongs as of the last refreshList and returns
     * silently when the id is not there. The fields are then filled from the Song object, the file
     * on disk and a MediaExtractor.
     */
    public void showDetails(long songId)
    {
        try
        {
            boolean songFound = false;
            Song requestedSong = null;
            for(int x=0; x<allSongs.size(); x++)
            {
                if(allSongs.get(x).getId()==songId)
                {
                    songFound = true;
                    requestedSong = allSongs.get(x);
                    break;
                }
            }
            if(!songFound)return;
            LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.detailslayout, null);
            TextView name = (TextView) dialogLayout.findViewById(R.id.name);
            TextView album = (TextView) dialogLayout.findViewById(R.id.album);
            TextView artist = (TextView) dialogLayout.findViewById(R.id.artist);
            TextView duration = (TextView) dialogLayout.findViewById(R.id.dur);
            TextView sampleRate = (TextView) dialogLayout.findViewById(R.id.samplerate);
            TextView chnls = (TextView) dialogLayout.findViewById(R.id.chnls);
            TextView bitrate = (TextView) dialogLayout.findViewById(R.id.bitrate);
            TextView filename = (TextView) dialogLayout.findViewById(R.id.file);
            TextView dirname = (TextView) dialogLayout.findViewById(R.id.dir);
            TextView filesize = (TextView) dialogLayout.findViewById(R.id.size);

            // Worked example: 125,000 ms gives 125 s, which is 2 minutes and 5 seconds; seconds
            // under 10 get a leading zero, so the text is "2:05".
            long totalSeconds = requestedSong.getDuration() / 1000;
            long minutes = totalSeconds / 60;
            long seconds = totalSeconds % 60;
            String durationText;
            if(seconds<10)
                durationText = Long.toString(minutes) + ":0" + Long.toString(seconds);
            else
                durationText = Long.toString(minutes) + ":" + Long.toString(seconds);

            name.setText(requestedSong.getTitle());
            album.setText(requestedSong.getAlbum());
            artist.setText(requestedSong.getArtist());
            duration.setText(durationText);

            File file = new File(requestedSong.getPath());
            long fileSize = file.length();
            // Integer division by 104857 counts tenths of a megabyte, and dividing by 10.0 leaves
            // one truncated decimal: 5,242,880 bytes gives 50, shown as "5.0 MB". File.length()
            // returns 0 for a missing file, giving "0.0 MB".
            String sizeStr = Float.toString((int)(fileSize / 104857) / 10.0f) + " " + "MB";

            filename.setText(file.getName());
            dirname.setText(file.getParent());
            filesize.setText(sizeStr);

            MediaExtractor extractor = new MediaExtractor();
            MediaFormat format = null;
            // Both calls share one try: if setDataSource fails, format stays null and the
            // getInteger calls below throw and are caught.
            try{extractor.setDataSource(requestedSong.getPath()); format = extractor.getTrackFormat(0);}catch(Exception e){}
            // Release runs whether or not opening succeeded.
            extractor.release();
            // Track 0 is assumed to be the audio track. Sample rate and channel count stay 0 when
            // the format lacks those keys or the file could not be opened.

            int sampleRateInt = 0, chnlsInt = 0, bitrateInt= 0;

            try{sampleRateInt = format.getInteger("sample-rate");}catch(Exception e){}
            try{chnlsInt = format.getInteger("channel-count");}catch(Exception e){}
            //duration is in milliseconds
            try{bitrateInt = (int)((fileSize * 8000) / ((requestedSong.getDuration() * 1024)));}catch(Exception e){}

            // The bitrate above is file bits per second divided by 1024: 4,800,000 bytes over
            // 240,000 ms gives 38,400,000,000 / 245,760,000, which is 156 after truncation. A zero
            // duration throws ArithmeticException, so the figure stays 0.
            sampleRate.setText(Integer.toString(sampleRateInt) + " " + "Hz");
            bitrate.setText(Integer.toString(bitrateInt) + " " + "kbps");
            chnls.setText(Integer.toString(chnlsInt));

            // Information only; the dialog has no buttons and closes by touching outside it or
            // pressing back.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.details));
            builder.setView(dialogLayout);
            builder.show();
        }
        catch (Exception e) {}
    }

    /**
     * Closes this screen and returns to the activity below it.
     */
    public void backClicked(View view)
    {
        try
        {
            finish();
        }
        catch (Exception e) {}
    }

    /**
     * Same launch as openPlayer: PlayerActivity without a transition animation.
     */
    public void bottomClicked(View view)
    {
        try
        {
            activityIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            try{activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}catch(Exception e){}
            startActivity(activityIntent);
        }
        catch (Exception e) {}
    }

    /**
     * Unlike plsongclicked, this always replaces the service queue and source name before playing,
     * even when this playlist is already the source.
     */
    public void playSong(long id)
    {
        try
        {
            if(serviceBound)
            {
                service.setTrackIds(songIds);
                service.setCurrentSource(playlistName);
                // Restarts only for a different song, when paused, or when the service is playing
                // a URI; if the same song is already playing, the player just opens.
                if(service.getCurrentSongId()!=id || !playing || playingUri)
                    service.playSong(id);
                // The player opens whether or not playback was restarted.
                openPlayer();
            }
        }
        catch (Exception e) {}
    }

    public void setAsRingtone(long id)
    {
        try
        {
            // Sets the system default ringtone to the MediaStore content URI for this song id.
            // Writing system settings throws when the app lacks that permission, which sends
            // control to the catch below.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtoneset), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            //setting failed, ask for the write settings permission
            try
            {
                // Settings.System.canWrite and the manage-write-settings screen exist only from
                // Android 6.0 (API 23); on older versions a failure is ignored.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // If the permission is already granted, the failure had another cause and
                    // nothing further is shown.
                    if(!android.provider.Settings.System.canWrite(this))
                    {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.writesettingspermissionrequired), Toast.LENGTH_LONG).show();

                        // Sends the user to the system screen where the write-settings permission
                        // is granted for this app's package; the ringtone is not set again
                        // automatically afterwards.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:power.amp.musicplayer.audioplayer"));
                        startActivity(intent);
                    }
                }
            }
            catch (Exception e1) {}
        }
    }

    public void shareSong(long id)
    {
        try
        {
            // The song is shared as its MediaStore content URI with an audio MIME type, through a
            // chooser so the user picks the target app.
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.sharesong)));
        }
        catch (Exception e) {}
    }

    public void playNext(long songId)
    {
        try{
            // The service holds the id as the song to play after the current one. The confirmation
            // toast is shown even when the service is not bound and nothing was queued.
            if(serviceBound)
                service.setQueuedSongId(songId);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.willbeplayednext), Toast.LENGTH_SHORT).show();}
        catch (Exception e) {}
    }

    //fill list with songs
    public void refreshList() {
        // refreshList works in stages, each in its own try, so a failing stage leaves the fields
        // from the previous run in place. The scroll state is saved here and restored at the end
        // because setting a new adapter resets the list position.
        try
        {
            listState = songList.onSaveInstanceState();
        }
        catch (Exception e) {}

        try
        {
            allSongs = service.getSongs();
            // Title comparison ignores case by upper-casing both titles.
            Collections.sort(allSongs, new Comparator<Song>(){
                public int compare(Song a, Song b)
                {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        }
        catch (Exception e) {}

        try
        {
            // playlistSongs is filled in the playlist's stored id order. Ids with no matching
            // library song are dropped, so playlistSongs can be shorter than getSongIds(). Each id
            // scans the library, so cost grows with playlist length times library size.
            playlist = service.getPlaylist(playlistId);
            songOrder = playlist.getSongOrder();

            playlistSongs = new ArrayList<Song>();
            for(int i=0; i<playlist.getSongIds().size(); i++)
            {
                for(int j=0; j<allSongs.size(); j++)
                {
                    if(playlist.getSongIds().get(i)==allSongs.get(j).getId())
                    {
                        playlistSongs.add(allSongs.get(j));
                        break;
                    }
                }
            }

            String sortOrder = "";
            // If the order cannot be read it stays "", which matches none of the named orders and
            // falls through to the playlist's own order.
            try{sortOrder = service.getSortPlaylistSongs();}catch(Exception e){}

            if(sortOrder.equals("name"))
            {
                Collections.sort(playlistSongs, new Comparator<Song>(){
                    public int compare(Song a, Song b)
                    {
                        return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                    }
                });
            }
            else if(sortOrder.equals("date"))
            {
                // Newest first: a larger dateAdded gives a negative result for b minus a, so that
                // song sorts earlier.
                Collections.sort(playlistSongs, new Comparator<Song>(){
                    public int compare(Song a, Song b)
                    {
                        long aDate = a.getDateAdded();
                        long bDate = b.getDateAdded();
                        return (int)(bDate - aDate);
                    }
                });
            }
            else if(sortOrder.equals("album"))
            {
                // Album and artist orders compare upper-cased text, like the name order.
                Collections.sort(playlistSongs, new Comparator<Song>(){
                    public int compare(Song a, Song b)
                    {
                        return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                    }
                });
            }
            else if(sortOrder.equals("artist"))
            {
                Collections.sort(playlistSongs, new Comparator<Song>(){
                    public int compare(Song a, Song b)
                    {
                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                    }
                });
            }
            else
            {
                //sort by the playlist's own order, taking each shown song's place in it
                int[] indexLoc = new int[playlistSongs.size()];
                // Worked example: ids [10, 20, 30] with songOrder [2, 0, 1] give keys [2, 0, 1]
                // for songs 10, 20, 30; sorting the keys yields 20, 30, 10. indexOf returns the
                // first match, so a repeated id always takes its first key.
                for(int x=0; x<playlistSongs.size(); x++)
                {
                    indexLoc[x] = songOrder.get(playlist.getSongIds().indexOf(playlistSongs.get(x).getId()));
                }

                // Bubble sort over n passes that swaps keys and songs together so they stay
                // aligned; it swaps only on a strictly greater key, so songs with equal keys keep
                // their order.
                for(int x=0; x<playlistSongs.size(); x++)
                {
                    for(int y=0; y<playlistSongs.size()-1; y++)
                    {
                        if(indexLoc[y]>indexLoc[y+1])
                        {
                            int tempLoc = indexLoc[y];
                            indexLoc[y] = indexLoc[y+1];
                            indexLoc[y+1] = tempLoc;

                            Song temp = playlistSongs.get(y);
                            playlistSongs.set(y, playlistSongs.get(y+1));
                            playlistSongs.set(y+1, temp);
                        }
                    }
                }
            }
        }
        catch (Exception e) {}

        try
        {
            // The id array is rebuilt after sorting, so it matches the rows exactly in number and
            // order.
            songIds = new long[playlistSongs.size()];
            for(int s=0; s<playlistSongs.size(); s++)
                songIds[s] = playlistSongs.get(s).getId();
        }
        catch (Exception e) {}
        //create and set adapter
        try
        {
            // A fresh adapter on every refresh; this is why the scroll state is saved and restored
            // around it.
            adapter = new SongAdapter4(this, playlistSongs);
            songList.setAdapter(adapter);
        }
        catch (Exception e) {}

        try
        {
            // The key uses the fixed word "Playlist", while the header uses the localized string,
            // so the key stays the same in any locale. If this playlist is the service's current
            // source, the queue is replaced so it follows removals and re-sorting.
            playlistName = playlist.getName() + " " + "(" + "Playlist" + ")";
            if(service.getCurrentSource().equals(playlistName))
                service.setTrackIds(songIds);
        }
        catch (Exception e) {}

        try
        {
            //set header text
            String numberOfSongs = Integer.toString(playlistSongs.size());
            // Singular word only for exactly one song; zero uses the plural.
            if(playlistSongs.size() == 1)
                numberOfSongs += " " + getResources().getString(R.string.song);
            else
                numberOfSongs += " " + getResources().getString(R.string.songs);
            headerText.setText(playlist.getName() + " " + "(" + getResources().getString(R.string.playlist) + ")" + " : " + numberOfSongs);
        }
        catch (Exception e) {}

        try
        {
            // Restores the state saved at the start; when saving failed the state is null.
            songList.onRestoreInstanceState(listState);
        }
        catch (Exception e) {}
    }

    public void showSortDialog()
    {
        try
        {
            // The layout's root is the RadioGroup itself, and its child order fixes the index
            // mapping used below.
            RadioGroup radioGroup = (RadioGroup) LayoutInflater.from(this).inflate(R.layout.sortplsongs, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sortsongs));
            builder.setView(radioGroup);

            // Shown before the current choice is checked; the dialog reference is final so the
            // listener can close it.
            final AlertDialog dialog = builder.show();

            String sortOrder = "";
            try{sortOrder = service.getSortPlaylistSongs();}catch(Exception e){}

            try
            {
                // Child index mapping: 0 name, 1 defaultorder, 2 date, 3 album, 4 artist. For any
                // other stored value no button is checked.
                if(sortOrder.equals("name"))
                {
                    RadioButton current = (RadioButton) radioGroup.getChildAt(0);
                    current.setChecked(true);
                }
                else if(sortOrder.equals("defaultorder"))
                {
                    RadioButton current = (RadioButton) radioGroup.getChildAt(1);
                    current.setChecked(true);
                }
                else if(sortOrder.equals("date"))
                {
                    RadioButton current = (RadioButton) radioGroup.getChildAt(2);
                    current.setChecked(true);
                }
                else if(sortOrder.equals("album"))
                {
                    RadioButton current = (RadioButton) radioGroup.getChildAt(3);
                    current.setChecked(true);
                }
                else if(sortOrder.equals("artist"))
                {
                    RadioButton current = (RadioButton) radioGroup.getChildAt(4);
                    current.setChecked(true);
                }
            }
            catch (Exception e) {}

            // The listener is attached only after the current choice has been checked, so the
            // setChecked calls above do not trigger setSortOrder and a refresh.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    try
                    {
                        // Each button id maps to the string that refreshList tests; "defaultorder"
                        // matches no named branch there, so it uses the playlist's own order.
                        if(checkedId == R.id.name)
                            setSortOrder("name");
                        else if(checkedId == R.id.defaultorder)
                            setSortOrder("defaultorder");
                        else if(checkedId == R.id.date)
                            setSortOrder("date");
                        else if(checkedId == R.id.album)
                            setSortOrder("album");
                        else if(checkedId == R.id.artist)
                            setSortOrder("artist");
                        // Any change of selection closes the dialog right away.
                        dialog.cancel();
                    }
                    catch (Exception e) {}
                }
            });
        }
        catch (Exception e) {}

    }

    //sleep timer
    public void toggleSleepTimer()
    {
        try
        {
            if(serviceBound)
            {
                // A nonzero value from the service means a timer is running. It is shown in whole
                // minutes by dividing by 60,000: 1,500,000 gives 25.
                if(service.getSleepTimer()!=0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.timeralreadyset));
                    builder.setMessage(getResources().getString(R.string.timerisrunningfor) + " " + Long.toString(service.getSleepTimer()/60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.doyouwanttocanceltimer));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Runs only after the user confirms; no serviceBound check is made at
                            // this point.
                            service.cancelSleepTimer();
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();

                        }
                    });

                    builder.show();
                }
                else
                {
                    // No timer is running, so the dialog to start one opens.
                    showSleepTimerDialog();
                }
            }
        }
        catch (Exception e) {}

    }

    public void showSleepTimerDialog()
    {
        try
        {
            // The number field fills the dialog; TYPE_CLASS_NUMBER limits the keyboard to digits
            // but still allows empty text.
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            try{input.setInputType(InputType.TYPE_CLASS_NUMBER);}catch(Exception e){}
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sleeptimer2));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    long minutes = 0;
                    try
                    {
                        minutes = Long.parseLong(input.getText().toString());
                        // Accepts whole minutes from 1 to 600. Text that is not a number leaves
                        // minutes at 0, so no timer is started and no warning is shown.
                        if(minutes<1 || minutes>600)
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enterbetween), Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception e) {}
                    // Minutes become milliseconds for the service: the top value 600 gives
                    // 36,000,000 ms. An out-of-range value gets only the warning above.
                    if(minutes>0 && minutes<=600 && serviceBound)
                    {
                        service.startSleepTimer(minutes*60000);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.musicwillstopafter) + " " + Long.toString(minutes) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                    }
                    // The dialog closes whatever was entered, so invalid input means opening it
                    // again.
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.cancel();

                }
            });

            builder.show();
        }
        catch (Exception e) {}

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //connect to the service
    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
            // Started before binding so the service keeps running after onStop unbinds; a service
            // that was started runs until it is stopped, not only while something is bound.
            serviceIntent = new Intent(this, MainService.class);
            startService(serviceIntent);
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception e) {}
    }

    //disconnect from the service
    @Override
    public void onStop()
    {
        try
        {
            // Unbinds whether or not the connection has arrived. Clearing the flag stops button
            // handlers and timer ticks from using the service while the activity is stopped.
            unbindService(serviceConnection);
            serviceBound = false;
        }
        catch (Exception e) {}
        // The parent onStop runs after the unbind.
        super.onStop();
    }

    //create app
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlists2);

        // Start value for the timer's URI comparison. The timer compares the service's URI with
        // this same string to choose between loading art by URI scheme and loading it by the
        // current album id.
        try{currentUri = Uri.parse("one://one");}catch(Exception e){}

        rootLayout = (LinearLayout) findViewById(R.id.root);
        songList = (ListView)findViewById(R.id.list);

        try
        {
            // Only "keepscreenon" is read here; it is read once at creation, so a later change
            // takes effect the next time this screen is created.
            prefs = getApplicationContext().getSharedPreferences(
                    "mysettings", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            keepScreenOn = prefs.getBoolean("keepscreenon", false);
        }
        catch (Exception e) {}

        try
        {
            // The window flag keeps the display on only while this activity's window is showing.
            if(keepScreenOn)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception e) {}

        //controls
        prevButton = (ImageView)findViewById(R.id.prev);
        playPauseButton = (ImageView)findViewById(R.id.playpause);
        nextButton = (ImageView)findViewById(R.id.next);

        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Skips to the previous track through the service; the bottom bar catches up
                    // on the next timer tick.
                    if(serviceBound)
                        service.playPrevious();}
                catch (Exception e) {}
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try{
                    if(serviceBound)
                    {
                        // Local state and icon change at once, before the service reports back;
                        // the timer later resets both from service.isPlaying(). Resuming calls
                        // playSong with the service's current song id.
                        if(playing)
                        {
                            playing = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            service.pausePlayback();
                        }
                        else
                        {
                            playing = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            service.playSong(service.getCurrentSongId());
                        }}}
                catch (Exception e) {}
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // Skips to the next track; the new title and art appear when the timer sees
                    // the changed song id.
                    if(serviceBound)
                        service.playNext();}
                catch (Exception e) {}
            }
        });

        dotsButton = (ImageView) findViewById(R.id.dots);
        // Overflow menu for screen-wide actions: sort, sleep timer, equalizer, settings and about.
        dotsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	try
                {
                    PopupMenu popup = new PopupMenu(Playlists2.this, v);
                    getMenuInflater().inflate(R.menu.popupmenu10, popup.getMenu());
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
						public boolean onMenuItemClick(MenuItem item)
                        {
                            try
                            {
                                if(item.getItemId() == R.id.sortplsongs)
                                    showSortDialog();
                                else if(item.getItemId() == R.id.sleeptimer)
                                    toggleSleepTimer();
                                else if (item.getItemId() == R.id.equalizer) {
                                    try {
                                        // When getEqToUse() returns 2, the system audio-effect
                                        // panel opens if an activity can handle it, and a toast is
                                        // shown if none can; any other value opens the in-app
                                        // Equalizer activity.
                                        if (service.getEqToUse() == 2) {
                                            activityIntent = new Intent(android.media.audiofx.AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                            try{activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}catch(Exception e){}
                                            if (activityIntent.resolveActivity(getPackageManager()) != null)
                                                startActivity(activityIntent);
                                            else
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.eqnotfound), Toast.LENGTH_SHORT).show();
                                        } else {
                                            activityIntent = new Intent(getApplicationContext(), Equalizer.class);
                                            try{activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}catch(Exception e){}
                                            startActivity(activityIntent);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                else if(item.getItemId() == R.id.settings)
                                {
                                    try
                                    {
                                        activityIntent = new Intent(getApplicationContext(), Settings.class);
                                        try{activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}catch(Exception e){}
                                        startActivity(activityIntent);
                                    }
                                    catch(Exception e){}
                                }
                                else if(item.getItemId() == R.id.about)
                                {
                                    try
                                    {
                                        activityIntent = new Intent(getApplicationContext(), About.class);
                                        try{activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}catch(Exception e){}
                                        startActivity(activityIntent);
                                    }
                                    catch(Exception e){}
                                }
                            }
                            catch (Exception e) {}
                            // Returns false whichever item was chosen; the action has already run
                            // above.
                            return false;
                        }
                    });
                }
                catch (Exception e) {}
            }
        });

        headerText = (TextView)findViewById(R.id.headertxt);
        albumArt = (ImageView)findViewById(R.id.albumart);
        songNameText = (TextView)findViewById(R.id.songname);
        artistNameText = (TextView)findViewById(R.id.artistname);
        songList = (ListView)findViewById(R.id.list);

        //song long-click menu
        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view,
                                           int position, long id) {
            	try
                {
                    // Menu for a single song, anchored to the row that was long-pressed.
                    PopupMenu popup = new PopupMenu(Playlists2.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu4, popup.getMenu());
                    popup.show();

                    // The song id comes from the SongViewHolder stored as the row's tag, not from
                    // the position, so it stays correct whatever the sort order. It is final so
                    // the menu listener can use it.
                    final long songId = ((SongViewHolder) view.getTag()).itemId;

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
						public boolean onMenuItemClick(MenuItem item)
                        {
                            try
                            {
                                if(item.getItemId() == R.id.play)
                                    playSong(songId);
                                else if(item.getItemId() == R.id.playnext)
                                    playNext(songId);
                                else if(item.getItemId() == R.id.remfromplaylist)
                                {
                                    if(serviceBound)
                                    {
                                        // Removes the song from this playlist only; refreshList
                                        // then rebuilds the rows and, if this playlist is playing,
                                        // the queue.
                                        service.removeSongFromPlaylist(songId, playlistId);
                                        refreshList();
                                    }
                                }
                                else if(item.getItemId() == R.id.addtofav)
                                {
                                    // The toast is shown even when the service is not bound and
                                    // nothing was added.
                                    if(serviceBound)
                                        service.addFavourite(songId);
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.addedtofav), Toast.LENGTH_SHORT).show();
                                }
                                else if(item.getItemId() == R.id.setring)
                                    setAsRingtone(songId);
                                else if(item.getItemId() == R.id.share)
                                    shareSong(songId);
                                else if(item.getItemId() == R.id.details)
                                    showDetails(songId);
                                else if(item.getItemId() == R.id.delete)
                                    deleteSong(songId);
                            }
                            catch (Exception e) {}
                            return false;
                        }
                    });
                }
            	catch (Exception e) {}
                // Returns false after the menu has been shown.
                return false;
            }
        });

        timer = new Timer();
        // Created on the main thread in onCreate, so it posts to the main looper; the timer's own
        // thread must not touch views.
        handler = new Handler();

        updateTask = new TimerTask()
        {

            @Override
            public void run() {
                handler.post(new Runnable()
                {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {

                        //update control buttons if paused
                        if(serviceBound)
                        {
                            try{
                                // The icon is reset only when the service state differs from the
                                // local flag, so ticks with no change do nothing.
                                if(playing!=service.isPlaying())
                                {
                                    playing = service.isPlaying();
                                    if(playing)
                                    {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    }
                                    else
                                    {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }}
                            catch (Exception e) {}

                            try{
                                // Details reload only when the song id or URI changes, so album
                                // art is not decoded every 100 ms.
                                if(lastSongId!=service.getCurrentSongId() || !currentUri.toString().equals(service.getCurrentUri().toString()))
                                {//set song details text views
                                    lastSongId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();

                                    // Kept for playSong and plsongclicked, which restart playback
                                    // whenever a URI is playing.
                                    playingUri = service.isPlayingUri();
                                    songNameText.setText(service.getTitle());
                                    artistNameText.setText(service.getArtist());
                                    // For any URI other than the start value, the scheme decides:
                                    // content loads art from the media store by
                                    // service.getAlbumId(), file reads the picture embedded in the
                                    // file, and any other scheme gets the default art.
                                    if(!currentUri.toString().equals("one://one"))
                                    {
                                        if (currentUri.getScheme().equals("content"))
                                        {
                                            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            final ContentResolver res = getContentResolver();
                                            final BitmapFactory.Options options = new BitmapFactory.Options();
                                            // inSampleSize 2 halves width and height, so the
                                            // decoded bitmap has a quarter of the pixels.
                                            options.inSampleSize = 2;

                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());

                                            try
                                            {
                                                // Opening fails when the album has no stored art;
                                                // the catch clears the bitmap so the default image
                                                // is shown.
                                                final InputStream in = res.openInputStream(uri);
                                                albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            }
                                            catch (Exception e) {
                                                albumBitmap = null;
                                            }

                                            if(albumBitmap == null)
                                            {
                                                //default album art
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            }
                                            else
                                            {
                                                albumArt.setImageBitmap(albumBitmap);
                                            }
                                        }
                                        else if(currentUri.getScheme().equals("file"))
                                        {
                                            final BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                            try{mmr.setDataSource(currentUri.getPath());}catch(Exception e){}
                                            byte[] rawArt;
                                            // getEmbeddedPicture returns null when the file has no
                                            // picture; rawArt.length then throws inside the try,
                                            // and the default art is used.
                                            rawArt = mmr.getEmbeddedPicture();
                                            try
                                            {
                                                mmr.release();
                                                albumBitmap = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, options);
                                            }
                                            catch (Exception e) {
                                                albumBitmap = null;
                                            }

                                            if(albumBitmap == null)
                                            {
                                                //default album art
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            }
                                            else
                                            {
                                                albumArt.setImageBitmap(albumBitmap);
                                            }
                                        }
                                        else
                                        {
                                            //default album art
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    }
                                    else
                                    {//album art of the current song
                                        // This branch handles the start-value URI: art is looked
                                        // up in the media store by service.getCurrentAlbumId().
                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        final ContentResolver res = getContentResolver();
                                        final BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;

                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());

                                        try
                                        {
                                            final InputStream in = res.openInputStream(uri);
                                            albumBitmap = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        }
                                        catch (Exception e) {
                                            albumBitmap = null;
                                        }

                                        if(albumBitmap == null)
                                        {
                                            //default album art
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                        else
                                        {
                                            albumArt.setImageBitmap(albumBitmap);
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {}
                        }

                    }
                });
            }
        };

        // First run immediately, then every 100 ms until the timer is cancelled in onDestroy.
        timer.schedule(updateTask, 0, 100);

    }

    @Override
    public void onDestroy() {
        try
        {
            // Stopping the timer here ends the ticks; between onStop and onDestroy they still run,
            // but serviceBound is false, so they do nothing.
            timer.cancel();
        }
        catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            // Passing 0 and 0 removes the transition animation, in line with the
            // FLAG_ACTIVITY_NO_ANIMATION used on the activities this screen starts.
            overridePendingTransition(0, 0);
        }
        catch (Exception e) {}
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void openPlayer()
    {
        try
        {
            // PlayerActivity opens without an animation; this is shared by playSong and
            // plsongclicked after they start playback.
            activityIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            try{activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}catch(Exception e){}
            startActivity(activityIntent);
        }
        catch (Exception e) {}
    }

    /**
     * Row tap handler: the song id comes from the SongViewHolder tag on the tapped row.
     */
    public void plsongclicked(View view)
    {
        try
        {
            if(serviceBound)
            {
                try{
                    // The queue is replaced only when another source is active; while this
                    // playlist stays the source, refreshList keeps the queue in step with edits
                    // and sorting.
                    if(!service.getCurrentSource().equals(playlistName))
                    {
                        service.setTrackIds(songIds);
                        service.setCurrentSource(playlistName);
                    }
                }
                catch (Exception e) {}

                try
                {
                    // Restart playback only for a different song, when paused, or when the service
                    // is playing a URI (playingUri). Otherwise tapping the song that is already
                    // playing just opens the player without restarting it.
                    if(service.getCurrentSongId()!=((SongViewHolder) view.getTag()).itemId || !playing || playingUri)
                        service.playSong(((SongViewHolder) view.getTag()).itemId);
                }
                catch (Exception e) {}

                // The player opens after any tap, even when playback was not restarted.
                openPlayer();
            }
        }
        catch (Exception e) {}
    }

}
