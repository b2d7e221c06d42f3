/*
 * Shows the favorite songs held by the bound MainService in a list with a mini player bar, and
 * sends list, menu and button actions to that service. onStart starts and binds the service, and
 * once it connects refreshList pulls all songs, the favorite ids and the sort order from it. From
 * these it builds the sorted favorites list, its adapter and the songIds array, which becomes the
 * service's playback queue whenever the current source is "Favorites". Most actions check the
 * shared bound flag, call the service, then call refreshList when the data changed. A Timer task
 * started in onCreate polls the service every 100 ms on the main thread to keep the play/pause
 * icon, title, artist and album art in step, and onDestroy cancels it.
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
 * Holds no favorites data of its own between refreshes: each refreshList re-reads songs, favorite
 * ids and sort order from MainService, so the lists here are rebuilt copies of the service's
 * state.
 */
public class Favorites extends AppCompatActivity {

    /**
     * Built in onStart and used both to start the service and to bind to it.
     */
    Intent serviceIntent;
    /**
     * Set in onServiceConnected from the binder and never cleared, so it keeps its old reference
     * after unbinding; callers test bound before using it.
     */
    MainService service;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; most actions do nothing
     * while it is false.
     */
    boolean bound = false;
    /**
     * Local copy of the service's playing state: the play/pause button flips it at once, and the
     * update task resets it from service.isPlaying every 100 ms.
     */
    boolean playing = false;

    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;

    /**
     * Last URI seen from the service; the update task compares it with service.getCurrentUri to
     * detect a track change.
     */
    Uri currentUri;
    /**
     * Copied from service.isPlayingUri on each track change; playSong and favsongclicked restart
     * playback when it is true, even if the song id matches.
     */
    boolean playingUri = false;

    LinearLayout rootLayout;

    Intent launchIntent;

    TextView headerText;
    ImageView albumArt;
    TextView songNameText;
    TextView artistNameText;

    ArrayList<Song> favSongs;
    ListView songList;

    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;

    Timer timer;
    Handler handler;
    TimerTask updateTask;

    Bitmap albumBitmap;

    ImageView dotsButton;

    /**
     * Ids of favSongs in display order, rebuilt by refreshList and handed to the service as its
     * track list.
     */
    long[] songIds;

    SongArtAdapter adapter;

    ArrayList<Song> allSongs;

    /**
     * Starts at -1, so the first update tick that sees any other song id refreshes the title,
     * artist and art.
     */
    long lastSongId = -1;

    /**
     * Scroll position of songList, saved at the start of refreshList and restored at its end so
     * that replacing the adapter keeps the list where it was.
     */
    Parcelable listState = null;

    /**
     * Favorite ids in the service's own order; refreshList keeps this order when the sort order
     * matches none of its cases.
     */
    ArrayList<Long> favIds;

    /**
     * Read from the "keepscreenon" preference in onCreate.
     */
    boolean keepScreenOn = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Displays a dialog for deleting a song
     * @param songId id of song that is going to be deleted
     */
    public void deleteSong(final long songId){
        // The dialog only asks for confirmation. Deletion happens in the OK handler, and only if
        // the activity is bound at that moment; refreshList then reloads the lists so the deleted
        // song disappears.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.deletesong));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(bound){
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
        }catch (Exception e){

        }
    }

    /**
     * Adds a song to a playlist
     * @param songId id of song that is going to be added
     * @param listId index of the playlist to which the song is going to be added
     */
    public void addToPlaylist(long songId, int listId){

        // listId is the menu item id from showSongMenu, which equals the playlist's index in
        // service.getPlaylists(); here that index is mapped back to the playlist's own id. An
        // index outside the list throws and is swallowed, so no toast appears.
        try {
            if(bound){
                service.addSongToPlaylist(songId, service.getPlaylists().get(listId).getId());
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.addedtoplaylist), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){

        }
    }

    /**
     * Displays a popup menu to choose playlist into which song
     * is going to be added
     * @param songId id of song that is going to be added
     * @param view a view from where menu is to be open
     */
    public void showSongMenu(final long songId, View view){

        try {

            // The popup is anchored to the row view that was long-pressed.
            PopupMenu popup = new PopupMenu(Favorites.this, view);
            //Inflating the Popup using xml file
            this.getMenuInflater().inflate(R.menu.popupmenu7, popup.getMenu());
            // Adds one item per playlist, with the playlist's index as item id and index+1 as
            // order, so they follow the inflated items in playlist order; when not bound, only the
            // inflated items show.
            try {
                if(bound){
                    for(int i = 0; i < service.getPlaylists().size(); i++){
                        popup.getMenu().add(1, i, i+1, getResources().getString(R.string.addto) + " " +  service.getPlaylists().get(i).getName());
                    }
                }

            }catch (Exception e){

            }
            popup.show();

            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    try{

                        // The inflated create-playlist item is checked first; every other id is
                        // treated as a playlist index.
                        if(item.getItemId() == R.id.makeplaylist){
                            showCreatePlaylistDialog();
                        }else {
                            addToPlaylist(songId, item.getItemId());
                        }

                    }catch (Exception e){

                    }

                    return false;
                }
            });

        }catch (Exception e){

        }

    }

    /**
     * Sorts list of songs in a given order
     * @param order prefered order of songs that're going to be in list
     */
    public void setSortOrder(String order){
        try {
            // The service stores the order and refreshList reads it back through getSortFav, so
            // the list is re-sorted with the new order straight away.
            if(bound){
                service.setSortFav(order);
                refreshList();
            }
        }catch (Exception e){

        }
    }

    /**
     * Shows details of a song whose id has been passed as parameter
     * @param songId id of song of which details are to be shown
     */
    public void showDetails(long songId){
        try {

            int index;
            boolean found = false;
            Song thisSong = null;

            // Looks the song up by id in allSongs, which refreshList fills. If refreshList has not
            // run, allSongs is null, the loop throws and no dialog appears.
            for(index = 0; index < allSongs.size(); index++){
                if(allSongs.get(index).getId() == songId){
                    found = true;
                    thisSong = allSongs.get(index);
                    break;
                }
            }

            if(found){

                // Inflated with no parent because the dialog becomes its container through
                // setView.
                LinearLayout dialogLay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.detailslayout, null);

                TextView name = (TextView) dialogLay.findViewById(R.id.name);
                TextView album = (TextView) dialogLay.findViewById(R.id.album);
                TextView artist = (TextView) dialogLay.findViewById(R.id.artist);
                TextView duration = (TextView) dialogLay.findViewById(R.id.dur);
                TextView samplerate = (TextView) dialogLay.findViewById(R.id.samplerate);
                TextView chnls = (TextView) dialogLay.findViewById(R.id.chnls);
                TextView filebr = (TextView) dialogLay.findViewById(R.id.bitrate);
                TextView file = (TextView) dialogLay.findViewById(R.id.file);
                TextView dir = (TextView) dialogLay.findViewById(R.id.dir);
                TextView size = (TextView) dialogLay.findViewById(R.id.size);

                // Duration is in milliseconds; 185000 ms gives 185 s, which is 3 minutes and 5
                // seconds.
                long minutes = (thisSong.getDuration()/1000)/60;
                long seconds = (thisSong.getDuration()/1000)%60;
                String totalDuration = "";
                // Pads seconds below 10 with a zero, so 3 min 5 s shows as "3:05" rather than
                // "3:5".
                if(seconds<10){
                    totalDuration = Long.toString(minutes) + ":0" + Long.toString(seconds);
                }else {
                    totalDuration = Long.toString(minutes) + ":" + Long.toString(seconds);
                }

                name.setText(thisSong.getTitle());
                album.setText(thisSong.getAlbum());
                artist.setText(thisSong.getArtist());
                duration.setText(totalDuration);

                String sampleRate = "";
                String bitrate = "";

                File f = new File(thisSong.getPath());

                // File.length returns 0 for a missing file, which shows 0.0 MB here and gives a
                // bitrate of 0 below.
                long fileSize = f.length();

                // size in tenths of a megabyte
                int sizeInTenthsOfMb = (int) (fileSize/104857);

                // The integer division drops the remainder: a 5,242,880-byte file gives 50 tenths
                // and shows as 5.0 MB, and any file under 104857 bytes shows 0.0 MB.
                float sizeInMb = (float) sizeInTenthsOfMb/10;

                String fSize = Float.toString(sizeInMb) + " MB";

                file.setText(f.getName());
                dir.setText(f.getParent());
                size.setText(fSize);

                // Reads the format of track index 0 for sample rate and channel count; the
                // extractor is released whether or not setDataSource worked.
                MediaExtractor extractor = new MediaExtractor();
                MediaFormat mf = null;
                try {
                    extractor.setDataSource(thisSong.getPath());
                    mf = extractor.getTrackFormat(0);
                }catch (Exception e){

                }
                extractor.release();
                // If setDataSource failed above, mf stays null and sample rate and channel count
                // stay 0, so an unreadable file still shows its details.

                int sr = 0;
                int rate = 0;
                int chlCount = 0;

                // Each key is read in its own try block, so a null format or a missing key leaves
                // only that value at 0 while the others are still filled.
                try {
                    sr = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                }catch (Exception e){

                }

                try {
                    chlCount = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }catch (Exception e){

                }

                try {
                    // Bytes times 8000 over milliseconds gives bits per second, and dividing by
                    // 1024 gives kbps: 4,096,000 bytes over 256,000 ms gives
                    // 4,096,000*8000/(256,000*1024) = 125. A zero duration throws
                    // ArithmeticException and leaves rate at 0.
                    rate = (int) (fileSize*8000/(thisSong.getDuration()*1024));
                }catch (Exception e){

                }

                sampleRate = Integer.toString(sr) + " Hz";
                bitrate = Integer.toString(rate) + " kbps";

                samplerate.setText(sampleRate);
                filebr.setText(bitrate);
                chnls.setText(Integer.toString(chlCount));

                // Reached only when the id was found, so an unknown id opens no dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(Favorites.this);
                builder.setTitle(getResources().getString(R.string.details));
                builder.setView(dialogLay);
                builder.show();

            }
        }catch (Exception e){

        }
    }

    /**
     * Closes activity
     * @param view back button
     */
    public void backClicked(View view){
        try {

            // Ends this activity, and the back stack returns to the screen that opened it.
            finish();

        }catch (Exception e){

        }
    }

    /**
     * Opens player. Must be associated with Android layout attribute "onClick"
     * @param view bottom layout containing song image, artist and name.
     */
    public void bottomClicked(View view){
        try {
            // Builds the same intent as openPlayer: the player activity with
            // FLAG_ACTIVITY_NO_ANIMATION, so it opens without a transition.
            launchIntent = new Intent(this.getApplicationContext(), PlayerActivity.class);
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch (Exception e){

            }
            startActivity(launchIntent);
        }catch (Exception e){

        }
    }

    /**
     * Plays a selected song
     * @param songId id of song that is going to be played
     */
    public void playSong(long songId){
        try {
            if(bound){
                // Always replaces the service's queue with the favorites in display order and
                // marks the source, so next and previous then walk this list.
                service.setTrackIds(songIds);
                service.setCurrentSource("Favorites");
                // Playback restarts only when another song is current, nothing is playing, or a
                // URI is playing. Choosing the song that is already playing just opens the player
                // without restarting it.
                if(service.getCurrentSongId() != songId || !playing || playingUri){
                    service.playSong(songId);
                }

                openPlayer();
            }
        }catch (Exception e){

        }
    }

    /**
     * Sets a song as ringtone
     * @param songId id of song that will be set as ringtone
     */
    public void setAsRingtone(long songId){
        try {

            // Writes the track's MediaStore content URI as the default ringtone. This needs
            // permission to write system settings, and any failure falls into the catch below.
            RingtoneManager.setActualDefaultRingtoneUri(Favorites.this, RingtoneManager.TYPE_RINGTONE, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtoneset), Toast.LENGTH_SHORT).show();

        }catch (Exception e){
            try {
                // From Android 6.0 (VERSION_CODES.M), writing settings needs the user's grant.
                // When the grant is missing, a toast explains it and the system screen for
                // managing this app's write-settings permission opens; the user must then repeat
                // the action.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!android.provider.Settings.System.canWrite(this)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.writesettingspermissionrequired), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:power.amp.musicplayer.audioplayer"));
                        startActivity(intent);
                    }
                }
            }catch (Exception realEx){

            }
        }
    }

    /**
     * Shares a song whose id is supplied as parameter
     * @param songId id of song to be shared
     */
    public void shareSong(long songId){

        try {

            // The shared stream is the track's MediaStore content URI, so the receiving app reads
            // it through the media provider.
            Uri trackUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);

            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("audio/*");
            share.putExtra(Intent.EXTRA_STREAM, trackUri);
            startActivity(Intent.createChooser(share, getResources().getString(R.string.sharesong)));

        }catch (Exception e){

        }
    }

    /**
     * Plays a song in such a way that it gets played after current song
     * @param songId id of song that is going to be played next
     */
    public void playNext(long songId){
        try {
            if(bound){
                // The service holds the queued id. The toast below appears even when not bound, in
                // which case nothing was queued.
                service.setQueuedSongId(songId);
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.willbeplayednext),
                    Toast.LENGTH_SHORT).show();
        }catch (Exception e){

        }
    }

    /**
     * Plays the selected song from fav list. Must be associated with an Android Layout.
     * @param view root layout of a song
     */
    public void favsongclicked(View view){
        try {
            if (bound) {
                try {
                    // Unlike playSong, the queue is replaced only when another source is active,
                    // so a tap within favorites keeps the service's current track list.
                    if(!service.getCurrentSource().equals("Favorites")){
                        service.setTrackIds(songIds);
                        service.setCurrentSource("Favorites");
                    }
                }catch (Exception e){

                }
                try {
                    // The song id comes from the SongViewHolder tag that the adapter sets on each
                    // row. The restart rule is the same as in playSong.
                    if(service.getCurrentSongId() != ((SongViewHolder) view.getTag()).itemId || !playing || playingUri){
                        service.playSong(((SongViewHolder) view.getTag()).itemId);
                    }
                }catch (Exception e){

                }

                openPlayer();
            }
        }catch (Exception e){

        }
    }

    /**
     * Removes a song from a list of favorites
     * @param songId id of song that is going to be removed from favorites
     */
    public void removeFromFavorites(long songId){
        try {
            if(bound){
                // refreshList rebuilds songIds without the removed song before the service gets
                // that list, and only when favorites are the current source.
                service.removeFavourite(songId);
                refreshList();
                if(service.getCurrentSource().equals("Favorites")){
                    service.setTrackIds(songIds);
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * refreshes list view. Should be called whenever data set in a list view changes.
     */
    public void refreshList(){
        // Each step sits in its own try block, so a failing step leaves the earlier results in
        // place and the later steps still run with whatever data they have.
        try {
            // Saved before the adapter is replaced and restored in the last step.
            listState = songList.onSaveInstanceState();
        }catch (Exception e){

        }
        try {
            allSongs = service.getSongs();
            // allSongs is sorted by title, with case ignored by upper-casing both sides;
            // showDetails searches it and the loop below matches favorites against it.
            Collections.sort(allSongs, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        }catch (Exception e){

        }
        try {
            favSongs = new ArrayList<Song>();
            favIds = service.getFavourites();
            // For each favorite id, the first song in allSongs with that id is added. Ids with no
            // matching song are skipped, and an id listed twice adds its song twice. The result
            // follows the favorites order until it is sorted below.
            for(int i = 0; i < favIds.size(); i++){
                for(int j = 0; j < allSongs.size(); j++){
                    if(favIds.get(i).longValue() == allSongs.get(j).getId()){
                        favSongs.add(allSongs.get(j));
                        break;
                    }
                }
            }
            String sortOrder = "";
            try{
                sortOrder = service.getSortFav();
            }catch (Exception e){

            }
            // "name", "album" and "artist" sort A to Z ignoring case, and "date" puts the most
            // recently added song first. "defaultorder", or any other value, keeps the favorites
            // order built above.
            if(sortOrder.equals("name")){
                Collections.sort(favSongs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                    }
                });
            }else if(sortOrder.equals("date")){
                Collections.sort(favSongs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        // Descending order: if b was added later, b - a is positive and b sorts
                        // before a.
                        return (int) (b.getDateAdded() - a.getDateAdded());
                    }
                });
            }else if(sortOrder.equals("album")){
                Collections.sort(favSongs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                    }
                });
            }else if(sortOrder.equals("artist")){
                Collections.sort(favSongs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                    }
                });
            }
        }catch (Exception e){

        }
        try {
            // songIds matches favSongs index for index, and the service walks it as its queue.
            songIds = new long[favSongs.size()];
            for(int i = 0; i < favSongs.size(); i++){
                songIds[i] = favSongs.get(i).getId();
            }
        }catch (Exception e){

        }
        try {
            adapter = new SongArtAdapter(Favorites.this, favSongs);
            songList.setAdapter(adapter);
        }catch (Exception e){

        }
        try {
            // Updates the service's queue only when favorites are what it is playing from, so the
            // queues of other sources are left alone.
            if(service.getCurrentSource().equals("Favorites")){
                service.setTrackIds(songIds);
            }
        }catch (Exception e){

        }
        try {
            String countSongs = Integer.toString(favSongs.size());
            // The singular word is used for exactly one song and the plural for zero or for more
            // than one, for example "Favorites : 3 songs".
            if(favSongs.size() == 1){
                countSongs = countSongs + " " + getResources().getString(R.string.song);
            }else {
                countSongs = countSongs + " " + getResources().getString(R.string.songs);
            }
            headerText.setText(getResources().getString(R.string.favorites) + " : " + countSongs);
        }catch (Exception e){

        }
        try {
            // Restores the scroll position saved at the start, so the new adapter does not jump to
            // the top.
            songList.onRestoreInstanceState(listState);
        }catch (Exception e){

        }
    }

    /**
     * Shows a dialog for creating a playlist
     */
    public void showCreatePlaylistDialog(){

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            builder.setTitle(getResources().getString(R.string.createplaylist));
            builder.setView(input);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = input.getText().toString();
                    // Only empty input is ignored; any other text, even spaces alone, creates a
                    // playlist.
                    if(bound && !text.equals("")){
                        service.createPlaylist(text);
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

        }catch (Exception e){

        }
    }

    /**
     * Shows a dialog for sorting favorites.
     */
    public void showSortDialog() {

        try {

            // The radio buttons are addressed below by child index 0 to 4, in the order name,
            // defaultorder, date, album, artist.
            RadioGroup rg = (RadioGroup) LayoutInflater.from(this).inflate(R.layout.sortfav, null);
            final AlertDialog ad = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.sortfav))
                    .setView(rg)
                    .show();

            String sortOrder = "";

            try {
                sortOrder = service.getSortFav();
            } catch (Exception e) {

            }

            // The current order is checked before the listener is attached at the next step, so
            // this setChecked call does not trigger setSortOrder.
            try {
                if (sortOrder.equals("name")) {
                    ((RadioButton) rg.getChildAt(0)).setChecked(true);
                } else if (sortOrder.equals("defaultorder")) {
                    ((RadioButton) rg.getChildAt(1)).setChecked(true);
                } else if (sortOrder.equals("date")) {
                    ((RadioButton) rg.getChildAt(2)).setChecked(true);
                } else if (sortOrder.equals("album")) {
                    ((RadioButton) rg.getChildAt(3)).setChecked(true);
                } else if (sortOrder.equals("artist")) {
                    ((RadioButton) rg.getChildAt(4)).setChecked(true);
                }
            } catch (Exception e) {

            }

            // Choosing any option applies it at once through setSortOrder and closes the dialog,
            // so the dialog has no OK button.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup rg, int checkedId) {
                    try {
                        if (checkedId == R.id.name) {
                            setSortOrder("name");
                        } else if (checkedId == R.id.defaultorder) {
                            setSortOrder("defaultorder");
                        } else if (checkedId == R.id.date) {
                            setSortOrder("date");
                        } else if (checkedId == R.id.album) {
                            setSortOrder("album");
                        } else if (checkedId == R.id.artist) {
                            setSortOrder("artist");
                        }

                        ad.cancel();
                    } catch (Exception e) {

                    }
                }
            });
        }catch (Exception e){

        }
    }

    /**
     * Toggles the state of sleep timer
     */
    public void toggleSleepTimer(){
        try {
            if(bound){
                // A non-zero value means a timer is running; the message shows it in whole minutes
                // by truncation, so 150000 gives 2.
                long timerMillis = service.getSleepTimer();
                if(timerMillis != 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.timeralreadyset));
                    builder.setMessage(getResources().getString(R.string.timerisrunningfor) + " " + Long.toString((timerMillis/(1000*60))) + " " + getResources().getString(R.string.minutes) + ", " +
                            getResources().getString(R.string.doyouwanttocanceltimer));

                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The timer is cancelled only when the user answers yes; no closes the
                            // dialog and leaves it running.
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

                }else {
                    showSleepTimerDialog();
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Shows dialog for setting timer for how long music should be played.
     */
    public void showSleepTimerDialog() {
        try {

            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            try {
                // The number-only keyboard just limits what can be typed; the OK handler still
                // checks the range.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            } catch (Exception e) {

            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sleeptimer2));
            builder.setView(input);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    long mins = 0;
                    try {

                        // Empty or non-numeric text throws here and leaves mins at 0, so nothing
                        // starts and no toast appears. Numbers outside 1 to 600 show a toast and
                        // are then skipped below.
                        mins = Long.parseLong(input.getText().toString());
                        if (mins < 1 || mins > 600) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enterbetween),
                                    Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {

                    }
                    if (mins > 0 && mins <= 600) {
                        if (bound) {
                            // valid input;
                            long milis = mins*1000*60;
                            // Minutes are converted to milliseconds, so 45 gives 45*1000*60 =
                            // 2,700,000.
                            service.startSleepTimer(milis);
                            Toast.makeText(Favorites.this.getApplicationContext(),
                                    getResources().getString(R.string.musicwillstopafter) + " " + Long.toString(mins) + " " + getResources().getString(R.string.minutes),
                                    Toast.LENGTH_SHORT).show();
                        }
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
        }catch (Exception e){

        }
    }

    /**
     * Opens player
     */
    public void openPlayer(){
        try {
            // Called by playSong and favsongclicked after playback is set up, so a tap always
            // lands on the player screen.
            launchIntent = new Intent(this.getApplicationContext(), PlayerActivity.class);
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch (Exception e){

            }
            startActivity(launchIntent);
        }catch (Exception e){

        }
    }

    /**
     * Expects a MainService.LocalBinder, the binder of a service in the same process; for any
     * other binder the cast fails and service stays unset.
     */
    private ServiceConnection serviceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) boundService;
                service = localBinder.getService();
            }catch (Exception e){

            }

            // refreshList runs before bound becomes true; it calls service directly, so the list
            // fills as soon as the connection is made.
            refreshList();

            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the flag; the service field keeps its old reference.
            bound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        try {
            // The update task compares the service's URI with this same value: when they are
            // equal, art is looked up by getCurrentAlbumId instead of by the URI's scheme.
            currentUri = Uri.parse("one://one");
        }catch (Exception e){

        }

        rootLayout = (LinearLayout) findViewById(R.id.root);

        songList = (ListView) findViewById(R.id.list);

        try {
            // Preferences are read once here, so a change to "keepscreenon" takes effect the next
            // time this activity is created.
            prefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();

            keepScreenOn = prefs.getBoolean("keepscreenon", false);
        }catch (Exception e){

        }

        try {
            if(keepScreenOn){
                // FLAG_KEEP_SCREEN_ON keeps the screen on only while this window is visible.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }catch (Exception e){

        }

        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (bound) {
                        service.playPrevious();
                    }
                }catch (Exception e){

                }
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (bound) {
                        // The icon and the flag flip before the service call so the button
                        // responds at once, and the update task later corrects both from
                        // service.isPlaying. Resuming replays the current song id through
                        // playSong.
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
                }catch (Exception e){

                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (bound) {
                        service.playNext();
                    }
                }catch (Exception e){

                }
            }
        });

        dotsButton = (ImageView) findViewById(R.id.dots);
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    //creating a popup menu
                    PopupMenu popup = new PopupMenu(Favorites.this, view);
                    //Inflating the Popup using xml file
                    Favorites.this.getMenuInflater().inflate(R.menu.popupmenu9, popup.getMenu());
                    popup.show();
                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            try{

                                if(item.getItemId() == R.id.sortfav){
                                    showSortDialog();
                                }else if(item.getItemId() == R.id.sleeptimer){
                                    toggleSleepTimer();
                                }else if(item.getItemId() == R.id.equalizer){
                                    try {
                                        // When getEqToUse returns 2, the system audio effect panel
                                        // opens if some installed activity handles it, otherwise a
                                        // toast says none was found. Any other value opens the
                                        // app's own Equalizer activity.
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
                                            launchIntent = new Intent(Favorites.this.getApplicationContext(), Equalizer.class);
                                            try {
                                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception e) {

                                            }
                                            startActivity(launchIntent);
                                        }
                                    }catch (Exception e){

                                    }
                                }else if(item.getItemId() == R.id.settings){
                                    try {
                                        launchIntent = new Intent(Favorites.this.getApplicationContext(), Settings.class);
                                        try {
                                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }catch (Exception e){

                                        }
                                        startActivity(launchIntent);
                                    }catch (Exception e){

                                    }
                                }else if(item.getItemId() == R.id.about){
                                    try {
                                        launchIntent = new Intent(Favorites.this.getApplicationContext(), About.class);
                                        try {
                                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }catch (Exception e){

                                        }
                                        startActivity(launchIntent);
                                    }catch (Exception e){

                                    }
                                }

                            }catch (Exception e){

                            }

                            return false;
                        }
                    });
                }catch (Exception e){

                }

            }
        });

        headerText = (TextView) findViewById(R.id.headertxt);
        albumArt = (ImageView) findViewById(R.id.albumart);
        songNameText = (TextView) findViewById(R.id.songname);
        artistNameText = (TextView) findViewById(R.id.artistname);

        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                try {
                    PopupMenu popup = new PopupMenu(Favorites.this, view);
                    //Inflating the Popup using xml file
                    Favorites.this.getMenuInflater().inflate(R.menu.popupmenu2, popup.getMenu());
                    popup.show();
                    // The row's SongViewHolder tag supplies the song id; it is captured as final
                    // so the menu listener can use it after this method has returned.
                    final long songId = ((SongViewHolder) view.getTag()).itemId;
                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.play) {
                                    playSong(songId);
                                } else if (item.getItemId() == R.id.playnext) {
                                    playNext(songId);
                                } else if (item.getItemId() == R.id.removefav) {
                                    removeFromFavorites(songId);
                                } else if (item.getItemId() == R.id.addtoplaylist) {
                                    showSongMenu(songId, view);
                                } else if (item.getItemId() == R.id.setring) {
                                    setAsRingtone(songId);
                                } else if (item.getItemId() == R.id.share) {
                                    shareSong(songId);
                                } else if (item.getItemId() == R.id.details) {
                                    showDetails(songId);
                                } else if (item.getItemId() == R.id.delete) {
                                    deleteSong(songId);
                                }
                            } catch (Exception e) {

                            }
                            return false;
                        }
                    });
                }catch (Exception e){

                }
                return false;
            }
        });

        timer = new Timer();
        // The Handler is created on the main thread here, so the posted runnables run there and
        // may touch views, while the Timer fires on its own background thread.
        handler = new Handler();

        updateTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bound) {
                            try {
                                // The icon is changed only when the service's state differs from
                                // the local flag, so a tick with no change does nothing.
                                if (playing != service.isPlaying()) {
                                    playing = service.isPlaying();
                                    if (playing) {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            }catch (Exception e){

                            }
                            try {
                                // A change of song id or URI triggers a refresh of title, artist
                                // and art; otherwise the tick stops here, so images are not
                                // decoded every 100 ms.
                                if (lastSongId != service.getCurrentSongId()||
                                        !currentUri.toString().equals(service.getCurrentUri().toString())) {
                                    lastSongId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();
                                    playingUri = service.isPlayingUri();
                                    // Title and artist come from the service, not from favSongs,
                                    // so they are right whatever source is playing.
                                    songNameText.setText(service.getTitle());
                                    artistNameText.setText(service.getArtist());
                                    if (!currentUri.toString().equals("one://one")) {
                                        // For a content URI, the art is read from the media
                                        // provider's album-art URI for service.getAlbumId; if it
                                        // is missing or unreadable, the default image is shown.
                                        if (currentUri.getScheme().equals("content")) {
                                            final Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = Favorites.this.getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // An inSampleSize of 2 decodes at half the width and
                                            // height, a quarter of the pixels, for the small
                                            // thumbnail.
                                            options.inSampleSize = 2;
                                            Uri uri = ContentUris.withAppendedId(artworkUri, service.getAlbumId());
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
                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                            try {
                                                mmr.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {

                                            }
                                            // If setDataSource failed or the file has no embedded
                                            // picture, artBytes is null; artBytes.length then
                                            // throws, and the catch falls back to the default
                                            // image.
                                            byte[] artBytes = mmr.getEmbeddedPicture();
                                            try {
                                                mmr.release();
                                                // The retriever is released before decoding because
                                                // the byte array is already copied out.
                                                albumBitmap = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, options);
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArt.setImageBitmap(albumBitmap);
                                            }
                                        } else {
                                            // Any other scheme has no art source here, so the
                                            // default image is shown.
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else {
                                        // Here the URI equals the value set in onCreate, so the
                                        // art is found through getCurrentAlbumId rather than
                                        // through the URI.
                                        final Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = Favorites.this.getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        Uri uri = ContentUris.withAppendedId(artworkUri, service.getCurrentAlbumId());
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
                            }catch (Exception e){

                            }
                        }
                    }
                });
            }
        };

        // The first run starts at once, then repeats every 100 ms until onDestroy cancels the
        // timer.
        timer.schedule(updateTask, 0, 100);

    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling stops further ticks, so no new update runnables are posted after the
            // activity is destroyed.
            timer.cancel();
        }catch (Exception e){

        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Passing 0, 0 removes the transition animation when leaving this screen, in line with
            // the no-animation flags on the launch intents.
            overridePendingTransition(0, 0);
        }catch (Exception e){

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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(Favorites.this, MainService.class);
            // Because the service is started as well as bound, it is not destroyed just because
            // onStop unbinds, so playback continues off this screen.
            startService(serviceIntent);
            // The bound check avoids a second bind when onStart runs while the connection is still
            // active.
            if(!bound){
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onStop() {
        try {
            // bound is cleared here too because onServiceDisconnected is not called for a normal
            // unbind; if unbindService throws, the flag is left as it was.
            unbindService(serviceConnection);
            bound = false;
        }catch (Exception e){

        }
        super.onStop();
    }


}
