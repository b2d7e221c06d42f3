/*
 * Runs music playback as an Android service. It owns the one MediaPlayer and the equalizer, bass
 * boost and virtualizer attached to its audio session. It holds the song, playlist and genre lists
 * read from MediaStore, and saves playback state, effect settings, sort orders, favourites and
 * ignored folders to SharedPreferences. onCreate restores the settings, loads the library, builds
 * the player and effects, and sets serviceReady; onStartCommand ignores notification, widget and
 * headset intents until that flag is set. playSong, playUri and pausePlayback each rebuild the
 * foreground notification and schedule widget refreshes, while onPrepared and onCompletion carry
 * playback forward through trackIds, queuedSongId, shuffle and repeat.
 */
package renvania.musicplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v7.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import power.amp.musicplayer.audioplayer.R;

/**
 * The service registers itself with the MediaPlayer and the AudioManager, so the focus,
 * completion, error and prepared callbacks below all run on this one instance and share its
 * fields.
 */
public class MainService extends Service
implements

AudioManager.OnAudioFocusChangeListener,
MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener,
MediaPlayer.OnPreparedListener
{

	/**
	 * onBind returns this same binder to every client, so all bound clients talk to one service
	 * instance.
	 */
	private IBinder binder = new LocalBinder();
	
	/**
	 * An in-process binder: getService hands the client the service object itself, so clients call
	 * its public methods directly rather than through IPC.
	 */
	public class LocalBinder extends Binder {
		MainService getService() {
			return MainService.this;
		}
	}
	
	//SharedPreferences
	SharedPreferences settings; SharedPreferences.Editor settingsEditor; SharedPreferences favPrefs; SharedPreferences.Editor favEditor;
	/**
	 * settings is the "mysettings" file. favPrefs and ignorePrefs store favourites and ignored
	 * folders under the keys "0" to "n-1", with their counts kept in settings as favcount and
	 * ignorefolderscount.
	 */
	SharedPreferences ignorePrefs; SharedPreferences.Editor ignoreEditor;
	
	//MediaPlayer
	MediaPlayer mediaPlayer;
	
	//Volume
	int leftVolume = 100; int rightVolume = 100;
	
	//Favourites
	int favCount;
	/**
	 * The in-memory copy of favPrefs, where index i matches key Integer.toString(i). addFavourite
	 * and removeFavourite keep it, favCount and the stored keys in step.
	 */
	ArrayList<Long> favIds;
	
	//Ignore folders
	ArrayList<String> ignoreFolders;
	
	//Songs, Playlists and Genres arraylists
	ArrayList<Song> songs;
	/**
	 * playlists and genres are replaced with new lists on every loadPlaylists or loadGenres call,
	 * so a list a caller got earlier does not see later changes.
	 */
	ArrayList<Playlist> playlists;
	ArrayList<Genre> genres;
	
	//AudioManager for audio focus onAudioFocusChange and headset buttons
	AudioManager audioManager; ComponentName headsetReceiver;
	
	//Handler for headset double click and triple click
	Handler headsetHandler;
	/**
	 * headsetRunnable dispatches the accumulated press count to handleHeadsetPress and then resets
	 * the count.
	 */
	Runnable headsetRunnable;
	/**
	 * Incremented per headset press in onStartCommand, which restarts a 500 ms delay on each
	 * press, so presses close together add up to one count.
	 */
	int headsetPressCount = 0;
	
	//Equalizer, BassBoost and Virtualizer
	Equalizer equalizer; short[] bandLevels; int[] bandCenterFreqs; String[] presetNames; short[] bandLevelRange; int presetCount = 0; int bandCount = 0;
	/**
	 * Null when the effect could not be created for the session; each setter checks for null
	 * before touching it.
	 */
	BassBoost bassBoost;
	/**
	 * The strength is kept in the 0 to 1000 range that setBassBoostStrength accepts and stores as
	 * the effect's rounded reading.
	 */
	boolean bassBoostEnabled = false; short bassBoostStrength = 0;
	/**
	 * Mirrors the virtualizer state the same way the bass boost fields do, restored in onCreate
	 * and saved in pausePlayback and onDestroy.
	 */
	Virtualizer virtualizer; boolean virtualizerEnabled = false; short virtualizerStrength = 0;
	/**
	 * currentPreset can hold a value outside 0 to presetCount-1 after manual band edits, because
	 * it is read back from Equalizer.getCurrentPreset. onCreate then applies the saved band levels
	 * instead of a preset.
	 */
	boolean eqEnabled = false; int currentPreset = 0;
	
	//Random object used for shuffle
	Random random;
	
	//Variable to hold audioSessionId
	int audioSessionId = 0;
		
	//Boolean to determine whether the service has created the media player and is ready
	boolean serviceReady = false;
		
	//'Sleep Timer' handlers and variables
	Timer sleepTimer; Handler sleepHandler; TimerTask sleepTask; boolean sleepFinished = false; long sleepDuration = 0;
	
	//String to hold the source
	String currentSource;
	
	//Playback related variables
	long previousSongId; long currentSongId;
	/**
	 * -1 means nothing is queued; playNext plays the queued id once and then clears it.
	 */
	long queuedSongId = -1;
	/**
	 * trackIds is the play order that playNext and playPrevious walk through; it starts as every
	 * loaded song in title order. resumePosition is in milliseconds.
	 */
	int resumePosition; boolean repeat = false; boolean shuffle = false; long trackIds[];	
	/**
	 * playingUri is true while an external Uri started by playUri is playing; the fresh-start path
	 * of playSong clears it. It decides whether titles and art come from the uri fields or from
	 * songs.
	 */
	boolean playingUri = false; Uri currentUri; String uriTitle = ""; String uriArtist = ""; String uriAlbum = ""; long uriAlbumId = 0;
	/**
	 * Art for Uri playback only; library songs reload their art from albumArtBaseUri on every
	 * notification or widget refresh.
	 */
	Bitmap albumArt = null;
	
	//Variables for details of song being played
	public Uri getCurrentUri() {
		// Returns the playing Uri only in Uri mode; otherwise it parses the same fixed literal
		// that onCreate first assigns to currentUri.
		if (playingUri) {
			return currentUri;
		}
		else {
			return Uri.parse("one://one");
		}
	}
	/**
	 * Returns the album id that playUri read for a content Uri; file and other schemes leave it
	 * unchanged, and it does not follow library playback (see getCurrentAlbumId).
	 */
	public long getAlbumId() {
		return uriAlbumId;
	}
	/**
	 * Callers use this to tell whether title, artist, album and duration come from the uri fields
	 * or from the songs list.
	 */
	public boolean isPlayingUri() {
		return playingUri;
	}
	
	/**
	 * songTitle is only a scratch result of getTitle. uriDisplayTitle is what getTitle returns in
	 * Uri mode, and playUri copies it into uriTitle in each scheme branch.
	 */
	String songTitle = ""; String uriDisplayTitle = "";
	/**
	 * Scratch result of getAlbum, cleared to an empty string before each lookup.
	 */
	String songAlbum = "";
	/**
	 * Scratch result of getArtist, cleared to an empty string before each lookup.
	 */
	String songArtist = "";
	
	//Pause and resume related variables
	boolean pausedByUser = false;
	/**
	 * Set only when a focus loss paused audio that was playing, so regaining focus resumes what
	 * the loss interrupted and not a pause the user made.
	 */
	boolean resumeOnFocus = false;
	
	//More variables
	boolean serviceStarted = false;
	
	//Content Resolver, Uri and Cursor
	ContentResolver contentResolver;
	/**
	 * Assigned by loadSongs together with contentResolver; other methods use contentResolver, so
	 * loadSongs must run before them, as onCreate does.
	 */
	Uri songsUri;
	
	//Album art
	Uri albumArtBaseUri; Uri albumArtUri; InputStream artStream; Bitmap albumBitmap;
	/**
	 * onCreate sets inSampleSize to 2, so decoded art is half width and half height, which is a
	 * quarter of the pixels, for the notification and widget images.
	 */
	BitmapFactory.Options bitmapOptions;
	
	//MusicService Notification
	NotificationManager notificationManager;
	/**
	 * Like notifyView and notifyViewBig, the builder is rebuilt from scratch on each playSong,
	 * playUri and pausePlayback call rather than being updated.
	 */
	NotificationCompat.Builder notificationBuilder;
	/**
	 * The compact layout; its pause button icon is switched between the pause and play selectors
	 * by the method that builds it.
	 */
	RemoteViews notifyView;
	/**
	 * The expanded layout, attached through notification.bigContentView after build().
	 */
	RemoteViews notifyViewBig;
	/**
	 * The notification last passed to startForeground.
	 */
	Notification notification;
	
	//Widgets
	RemoteViews widget1View;
	/**
	 * Both widget views are rebuilt whole inside the delayed runnables of updateWidget1 and
	 * updateWidget2.
	 */
	RemoteViews widget2View;
	
	//Variables for MainActivity
	String sortSongs = "name"; public String getSortSongs() { return sortSongs; }
	/**
	 * The sort fields are only stored, handed out and saved here (in pausePlayback and onDestroy);
	 * this class does not sort by them.
	 */
	String sortAlbums = "name"; public String getSortAlbums() { return sortAlbums; }
	/**
	 * Has no getter or setter, and onCreate resets it to "track" instead of reading the saved
	 * value.
	 */
	String sortAlbumTracks = "track";
	String sortArtists = "name"; public String getSortArtists() { return sortArtists; }
	String sortFav = "defaultorder"; public String getSortFav() { return sortFav; }
	String sortGenre = "name"; public String getSortGenre() { return sortGenre; }
	String sortPlaylistSongs = "defaultorder"; public String getSortPlaylistSongs() { return sortPlaylistSongs; }
	String sortFolder = "name"; public String getSortFolder() { return sortFolder; }
	String sortFolderSongs = "name"; public String getSortFolderSongs() { return sortFolderSongs; }

	//Variable for sleep timer
	public long getSleepTimer() {
		// Returns the period last scheduled, not the time left. It is zeroed by cancelSleepTimer,
		// and by onCompletion when the timer's end pauses playback.
		return sleepDuration;
	}
	
	//Headset button handling
	public int getHeadset1Press() { return headset1Press; }
	/**
	 * Returns the action code for a double press; see handleHeadsetPress for the codes.
	 */
	public int getHeadset2Press() { return headset2Press; }
	public int getHeadset3Press() { return headset3Press; }
	/**
	 * Action codes read by handleHeadsetPress: 1 toggles play and pause, 2 plays the next track, 3
	 * plays the previous one, and any other value does nothing.
	 */
	int headset1Press; int headset2Press; int headset3Press;
	
	//Preference
	boolean headsetControls = true; public boolean isHeadsetControls() { return headsetControls; }	
	/**
	 * Only stored and saved in this class.
	 */
	int eqToUse = 1; public int getEqToUse() { return eqToUse; }
	/**
	 * Given in seconds; loadSongs multiplies it by 1000 before comparing it with the MediaStore
	 * duration in milliseconds, so 60 hides tracks shorter than 60000 ms.
	 */
	int minClipDuration = 60; public int getMinClipDuration() { return minClipDuration; }
	/**
	 * Must match ignoreFolders.size(), because the add and remove methods loop to this count and
	 * the keys "0" to "count-1" follow it.
	 */
	int ignoreFolderCount = 0; public int getIgnoreFolderCount() {	return ignoreFolderCount; }
	public ArrayList<String> getIgnoreFolders() { return ignoreFolders;	}
	boolean pauseOnHeadphones = true; public boolean isPauseOnHeadphones() { return pauseOnHeadphones; }
	boolean resumeOnHeadphones = false; public boolean isResumeOnHeadphones() { return resumeOnHeadphones; }
	/**
	 * Kept between -100 and 100. A positive value lowers the left channel and a negative value
	 * lowers the right: 30 gives left 70 and right 100, and -25 gives left 100 and right 75.
	 */
	int channelBalance = 0; public int getChannelBalance() { return channelBalance;	}
	/**
	 * When set, any focus loss, including one that only allows ducking, pauses playback that is
	 * running.
	 */
	boolean pauseOnAudioFocus = true; public boolean isPauseOnAudioFocus() { return pauseOnAudioFocus; }
	/**
	 * Consulted only for AUDIOFOCUS_GAIN, and then only if resumeOnFocus was set by an earlier
	 * focus pause.
	 */
	boolean resumeOnAudioFocus = true; public boolean isResumeOnAudioFocus() { return resumeOnAudioFocus;	}
	
	
	
	/**
	 * Looks the id up in songs, deletes its MediaStore row and then its file, and reloads songs,
	 * playlists and genres, since those lists all refer to songs. An unknown id returns before any
	 * reload.
	 */
	public void deleteSong(long trackToDelete) {
		try {
		  long songId; String songPath; boolean found = false;
		  for (int i=0; i< songs.size(); i++) {
		    if (trackToDelete==songs.get(i).getId()) {
		     songId = songs.get(i).getId();
		      songPath = songs.get(i).getPath();
		   	  found = true;
		      try {
		        // If the provider delete throws, the file removal is skipped; the lists are still
		        // reloaded because found is already true.
		        contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "=?", new String[]{Long.toString(songId)}); 
		        new File(songPath).delete();
		      } catch (Exception e) {}
		      break;
		    }
		  }
		  if (!found) { return; }
		  loadSongs();
		  loadPlaylists();
  	      loadGenres();
		} catch (Exception e) {}
	}
	/**
	 * Membership is checked against the cached Playlist, so a song already listed is not inserted
	 * again. The new row gets the last play order plus one (last 4 gives 5), and playlists reload
	 * only when an insert was attempted.
	 */
	public void addSongToPlaylist(long trackIdToAdd, long playlistId) {
		try {
		  boolean songFound = false; long lastPlayOrder;
	      Playlist pl = getPlaylist(playlistId);
	      if (pl != null) {
    	      for (int i=0; i< pl.getSongCount(); i++) {
    		    if (trackIdToAdd == pl.getSongIds().get(i)) {
	    	      songFound = true;
	    	      break; 
	    	    }
	    	  }
  	          if (!songFound) {
	   	        try {
	  	         lastPlayOrder = pl.getLastPlayOrder();
	   	         ContentValues values = new ContentValues();
	   	         // The members table of the playlist on the external volume; inserting here adds
	   	         // the song to that playlist.
	   	         Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
	   	         values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, trackIdToAdd);
		         values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, (lastPlayOrder+1L));
		         contentResolver.insert(uri, values);
	   	        } catch (Exception e) {}
	    	    loadPlaylists();
	          }
	      }
		} catch (Exception e) {}
	}
	/**
	 * The where clause matches every member row with that audio id, so duplicates of the song in
	 * the playlist are all removed. An id missing from the cached list does nothing.
	 */
	public void removeSongFromPlaylist(long trackIdToRemove, long playlistId) {
		try {
		  if (getPlaylist(playlistId) != null) {
			try {
			  Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
			  contentResolver.delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{Long.toString(trackIdToRemove)});
			} catch (Exception e) {}
			loadPlaylists();
		  }
		} catch (Exception e) {}
	}
	/**
	 * Renames only ids found in the cached playlists. Zero rows updated or an exception shows the
	 * same error toast, and the list is reloaded either way.
	 */
	public void renamePlaylist(long idToRename, String newName) {
		try {
		  boolean found = false;
	      for (int i = 0; i< getPlaylists().size(); i++) {
	    	  if (idToRename == getPlaylists().get(i).getId()) {
	    		found = true;
	    		break;
	    	  }
	      }
	      if (!found) { return; }
		  try {
	        ContentValues values = new ContentValues();
		    values.put(MediaStore.Audio.Playlists.NAME, newName);
		    int rowsAffected = contentResolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Playlists._ID + "=?",new String[]{Long.toString(idToRename)});
		    // An update can succeed without throwing yet match no row, so the row count is checked
		    // as well as the exception path.
		    if (rowsAffected <= 0) {
			  Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorrenamingpl), Toast.LENGTH_SHORT).show(); 
		     }
	      } catch (Exception e) {
		    Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorrenamingpl), Toast.LENGTH_SHORT).show();
		    }
		  loadPlaylists();
		} catch (Exception e) {}
	}
	/**
	 * Like renamePlaylist, it ignores ids not in the cached list and reloads playlists after the
	 * delete, whether or not the delete succeeded.
	 */
	public void deletePlaylist(long idToDelete) {
		try {
		  boolean found = false;
	      for (int i = 0; i< getPlaylists().size(); i++) {
	    	  if (idToDelete == getPlaylists().get(i).getId()) {
	    		found = true;
	    		break;
	    	  }
	      }
	      if (!found) { return; }
		  try {
		    contentResolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists._ID + "=?", new String[]{Long.toString(idToDelete)});
	      } catch (Exception e) {}
		  loadPlaylists();
		} catch (Exception e) {}
	}
	
	/**
	 * Rebuilds songs from every external MediaStore audio row, drops rows whose parent folder is
	 * ignored or whose duration is under minClipDuration, and sorts by title. It also sets
	 * contentResolver and songsUri, which later calls depend on.
	 */
	public void loadSongs() {
		
		try {
			
			//Initialize the songs array list
			songs = new ArrayList<Song>();
			
			//Get ContentResolver
			contentResolver = getContentResolver();
			
			//Get songs
			songsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			
			//Make cursor
			Cursor songCursor = contentResolver.query(songsUri, null, null, null, null);
			
			//Iterate over result set
			if(songCursor!=null && songCursor.moveToFirst()){
				
			//Get columns for required data
			int idColumnTitle = songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
			// The columns are resolved once per query, before the row loop, and reused for every
			// row.
			int idColumnId = songCursor.getColumnIndex(MediaStore.Audio.Media._ID);
			int idColumnArtist = songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			//Extra - album and duration of song
			int idColumnAlbum = songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
			int idColumnAlbumId = songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
			int idColumnDuration = songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
			int idColumnSongData = songCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			int idColumnDateAdded = songCursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
			int idColumnTrackNumber = songCursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
			
			//Add songs to list
			 do {
				 long thisId = songCursor.getLong(idColumnId);
				 String thisTitle = songCursor.getString(idColumnTitle);
				 String thisArtist = songCursor.getString(idColumnArtist);
				 
				 //Album
				 String thisAlbum = songCursor.getString(idColumnAlbum);
				 
				 //Get album id
				 long albumId = songCursor.getLong(idColumnAlbumId);
				 
				 //Duration
				 long thisDuration = songCursor.getLong(idColumnDuration);
				 
				 //Data
				 String thisPath = songCursor.getString(idColumnSongData);
				 
				 //Date added
				 long thisDateAdded = songCursor.getLong(idColumnDateAdded);
				 
				 //Track number
				 int songTrack = songCursor.getInt(idColumnTrackNumber);
				 
				 //Check whether this song's folder is ignored
				 if (!isIgnoredFolder(thisPath)) {
	              // A track of 45000 ms with minClipDuration 60 fails 45000 >= 60000 and is
	              // skipped; a track of exactly 60000 ms is kept.
	              if (thisDuration >= (minClipDuration*1000)) {
	            	  songs.add(new Song(thisId, thisTitle, thisArtist, thisAlbum, albumId, thisDuration, thisPath, thisDateAdded, songTrack));
	              }
				 }
				
			 }
			 while (songCursor.moveToNext());
			}
			
			//close cursor
			if (songCursor!=null) {
	  		    songCursor.close();
			}
			
		} catch (Exception e) {}
		
		//Sort by name
		try {
		  // Titles are compared after upper-casing, so "abba" and "ABBA" tie. Collections.sort is
		  // stable, so tied titles keep their MediaStore order.
		  Collections.sort(songs, new Comparator(){
			  public int compare(Object a, Object b){
				  String songA = ((Song)a).getTitle().toUpperCase();
				  String songB = ((Song)b).getTitle().toUpperCase();
				  return songA.compareTo(songB);
			  }
		  });
		} catch (Exception e) {}
		
	}
	public ArrayList<Song> getSongs() { return songs; }
	/**
	 * Reads every external playlist and queries its members for audio_id, album_id and play_order,
	 * building parallel lists of ids and orders. The Playlist's art album id is the last member's
	 * album id, or the last valid one before it. Uses contentResolver, so loadSongs must have run
	 * first.
	 */
	public void loadPlaylists() {
		
		try {
			//Initialize playlists arraylist
			playlists = new ArrayList<Playlist>();
			
			//Load playlists
			Cursor plCursor = contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null);
			// A null cursor or no rows leaves playlists empty but still sorted below.
			if (plCursor != null && plCursor.moveToFirst()) {
				int nameColumn = plCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
				int idColumn = plCursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
								
				//Add playlists to arraylist
				do {
					//ArrayLists to hold the play order and audioIds
					ArrayList<Integer> playOrder;
					ArrayList<Long> audioIds;
					long playlistId = plCursor.getLong(idColumn);
					String playlistName = plCursor.getString(nameColumn);
					audioIds = new ArrayList<Long> ();
					playOrder = new ArrayList<Integer> ();
					long artAlbumId = -1;
					Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
					// Naming the three columns keeps the member query small; getColumnIndex then
					// resolves them by the same literal names.
					Cursor memberCursor = contentResolver.query(membersUri, new String[]{"audio_id", "album_id", "play_order"}, null, null, null);
					if (memberCursor != null && memberCursor.moveToFirst()) {
					    int idIndex = memberCursor.getColumnIndex("audio_id");
					    int orderIndex = memberCursor.getColumnIndex("play_order");
					    int albIndex = memberCursor.getColumnIndex("album_id");
					    //Entries without an album id keep the last valid one
					    long previousAlbumId = -1;
					    do {
						   long audioId = memberCursor.getLong(idIndex);
						   int order = memberCursor.getInt(orderIndex);
						   artAlbumId = memberCursor.getLong(albIndex);
						   audioIds.add(audioId);
		   			       playOrder.add(order);
						   // Example: album ids 7, 0, 0 become 7, 7, 7, giving art album 7. Ids 0
						   // then 5 give -1 then 5. A playlist with no members keeps artAlbumId at
						   // -1.
						   if (artAlbumId <= 0) { 
							    artAlbumId = previousAlbumId;
							    }
						   previousAlbumId = artAlbumId;
					      } while (memberCursor.moveToNext());
				    }
					if (memberCursor != null)
						   memberCursor.close();
				    // playOrder and audioIds are parallel lists in the cursor's row order.
				    playlists.add(new Playlist(playlistId, playlistName, playOrder, audioIds, artAlbumId));
				 }
				 while (plCursor.moveToNext());
		     }
		     if (plCursor!=null) {
				 plCursor.close();
			 }
		} catch (Exception e) {}
		
		//Sort by name
		try {
		// Sorted by upper-cased name like the songs, so playlist order is independent of
		// MediaStore ids.
		Collections.sort(playlists, new Comparator(){
			  public int compare(Object a, Object b){
				  String playlistA = ((Playlist)a).getName().toUpperCase();
				  String playlistB = ((Playlist)b).getName().toUpperCase();
				  return playlistA.compareTo(playlistB);
			  }
		  });
		} catch (Exception e){}
		
	}
	/**
	 * Builds genres from MediaStore and collects the _ID column of each genre's members table. It
	 * calls getContentResolver() itself, so unlike loadPlaylists it does not need loadSongs first.
	 * Genres are not sorted.
	 */
	public void loadGenres() {
		
		try {
				//Initialize genres arraylist
				genres = new ArrayList<Genre>();	
					
				//Get genres
				Cursor gCursor = getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, null, null, null, null);
				
				//If gCursor is not null
				if (gCursor != null && gCursor.moveToFirst()) {
					//Columns
					do {
						int nameColumn = gCursor.getColumnIndex(MediaStore.Audio.Genres.NAME);
						int idColumn = gCursor.getColumnIndex(MediaStore.Audio.Genres._ID);
						
						String name = gCursor.getString(nameColumn);
						String idString = gCursor.getString(idColumn);
						// The id is read as a string and parsed; a value that does not parse
						// throws, and the outer catch ends loading with the genres added so far.
						long id = Long.parseLong(idString);
						
						ArrayList<Long> songIds = new ArrayList<Long> ();
						Uri gplUri = MediaStore.Audio.Genres.Members.getContentUri("external", id);
						Cursor gplCursor = getContentResolver().query(gplUri, null, null, null, null);
						if (gplCursor != null && gplCursor.moveToFirst()) {
							int gplIdColumn = gplCursor.getColumnIndex(MediaStore.Audio.Genres.Members._ID);
						    do {
						    	songIds.add(gplCursor.getLong(gplIdColumn));
						    } while (gplCursor.moveToNext());
						}
						if (gplCursor != null) {
							gplCursor.close();
						}
						
						genres.add(new Genre(id, name, songIds));
					} while (gCursor.moveToNext());
				}
				if (gCursor != null) {
				  gCursor.close();
				}
		}
		catch(Exception e){}
	}
	
	/**
	 * A linear search by id; returns null when the id is absent or songs is null (the exception is
	 * caught).
	 */
	public Song getSong(long songId) {
	  try {
		  for (int i=0; i< songs.size(); i++) {
			  if (songs.get(i).getId() == songId) {
				  return songs.get(i);
			  } 
		  }
		  return null;
	  } catch (Exception e) { return null; }
	}
	/**
	 * A linear search of the cached playlists; null when the id is absent, which the playlist
	 * editors use as a membership check.
	 */
	public Playlist getPlaylist(long playlistId) {
	  try {
		  for (int i=0; i< playlists.size(); i++) {
			  if (playlistId == playlists.get(i).getId()) {
			     return playlists.get(i); 
			  }
		  }
		  return null;
	  } catch (Exception e) { return null; }
	}
	public ArrayList<Playlist> getPlaylists() { return playlists; }
	public ArrayList<Genre> getGenres() { return genres; }
	
	/**
	 * Starts from trackIds[0], then steps one back from currentSongId and wraps at the front. With
	 * [10,20,30]: current 20 plays 10, current 10 plays 30, and an id not in the array plays 10.
	 * Shuffle and the queue are ignored.
	 */
	public void playPrevious() {
		try {
		  long playSongId = -1;
		  if (trackIds != null && trackIds.length > 0) {
	        playSongId = trackIds[0];
		  }
		  for(int i=0; i< trackIds.length; i++) {
			if (currentSongId == trackIds[i]) {
			  if(i == 0)
			    playSongId = trackIds[trackIds.length-1];
			  else
			    playSongId = trackIds[i-1];
			}
		  }
		  playSong(playSongId);
		} catch (Exception e) {}
	}

	/**
	 * The queue wins first. Otherwise shuffle picks random entries until one differs from the
	 * current id, and sequential mode steps forward and wraps. With [10,20,30]: current 30 plays
	 * 10. With a single entry, shuffle falls through to sequential mode and replays it.
	 */
	public void playNext() {
		try {
		  
		  if (queuedSongId != -1) {
			playSong(queuedSongId);
			queuedSongId = -1;
		  }
		  else {
			
		      // The length check keeps the random loop off a one-track list, where no other id
		      // could be drawn.
		      if (shuffle && trackIds.length > 1) {
		        long playSongId = currentSongId;
		        while (playSongId == currentSongId) {
				   playSongId = trackIds[random.nextInt(trackIds.length)];
			    }
		        playSong(playSongId);
		      }
			  else {
				long playSongId = -1;
				if (trackIds != null && trackIds.length > 0) {
				  playSongId=trackIds[0];
				}
				
				for(int i=0; i< trackIds.length; i++) {
				  if(currentSongId == trackIds[i]) {
				    if(i == trackIds.length-1)
				      playSongId = trackIds[0];
				     else
				      playSongId = trackIds[i+1];
				  }
				}
				playSong(playSongId);
			  }
		  }
		} catch (Exception e) {}
	}

	/**
	 * If the id is current and the user paused, playback resumes in place; otherwise the player is
	 * reset and prepared asynchronously, and onPrepared starts it. Either way it updates the ids,
	 * rebuilds the foreground notification and widgets, re-registers the media button receiver,
	 * requests focus and applies the channel volume.
	 */
	public void playSong(long songId) {
		
		try {
		  // Nothing, not even the notification, happens without a player and a non-empty library;
		  // the receiver, focus and volume steps after this block still run.
		  if (mediaPlayer != null && songs != null && songs.size() > 0) {
		    // This path also resumes a paused Uri stream: notification and widget buttons call
		    // playSong(currentSongId), and since playingUri stays true, the uri details are shown
		    // again.
		    if (songId==currentSongId && pausedByUser) {
			    //If it's coming from pausing
			    try {
				   // A stored position at or past the track's duration is ignored, so the track
				   // resumes from where the player stopped.
				   if (resumePosition > 0 && resumePosition < getDuration()) 
				    { 
				     //Play song from resume position
					 mediaPlayer.seekTo(resumePosition);
					 resumePosition = 0;
				    }
			       mediaPlayer.start();
				} catch (Exception e) {}
			 }
  		   else {
  			    //Fresh playing
  			    if (songId != currentSongId) { resumePosition = 0; }
  			    // A same-id call that is not a user resume keeps resumePosition. For example,
  			    // after onCreate restores cursongid and cursongpos, the first playSong of that id
  			    // reaches onPrepared with both ids equal and seeks to the saved spot.
  			    try {
  			     playingUri = false;
		         mediaPlayer.reset();
		         Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
		         mediaPlayer.setDataSource(getApplicationContext(), trackUri);
		         // start() is not called here; onPrepared starts playback once preparation
		         // completes.
		         mediaPlayer.prepareAsync();
  			    } catch (Exception e) {}
		     }
			// onPrepared compares these two, and they are equal only when the same id is played
			// again, which is when a kept resumePosition should be applied.
			previousSongId = currentSongId;
		    currentSongId = songId;
		    // Cleared here so that a later playSong of the same id restarts the track unless
		    // pausePlayback runs first.
		    pausedByUser = false;
		    
		    notifyView = new RemoteViews(getPackageName(), R.layout.notifylayout);
		    notifyViewBig = new RemoteViews(getPackageName(), R.layout.notifylayoutbig);
			notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			
			Intent notIntent = new Intent(this, MainActivity.class);
			notIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			notIntent.setAction(Intent.ACTION_MAIN);
			notIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notIntent.putExtra("intent", "startfromnotify");
			// Each PendingIntent gets its own request code (0 to 4). With FLAG_UPDATE_CURRENT,
			// intents that differ only in extras would otherwise share one PendingIntent and
			// overwrite each other's extras.
			PendingIntent pendInt = PendingIntent.getActivity(this, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent notIntentPrev = new Intent(this, MainService.class);  
			notIntentPrev.putExtra("notprev", true);
			// The service intents come back to onStartCommand, which checks the notprev, notpause,
			// notnext and notclose extras.
			PendingIntent pendIntPrev = PendingIntent.getService(this, 1, notIntentPrev, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent notIntentPause = new Intent(this, MainService.class);  
			notIntentPause.putExtra("notpause", true);
			PendingIntent pendIntPause = PendingIntent.getService(this, 2, notIntentPause, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent notIntentNext = new Intent(this, MainService.class);  
			notIntentNext.putExtra("notnext", true);
			PendingIntent pendIntNext = PendingIntent.getService(this, 3, notIntentNext, PendingIntent.FLAG_UPDATE_CURRENT);
			
		
			Intent notIntentClose = new Intent(this, MainService.class);  
			notIntentClose.putExtra("notclose", true);
			PendingIntent pendIntClose = PendingIntent.getService(this, 4, notIntentClose, PendingIntent.FLAG_UPDATE_CURRENT);
			
			notificationBuilder = new NotificationCompat.Builder(this);
			
			notificationBuilder.setContentIntent(pendInt);
			notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
			notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
			// An ongoing notification cannot be swiped away; the close button sends notclose,
			// which calls stopForeground(true).
			notificationBuilder.setOngoing(true);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
					
			notificationBuilder.setContent(notifyView);
			notifyView.setOnClickPendingIntent(R.id.notifyprev, pendIntPrev);
			notifyView.setOnClickPendingIntent(R.id.notifypause, pendIntPause);
			notifyView.setOnClickPendingIntent(R.id.notifynext, pendIntNext);
			notifyView.setOnClickPendingIntent(R.id.notifyclose, pendIntClose);
			
			notifyViewBig.setOnClickPendingIntent(R.id.notifyprevbig, pendIntPrev);
			notifyViewBig.setOnClickPendingIntent(R.id.notifypausebig, pendIntPause);
			notifyViewBig.setOnClickPendingIntent(R.id.notifynextbig, pendIntNext);
			notifyViewBig.setOnClickPendingIntent(R.id.notifyclosebig, pendIntClose);
			
			if (playingUri) {
				notifyView.setTextViewText(R.id.notifytv1, uriTitle);
				notifyView.setTextViewText(R.id.notifytv2, uriArtist);
				notifyView.setTextViewText(R.id.notifytv3, uriAlbum);
				notifyViewBig.setTextViewText(R.id.notifytv1big, uriTitle);
				notifyViewBig.setTextViewText(R.id.notifytv2big, uriArtist);
				notifyViewBig.setTextViewText(R.id.notifytv3big, uriAlbum);
				if (albumArt == null) {
					notifyView.setImageViewResource(R.id.notifyimg, R.drawable.notify_albumart);
					notifyViewBig.setImageViewResource(R.id.notifyimgbig, R.drawable.notify_albumart_big);
				} else {
					notifyView.setImageViewBitmap(R.id.notifyimg, albumArt);
					notifyViewBig.setImageViewBitmap(R.id.notifyimgbig, albumArt);
				}
			} else {
			    // If the current id is not in songs, indexOfSong returns -1 and get(-1) throws.
			    // The outer catch then skips the notification and widgets, but the receiver, focus
			    // and volume steps below still run.
			    notifyView.setTextViewText(R.id.notifytv1, songs.get(indexOfSong(currentSongId)).getTitle());
				notifyView.setTextViewText(R.id.notifytv2, songs.get(indexOfSong(currentSongId)).getArtist());
				notifyView.setTextViewText(R.id.notifytv3, songs.get(indexOfSong(currentSongId)).getAlbum());
				
				notifyViewBig.setTextViewText(R.id.notifytv1big, songs.get(indexOfSong(currentSongId)).getTitle());
				notifyViewBig.setTextViewText(R.id.notifytv2big, songs.get(indexOfSong(currentSongId)).getArtist());
				notifyViewBig.setTextViewText(R.id.notifytv3big, songs.get(indexOfSong(currentSongId)).getAlbum());
				
				 try {
				    // The art Uri is the album art base with the current song's album id appended;
				    // any failure, or an id of -1, falls back to the default drawable.
				    albumArtUri = ContentUris.withAppendedId(albumArtBaseUri, getCurrentAlbumId());
			 		artStream = contentResolver.openInputStream(albumArtUri);
				    albumBitmap = BitmapFactory.decodeStream(artStream, null, bitmapOptions);
				    artStream.close();
				   } catch (Exception e) {
				    albumBitmap = null;
				   }
				   if (albumBitmap == null) {
					   notifyView.setImageViewResource(R.id.notifyimg, R.drawable.notify_albumart);
					   notifyViewBig.setImageViewResource(R.id.notifyimgbig, R.drawable.notify_albumart_big);
				   }
				   else {
					   notifyView.setImageViewBitmap(R.id.notifyimg, albumBitmap);
					   notifyViewBig.setImageViewBitmap(R.id.notifyimgbig, albumBitmap);
				   }
			}
			
			try {
			 // Shows the pause icon because playback is starting; pausePlayback sets the play icon
			 // instead.
			 notifyView.setImageViewResource(R.id.notifypause, R.drawable.notifypauseselector);
			 notifyViewBig.setImageViewResource(R.id.notifypausebig, R.drawable.notifypauseselector);
			} catch (Exception e) {}
			notification = notificationBuilder.build();
	        // The expanded view is attached directly to the built notification, after build().
	        notification.bigContentView = notifyViewBig;
			// playSong, playUri and pausePlayback all use the same id, so each call replaces the
			// one foreground notification instead of adding another.
			startForeground(1234, notification);
			
		    // Both refreshes are delayed by 150 ms, so they read playback state after this call
		    // returns.
		    updateWidget1();
		    updateWidget2();
		  }
		} catch (Exception e) {}
		
		//Register headset button
		try {
		  // The unregister and register run even when the block above failed or was skipped, so
		  // each play call registers headsetReceiver again.
		  audioManager.unregisterMediaButtonEventReceiver(headsetReceiver);	
		} catch (Exception e) {}
		try {
		  audioManager.registerMediaButtonEventReceiver(headsetReceiver);
		} catch (Exception e) {}
		try {
		  // Focus is requested again on each play; losses and gains then arrive in
		  // onAudioFocusChange.
		  audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		} catch (Exception e) {}
		
		//Set channel balance
		try {
		  // MediaPlayer volumes run from 0.0 to 1.0, so a balance of 30 sets left 0.70 and right
		  // 1.00.
		  mediaPlayer.setVolume(leftVolume/100.0f, rightVolume/100.0f);
		} catch (Exception e) {}
	     
	}
	
	/**
	 * Saves the position, pauses, and marks the pause as the user's so the next
	 * playSong(currentSongId) resumes in place. It then rebuilds the notification with the play
	 * icon, refreshes the widgets, and writes playback, effect, sort and band settings to
	 * preferences.
	 */
	public void pausePlayback() {
		
		if (mediaPlayer != null) {
		   try {
		    // A position outside 0 to the duration leaves the previous resumePosition unchanged.
		    if (mediaPlayer.getCurrentPosition() >= 0 && mediaPlayer.getCurrentPosition() <= getDuration())
			    { resumePosition = mediaPlayer.getCurrentPosition(); }
		    if (mediaPlayer.isPlaying())
		        { mediaPlayer.pause(); }	
		    // Set even when nothing was playing, so a later play of the same id takes the resume
		    // path.
		    pausedByUser = true;
		   } catch (Exception e) {}
		}
		
		try {
			
			notifyView = new RemoteViews(getPackageName(), R.layout.notifylayout);
			notifyViewBig = new RemoteViews(getPackageName(), R.layout.notifylayoutbig);
			notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			
			Intent notIntent = new Intent(this, MainActivity.class);
			notIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			notIntent.setAction(Intent.ACTION_MAIN);
			notIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notIntent.putExtra("intent", "startfromnotify");
			PendingIntent pendInt = PendingIntent.getActivity(this, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			
			Intent notIntentPrev = new Intent(this, MainService.class);  
			notIntentPrev.putExtra("notprev", true);
			PendingIntent pendIntPrev = PendingIntent.getService(this, 1, notIntentPrev, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent notIntentPause = new Intent(this, MainService.class);  
			notIntentPause.putExtra("notpause", true);
			PendingIntent pendIntPause = PendingIntent.getService(this, 2, notIntentPause, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent notIntentNext = new Intent(this, MainService.class);  
			notIntentNext.putExtra("notnext", true);
			PendingIntent pendIntNext = PendingIntent.getService(this, 3, notIntentNext, PendingIntent.FLAG_UPDATE_CURRENT);
			
		
			Intent notIntentClose = new Intent(this, MainService.class);  
			notIntentClose.putExtra("notclose", true);
			PendingIntent pendIntClose = PendingIntent.getService(this, 4, notIntentClose, PendingIntent.FLAG_UPDATE_CURRENT);
			
			notificationBuilder = new NotificationCompat.Builder(this);
			
			notificationBuilder.setContentIntent(pendInt);
			notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
			notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
			notificationBuilder.setOngoing(true);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		    		
			notificationBuilder.setContent(notifyView);
			notifyView.setOnClickPendingIntent(R.id.notifyprev, pendIntPrev);
			notifyView.setOnClickPendingIntent(R.id.notifypause, pendIntPause);
			notifyView.setOnClickPendingIntent(R.id.notifynext, pendIntNext);
			notifyView.setOnClickPendingIntent(R.id.notifyclose, pendIntClose);
			
			notifyViewBig.setOnClickPendingIntent(R.id.notifyprevbig, pendIntPrev);
			notifyViewBig.setOnClickPendingIntent(R.id.notifypausebig, pendIntPause);
			notifyViewBig.setOnClickPendingIntent(R.id.notifynextbig, pendIntNext);
			notifyViewBig.setOnClickPendingIntent(R.id.notifyclosebig, pendIntClose);
			
			if (playingUri) {
				notifyView.setTextViewText(R.id.notifytv1, uriTitle);
				notifyView.setTextViewText(R.id.notifytv2, uriArtist);
				notifyView.setTextViewText(R.id.notifytv3, uriAlbum);
				notifyViewBig.setTextViewText(R.id.notifytv1big, uriTitle);
				notifyViewBig.setTextViewText(R.id.notifytv2big, uriArtist);
				notifyViewBig.setTextViewText(R.id.notifytv3big, uriAlbum);
				if (albumArt == null) {
					notifyView.setImageViewResource(R.id.notifyimg, R.drawable.notify_albumart);
					notifyViewBig.setImageViewResource(R.id.notifyimgbig, R.drawable.notify_albumart_big);
				} else {
					notifyView.setImageViewBitmap(R.id.notifyimg, albumArt);
					notifyViewBig.setImageViewBitmap(R.id.notifyimgbig, albumArt);
				}
			} else {
				notifyView.setTextViewText(R.id.notifytv1, songs.get(indexOfSong(currentSongId)).getTitle());
				notifyView.setTextViewText(R.id.notifytv2, songs.get(indexOfSong(currentSongId)).getArtist());
				notifyView.setTextViewText(R.id.notifytv3, songs.get(indexOfSong(currentSongId)).getAlbum());
				
				notifyViewBig.setTextViewText(R.id.notifytv1big, songs.get(indexOfSong(currentSongId)).getTitle());
				notifyViewBig.setTextViewText(R.id.notifytv2big, songs.get(indexOfSong(currentSongId)).getArtist());
				notifyViewBig.setTextViewText(R.id.notifytv3big, songs.get(indexOfSong(currentSongId)).getAlbum());
				
				try {
				    albumArtUri = ContentUris.withAppendedId(albumArtBaseUri, getCurrentAlbumId());
			 		artStream = contentResolver.openInputStream(albumArtUri);
				    albumBitmap = BitmapFactory.decodeStream(artStream, null, bitmapOptions);
				    artStream.close();
				   } catch (Exception e) {
				    albumBitmap = null;
				   }
				   if (albumBitmap == null) {
					   notifyView.setImageViewResource(R.id.notifyimg, R.drawable.notify_albumart);
					   notifyViewBig.setImageViewResource(R.id.notifyimgbig, R.drawable.notify_albumart_big);
				   }
				   else {
					   notifyView.setImageViewBitmap(R.id.notifyimg, albumBitmap);
					   notifyViewBig.setImageViewBitmap(R.id.notifyimgbig, albumBitmap);
				   }
			}
			
			try {
			 // The play icon signals that the pause button will now resume playback.
			 notifyView.setImageViewResource(R.id.notifypause, R.drawable.notifyplayselector);
			 notifyViewBig.setImageViewResource(R.id.notifypausebig, R.drawable.notifyplayselector);
			} catch (Exception e) {}
			notification = notificationBuilder.build();
	        notification.bigContentView = notifyViewBig;
			startForeground(1234, notification);
			
			updateWidget1();
		    updateWidget2();
			
		} catch (Exception e) {}
		
		try {
		     // A Uri position is not kept, because cursongid and cursongpos describe a library
		     // song, and a Uri position would otherwise seek that song on the next start.
		     if (playingUri) {
		    	 resumePosition = 0;
		     }
		     //Save current properties in service
		    settingsEditor.putLong("cursongid", currentSongId); settingsEditor.putInt("cursongpos", resumePosition);
		    settingsEditor.putBoolean("repeat", repeat); settingsEditor.putBoolean("shuffle", shuffle);
		    settingsEditor.putBoolean("eqstatus", eqEnabled); settingsEditor.putInt("curpreset", currentPreset);
		    settingsEditor.putBoolean("bbstatus", bassBoostEnabled); settingsEditor.putInt("bblevel", bassBoostStrength);
		    settingsEditor.putBoolean("vrstatus", virtualizerEnabled); settingsEditor.putInt("vrlevel", virtualizerStrength);
		    settingsEditor.putString("sortsongs", sortSongs); settingsEditor.putString("sortalbums", sortAlbums);
		    settingsEditor.putString("sortalbumtracks", sortAlbumTracks); settingsEditor.putString("sortartists", sortArtists);
		    settingsEditor.putString("sortfav", sortFav); settingsEditor.putString("sortplsongs", sortPlaylistSongs);
		    settingsEditor.putString("sortgenre", sortGenre); settingsEditor.putString("sortfolder", sortFolder);
		    settingsEditor.putString("sortflsong", sortFolderSongs);
		    // Band levels are saved as band0 to bandN-1, the keys onCreate reads back for each
		    // band.
		    for(int i=0; i<bandCount;i++) {
			  settingsEditor.putInt("band"+Integer.toString(i), bandLevels[i]);
		    }
	        // commit() writes synchronously, so the settings are on disk when this returns.
	        settingsEditor.commit();
		} catch (Exception e) {}
		
	}
	
	/**
	 * Posts a runnable 150 ms ahead on a Handler bound to the calling thread's Looper, so the
	 * caller must be on a Looper thread. The runnable rebuilds the large widget's whole view from
	 * the current title, art, play, shuffle and repeat state, and pushes it to every MainWidget
	 * instance.
	 */
	public void updateWidget1() {
		
	  new Handler().postDelayed(new Runnable() {
		  public void run() {
		  try {
		    AppWidgetManager widgetManager = AppWidgetManager.getInstance(MainService.this);
		    widget1View = new RemoteViews(getPackageName(), R.layout.widget1layout);
			ComponentName watchWidget = new ComponentName(MainService.this, MainWidget.class);
				 
			// getTitle, getArtist and getAlbum choose between uri and library details according to
			// playingUri.
			widget1View.setTextViewText(R.id.widtxt1, getTitle());
			widget1View.setTextViewText(R.id.widtxt2, getArtist());
			widget1View.setTextViewText(R.id.widtxt3, getAlbum());
			if (playingUri) {
				if (albumArt == null) {
					widget1View.setImageViewResource(R.id.widimg1, R.drawable.albumart2);
				} else {
					widget1View.setImageViewBitmap(R.id.widimg1, albumArt);
				}
			} else {
				 try {
					    albumArtUri = ContentUris.withAppendedId(albumArtBaseUri, getCurrentAlbumId());
				 		artStream = contentResolver.openInputStream(albumArtUri);
					    albumBitmap = BitmapFactory.decodeStream(artStream, null, bitmapOptions);
					    artStream.close();
					   } catch (Exception e) {
					    albumBitmap = null;
					   }
					   if (albumBitmap == null) {
						 widget1View.setImageViewResource(R.id.widimg1, R.drawable.albumart2);
					   }
					   else {
						 widget1View.setImageViewBitmap(R.id.widimg1, albumBitmap);
					   }
			}
			
			if (isPlaying()) {
				widget1View.setImageViewResource(R.id.widpause, R.drawable.pauseselector);
			} else {
				widget1View.setImageViewResource(R.id.widpause, R.drawable.playselector);
			}
			
			// The two shuffle and repeat drawables mark the on and off states, read when the
			// runnable runs.
			if (isShuffle()) {
				widget1View.setImageViewResource(R.id.widshuffle, R.drawable.shuffleselector2);
			} else {
				widget1View.setImageViewResource(R.id.widshuffle, R.drawable.shuffleselector);
			}
			
			if (isRepeat()) {
				widget1View.setImageViewResource(R.id.widrepeat, R.drawable.repeatselector2);
			} else {
				widget1View.setImageViewResource(R.id.widrepeat, R.drawable.repeatselector);
			}
			
			Intent notIntent = new Intent(MainService.this, MainActivity.class);
			notIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			notIntent.setAction(Intent.ACTION_MAIN);
			notIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notIntent.putExtra("intent", "startfromwidget");
			// Request codes 100 to 105 differ from the notification's 0 to 4, so the widget and
			// notification intents do not overwrite each other's extras under FLAG_UPDATE_CURRENT.
			PendingIntent pendInt = PendingIntent.getActivity(MainService.this, 100, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent notIntentPrev = new Intent(MainService.this, MainService.class);  
			notIntentPrev.putExtra("widprev", true);
			PendingIntent pendIntPrev = PendingIntent.getService(MainService.this, 101, notIntentPrev, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent notIntentPause = new Intent(MainService.this, MainService.class);  
			notIntentPause.putExtra("widpause", true);
			PendingIntent pendIntPause = PendingIntent.getService(MainService.this, 102, notIntentPause, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent notIntentNext = new Intent(MainService.this, MainService.class);  
			notIntentNext.putExtra("widnext", true);
			PendingIntent pendIntNext = PendingIntent.getService(MainService.this, 103, notIntentNext, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent notIntentShuffle = new Intent(MainService.this, MainService.class);  
			notIntentShuffle.putExtra("widshuffle", true);
			PendingIntent pendIntShuffle = PendingIntent.getService(MainService.this, 104, notIntentShuffle, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent notIntentRepeat = new Intent(MainService.this, MainService.class);  
			notIntentRepeat.putExtra("widrepeat", true);
			PendingIntent pendIntRepeat = PendingIntent.getService(MainService.this, 105, notIntentRepeat, PendingIntent.FLAG_UPDATE_CURRENT);
			
			widget1View.setOnClickPendingIntent(R.id.widget1root, pendInt);
			widget1View.setOnClickPendingIntent(R.id.widprev, pendIntPrev);
			widget1View.setOnClickPendingIntent(R.id.widpause, pendIntPause);
			widget1View.setOnClickPendingIntent(R.id.widnext, pendIntNext);
			widget1View.setOnClickPendingIntent(R.id.widshuffle, pendIntShuffle);
			widget1View.setOnClickPendingIntent(R.id.widrepeat, pendIntRepeat);
			
			// Updating by ComponentName applies the same view to every placed instance of the
			// widget class.
			widgetManager.updateAppWidget(watchWidget, widget1View);
		    
		  } 
		  catch (Exception e) {}
		  }
	  }, 150);
	 
	}
	/**
	 * A smaller variant of updateWidget1 for Widget2, with title, artist, art and play state but
	 * no album, shuffle or repeat. It reuses request codes 100 to 103 with the same extras and
	 * targets, so it builds the same PendingIntents as the large widget.
	 */
	public void updateWidget2() {
		
		new Handler().postDelayed(new Runnable() {
			 public void run() {
		 try {
		    AppWidgetManager widgetManager = AppWidgetManager.getInstance(MainService.this);
		    widget2View = new RemoteViews(getPackageName(), R.layout.widget2layout);
			ComponentName watchWidget = new ComponentName(MainService.this, Widget2.class);
		    
		    widget2View.setTextViewText(R.id.wid2txt1, getTitle());
			widget2View.setTextViewText(R.id.wid2txt2, getArtist());
			if (playingUri) {
				if (albumArt == null) {
					widget2View.setImageViewResource(R.id.wid2img1, R.drawable.albumart2);
				} else {
					widget2View.setImageViewBitmap(R.id.wid2img1, albumArt);
				}
			} else {
				 try {
					    albumArtUri = ContentUris.withAppendedId(albumArtBaseUri, getCurrentAlbumId());
				 		artStream = contentResolver.openInputStream(albumArtUri);
					    albumBitmap = BitmapFactory.decodeStream(artStream, null, bitmapOptions);
					    artStream.close();
					   } catch (Exception e) {
					    albumBitmap = null;
					   }
					   if (albumBitmap == null) {
						 widget2View.setImageViewResource(R.id.wid2img1, R.drawable.albumart2);
					   }
					   else {
						 widget2View.setImageViewBitmap(R.id.wid2img1, albumBitmap);
					   }
			}
			
			if (isPlaying()) {
				widget2View.setImageViewResource(R.id.wid2pause, R.drawable.pauseselector);
			} else {
				widget2View.setImageViewResource(R.id.wid2pause, R.drawable.playselector);
			}
			
			Intent notIntent = new Intent(MainService.this, MainActivity.class);
			notIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			notIntent.setAction(Intent.ACTION_MAIN);
			notIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notIntent.putExtra("intent", "startfromwidget");
			PendingIntent pendInt = PendingIntent.getActivity(MainService.this, 100, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent notIntentPrev = new Intent(MainService.this, MainService.class);  
			notIntentPrev.putExtra("widprev", true);
			PendingIntent pendIntPrev = PendingIntent.getService(MainService.this, 101, notIntentPrev, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent notIntentPause = new Intent(MainService.this, MainService.class);  
			notIntentPause.putExtra("widpause", true);
			PendingIntent pendIntPause = PendingIntent.getService(MainService.this, 102, notIntentPause, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent notIntentNext = new Intent(MainService.this, MainService.class);  
			notIntentNext.putExtra("widnext", true);
			PendingIntent pendIntNext = PendingIntent.getService(MainService.this, 103, notIntentNext, PendingIntent.FLAG_UPDATE_CURRENT);
			
			widget2View.setOnClickPendingIntent(R.id.widget2root, pendInt);
			widget2View.setOnClickPendingIntent(R.id.wid2prev, pendIntPrev);
			widget2View.setOnClickPendingIntent(R.id.wid2pause, pendIntPause);
			widget2View.setOnClickPendingIntent(R.id.wid2next, pendIntNext);
			
			widgetManager.updateAppWidget(watchWidget, widget2View);
		 } catch (Exception e) {}
		 }
		}, 150);
		 
	}
	
	/**
	 * Acts on the first matching boolean extra, in the order listed. Intents without extras, or
	 * arriving before onCreate set serviceReady, are ignored apart from the return value.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		
		try {
	      //Only handle commands once the service is ready
		  if (i.getExtras() != null && serviceReady) {
		    //Pause command on headphone disconnect
		    if (i.getBooleanExtra("headphonespause", false)) {
			  // Pauses on unplug only when the preference is on and audio is playing, so a user
			  // pause does not get overwritten with a new saved position.
			  if (pauseOnHeadphones && isPlaying())
		          pausePlayback();
		    }
		    else if (i.getBooleanExtra("headphonesplay", false)) {
			   // Goes through playSong, so after a headphone pause it resumes at the saved
			   // position rather than restarting.
			   if (resumeOnHeadphones)
		         playSong(getCurrentSongId());
		    }  
		    else if (i.getBooleanExtra("headsetbutton", false)) {
			  if (headsetControls) {
				// Each press restarts the 500 ms delay. Two presses 300 ms apart fire the runnable
				// 500 ms after the second, with a count of 2.
				headsetPressCount++;
		        headsetHandler.removeCallbacks(headsetRunnable);
		        headsetHandler.postDelayed(headsetRunnable, 500);
			  }
		    }
		    else if (i.getBooleanExtra("notpause", false)) {
			  if (isPlaying()) {
		        pausePlayback();
		      } else {
		        playSong(currentSongId);
		      }
		    }
		    else if (i.getBooleanExtra("notprev", false)) {
			  playPrevious();
		    }
		    else if (i.getBooleanExtra("notnext", false)) {
		      playNext();
		    }
		    else if (i.getBooleanExtra("notclose", false)) {
	          if (isPlaying()) {
			    pausePlayback();
			  }
	          // Removes the notification and leaves foreground state, but the service itself keeps
	          // running.
	          stopForeground(true);
	        }
		    else if (i.getBooleanExtra("widpause", false)) {
			  if (isPlaying()) {
			    pausePlayback();
			  } else {
			    playSong(currentSongId);
			  }
			}		  
			else if (i.getBooleanExtra("widprev", false)) {
			  playPrevious();
			}
			else if (i.getBooleanExtra("widnext", false)) {
			  playNext();
			}
			else if (i.getBooleanExtra("widshuffle", false)) {
			  // Toggles shuffle; setShuffle also refreshes both widgets so the shuffle icon
			  // updates.
			  setShuffle(shuffle ? false : true);
			}
			else if (i.getBooleanExtra("widrepeat", false)) {
			  setRepeat(repeat ? false : true);
			}
			else if (i.getBooleanExtra("widgetfilldetails", false)) {
				// Lets a widget ask for a refill of its views, for example when it is first
				// placed.
				updateWidget1();
		    }
			else if (i.getBooleanExtra("widgetfilldetails2", false)) {
				updateWidget2();
		    }
		 }
		} catch (Exception e) {}
		
	  // If the process is killed, the system does not recreate the service until it is started or
	  // bound again.
	  return START_NOT_STICKY; 
	}
	@Override
	public IBinder onBind(Intent i) {
		return binder;
	}
	@Override
	public boolean onUnbind(Intent i) {
		// Returning false tells the system not to call onRebind when clients bind again later.
		return false;
	}
	@Override
	public void onRebind(Intent i) {
		super.onRebind(i);
	}
		
	/**
	 * Order matters. Settings come first; favourites and ignored folders next, because loadSongs
	 * filters on ignoreFolders and minClipDuration. Then trackIds and currentSongId, then the
	 * player, whose session the effects attach to. The AudioManager comes before the media button
	 * receiver, and loadPlaylists runs last because it needs the contentResolver set by loadSongs.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		
		try {
		  // currentUri starts at the same fixed Uri that getCurrentUri returns outside Uri mode.
		  currentUri = Uri.parse("one://one");	
		} catch (Exception e) {}
		
		//Shared settings
		try{
		 //Initialize shared preferences
	     settings = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
		 settingsEditor = settings.edit();
		 
		 favCount = settings.getInt("favcount", 0);
		 
		 //get main service preferences from shared settings
		 currentSongId = settings.getLong("cursongid", -1);
		 // The saved position is kept so that the first playSong of the saved id resumes there
		 // (see playSong).
		 resumePosition = settings.getInt("cursongpos", 0);
		 repeat = settings.getBoolean("repeat", false);
		 shuffle = settings.getBoolean("shuffle", false);
		 //Effects
		 eqEnabled = settings.getBoolean("eqstatus", false);
  	     currentPreset = settings.getInt("curpreset", 0);
    	 // With no saved settings, bass boost starts enabled at strength 400 while the equalizer
    	 // and virtualizer start disabled.
    	 bassBoostEnabled = settings.getBoolean("bbstatus", true);
    	 bassBoostStrength = (short)settings.getInt("bblevel", 400);
    	 virtualizerEnabled = settings.getBoolean("vrstatus", false);
    	 virtualizerStrength = (short)settings.getInt("vrlevel", 0);
			 
		 //Sort orders
		 sortSongs = settings.getString("sortsongs", "name");
		 sortAlbums = settings.getString("sortalbums", "name");
		 sortAlbumTracks = "track";
		 sortArtists = settings.getString("sortartists", "name");
		 sortFav = settings.getString("sortfav", "defaultorder");
		 sortPlaylistSongs = settings.getString("sortplsongs", "defaultorder");
		 sortGenre = settings.getString("sortgenre", "name");
		 sortFolder = settings.getString("sortfolder", "name");
		 sortFolderSongs = settings.getString("sortflsong", "name");
		 
		//Headset
		 headset1Press = settings.getInt("headset1press", 1);
		 headset2Press = settings.getInt("headset2press", 2);
		 headset3Press = settings.getInt("headset3press", 3);
		 headsetControls = settings.getBoolean("headsetcontrols", true);
		 
		// Preferences
		 eqToUse = settings.getInt("eqtouse", 1);
		 minClipDuration = settings.getInt("hideclipsshorterthan", 60);
		 // The count must be read before the ignore-folder loop below, which reads keys "0" to
		 // count-1.
		 ignoreFolderCount = settings.getInt("ignorefolderscount", 0);
		 pauseOnHeadphones = settings.getBoolean("pauseonheadphones", true);
		 resumeOnHeadphones = settings.getBoolean("resumeonheadphones", false);
		 channelBalance = settings.getInt("channelbalance", 0);
		 pauseOnAudioFocus = settings.getBoolean("pauseonaudiofocus", true);
		 resumeOnAudioFocus = settings.getBoolean("resumeonaudiofocus", true);
		 
		 
		 //Mark the service as running
		 settingsEditor.putBoolean("servicerunning", true);
		 settingsEditor.commit();
		} catch (Exception e) {}
		
		//Get random object to be used by the app
		random = new Random();
		
		// playUri leaves both ids unchanged, so onPrepared for a Uri seeks only when an earlier
		// playSong left them equal. Starting at -2 keeps a first Uri from seeking to the restored
		// song position.
		previousSongId = -2;
		
		//Initialize favourites ArrayList
		try{
  		  favPrefs = getApplicationContext().getSharedPreferences("favourites", MODE_PRIVATE);
   		  favEditor = favPrefs.edit();
   		  favIds = new ArrayList<Long> ();
		  // A missing key reads as -1, so a favcount larger than the stored keys adds -1 entries.
		  for (int i=0; i<favCount; i++) {
			favIds.add(favPrefs.getLong(Integer.toString(i), -1));
		  }
		} catch (Exception e) {}
		
		//Initialize ignorefolders ArrayList
		try {
		  ignorePrefs = getApplicationContext().getSharedPreferences("ignorefolders", MODE_PRIVATE);
		  ignoreEditor = ignorePrefs.edit();
		  ignoreFolders = new ArrayList<String> ();
		  for (int i=0; i<ignoreFolderCount;i++) {
			ignoreFolders.add(ignorePrefs.getString(Integer.toString(i), ""));
		  }
		} catch (Exception e) {}
		
		//Load songs
		loadSongs();
		
		//Load track ids into trackIds array
		try {
		  // The initial play order is every loaded song in title order, with the source labelled
		  // "Songs" until a client calls setTrackIds and setCurrentSource.
		  trackIds = new long[songs.size()];
		  for(int i=0; i< songs.size(); i++)
		  {
			trackIds[i] = songs.get(i).getId();
		  }
		  currentSource = "Songs";
		} catch (Exception e) {}
		
		try {
		  //Make sure currentSongId is not negative
		  if (currentSongId < 0) {
		    if (songs != null && songs.size() > 0) {
			   currentSongId = songs.get(0).getId();
		    } else {
			   currentSongId = -1;
		    }
	      }
		} catch (Exception e) {}
		
		//Create mediaPlayer
		try {
		  mediaPlayer = new MediaPlayer();
		  // A partial wake lock keeps the CPU running during playback with the screen off; it
		  // requires the WAKE_LOCK permission.
		  mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		  mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		  mediaPlayer.setOnPreparedListener(this);
		  mediaPlayer.setOnCompletionListener(this);
		  mediaPlayer.setOnErrorListener(this);
		  // Set only after the listeners are attached; if creating the player throws, it stays
		  // false and onStartCommand ignores every command.
		  serviceReady = true; 
	    } catch (Exception e) {
		  mediaPlayer = null;
	    }
		
		//Initialize the equalizer
		try {
		   // If the player is null this throws and audioSessionId stays 0, so the effects below
		   // are created on session 0.
		   audioSessionId = mediaPlayer.getAudioSessionId();
		} catch (Exception e) {}
	    try {
 		  // Priority 1 is passed for the equalizer, bass boost and virtualizer alike; a creation
 		  // failure shows a toast for the equalizer only.
 		  equalizer = new Equalizer(1,  audioSessionId);
	    } catch (Exception e) {
		  equalizer = null;
		  Toast.makeText(getApplicationContext(), getResources().getString(R.string.eqlibfailed), Toast.LENGTH_SHORT).show();
	    }
	    
	    if (equalizer != null) {
	     try {
	      equalizer.setEnabled(eqEnabled);
		  presetCount = equalizer.getNumberOfPresets();
		  presetNames = new String[presetCount];
		  for (short i = 0; i<presetCount; i++)
		    {
			  presetNames[i] = equalizer.getPresetName(i);
		    }
		  bandCount = (int)equalizer.getNumberOfBands();
		  bandLevelRange = equalizer.getBandLevelRange();
		  bandCenterFreqs = new int[bandCount]; bandLevels = new short[bandCount];
		  //Push saved settings
		  for (short i = 0; i<bandCount; i++) {
			bandCenterFreqs[i] = equalizer.getCenterFreq(i);
		    // Saved levels are read for every band even when a preset is applied below, so
		    // bandLevels is filled either way.
		    bandLevels[i] = (short) settings.getInt("band"+Integer.toString(i), 0);
		  }
		      
		  // A valid preset wins. Otherwise, for example with a saved -1 after manual edits, each
		  // saved band level is applied one by one.
		  if (currentPreset >= 0 && currentPreset < presetCount) {
				equalizer.usePreset((short)currentPreset);
		  } else {
			for (short i=0; i<bandCount;i++) {
			equalizer.setBandLevel(i, bandLevels[i]);
		    }
		  }
		  
	     } catch (Exception e) {}
	    } else {
	      // Gives getBandLevelRange a two-element array even when there is no equalizer;
	      // setBandLevel does nothing then.
	      bandLevelRange = new short[2]; bandLevelRange[0] = 0; bandLevelRange[1] = 0;
	    }
		
		//Initialize the bass boost
		try {
	      bassBoost = new BassBoost(1, audioSessionId);
	    } catch (Exception e) {
		  bassBoost = null;
	    } 
	    if (bassBoost != null) {
	     try {
	      bassBoost.setEnabled(bassBoostEnabled);
		  bassBoost.setStrength(bassBoostStrength);
	     } catch (Exception e) {}
	    }
		
		//Initialize the virtualizer
		try {
		 virtualizer = new Virtualizer(1, audioSessionId);
	    } catch (Exception e) {
		 virtualizer = null;
	    }
	    if (virtualizer != null) {
	     try {
	      virtualizer.setEnabled(virtualizerEnabled);
	      virtualizer.setStrength(virtualizerStrength);
	     } catch (Exception e) {}
	    }
	    
	    //AudioManager in order to respond to audio focus change
	    try {
		  audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		  // Focus is requested here and again each time playSong or playUri starts playback.
		  // Focus changes arrive in onAudioFocusChange.
		  audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	    } catch (Exception e) {
		  audioManager = null;
	    }	    
	    
		//Register mediabutton receiver
		try {
		  // The receiver class gets its own ComponentName, which playSong later unregisters and
		  // registers again.
		  headsetReceiver = new ComponentName(getPackageName(), headsetbuttondetect.class.getName());
		  audioManager.registerMediaButtonEventReceiver(headsetReceiver);
	    } catch (Exception e) {}
		
		//HeadsetButtonHandler
		try {
		  headsetHandler = new Handler();
		  // The runnable runs on the thread that created headsetHandler, reads the count, and only
		  // then resets it, so presses after it fires start a new count.
		  headsetRunnable = new Runnable() {
		  public void run() {
		    handleHeadsetPress(headsetPressCount);
		    headsetPressCount = 0;
		  }
	    };
		} catch (Exception e) {}
	    
	    //Channel balance
		try {
		  // A stored value outside -100 to 100 is reset to 0, giving full volume on both channels.
		  if (channelBalance > 100 || channelBalance < -100) {
			channelBalance = 0;
		  }
		  // At 0 both branches run and both volumes end at 100; otherwise only one channel is
		  // lowered.
		  if (channelBalance >= 0) {
			rightVolume = 100;
			leftVolume = 100-channelBalance;
		  }
		  if (channelBalance <= 0) {
			leftVolume = 100;
			rightVolume = 100+channelBalance;
		  }
		} catch (Exception e) {}
	    
	    //Start Headphones In service
		try {
		  // The extra tells the started service that this service launched it.
		  Intent headphonesInIntent = new Intent(this, Service_Headphones_In.class);
		  headphonesInIntent.putExtra("startedbymainservice", true);
		  startService(headphonesInIntent);
		} catch (Exception e) {}
		
		//Initialize Album Art
		try {
		  // Art is looked up by appending an album id to this base, for example album 12 becomes
		  // .../albumart/12.
		  albumArtBaseUri = Uri.parse("content://media/external/audio/albumart");
		} catch (Exception e) {
		  albumArtBaseUri = null;
		}
		try {
		  bitmapOptions = new BitmapFactory.Options();
		  bitmapOptions.inSampleSize = 2;
		} catch (Exception e) {}
		
		//Load playlists and genres
		loadGenres();
		loadPlaylists();
		
		
		
	}
	
	//MediaPlayer
	@Override
	public boolean onError(MediaPlayer play, int what, int extra) {
		
		// Resetting returns the player to its idle state so a later setDataSource is allowed.
		// Returning false makes MediaPlayer call onCompletion next.
		try {
		 play.reset();
		} catch (Exception e) {}
		
		return false;
		
	}
	@Override
	public void onCompletion(MediaPlayer play) {
		
		try {
		 // Acts only when the player reports a position above 0, so a completion with no playback
		 // position does not start another track.
		 if (mediaPlayer.getCurrentPosition() > 0) {
			// The sleep timer only raises sleepFinished; the pause takes effect here, when the
			// current track ends.
			if (sleepFinished) {
	  			pausePlayback();
	  			sleepFinished = false;
	  			sleepDuration = 0;
	  			// Cleared so that the next play starts at the beginning instead of the end
	  			// position that pausePlayback just recorded.
	  			resumePosition = 0;
	  		} else {
	  			if (repeat) {
	  				if (playingUri) {
	  				  // Repeat replays the current item in its own mode: a Uri through playUri, a
	  				  // library song through playSong.
	  				  playUri(currentUri);
	  				} else {
	  				  playSong(currentSongId);
	  				}
	  			} else {
	  				// The reset moves the player to idle before playNext, which covers the case
	  				// where the next item is the same id that playSong would otherwise resume.
	  				play.reset();
	  			    playNext();
	  			}
	  		}
		 }
		} catch (Exception e) {}
		
	}
	@Override
	public void onPrepared(MediaPlayer play) {
		
		try {
		 // The ids are equal only when the same id was started again, for instance on the first
		 // play after onCreate restored a position; then the saved spot is applied once and
		 // cleared.
		 if (previousSongId == currentSongId) {
		  if (resumePosition > 0 && resumePosition < getDuration())
	       { play.seekTo(resumePosition);
	         resumePosition = 0;
	       }
		 }
	     // Every asynchronous preparation ends here, so playSong and playUri depend on this call
	     // to start playback.
	     play.start();
		} catch (Exception e) {}
		
	}
	

	/**
	 * Saves everything pausePlayback saves plus the preferences and a false servicerunning flag,
	 * then abandons focus, unregisters the media button receiver, and releases the effects before
	 * the player whose session they use.
	 */
	@Override
	public void onDestroy() {
		
		//Save variables before destroying
		try {
		 // As in pausePlayback, a Uri position is not saved under cursongpos.
		 if (playingUri) { resumePosition = 0; }
	     settingsEditor.putLong("cursongid", currentSongId); settingsEditor.putInt("cursongpos", resumePosition);
		 settingsEditor.putBoolean("repeat", repeat); settingsEditor.putBoolean("shuffle", shuffle);
	     //Effects and sort orders
	     settingsEditor.putBoolean("eqstatus", eqEnabled); settingsEditor.putInt("curpreset", currentPreset);
	     settingsEditor.putBoolean("bbstatus", bassBoostEnabled); settingsEditor.putInt("bblevel", bassBoostStrength);
	     settingsEditor.putBoolean("vrstatus", virtualizerEnabled); settingsEditor.putInt("vrlevel", virtualizerStrength);
	     settingsEditor.putString("sortsongs", sortSongs); settingsEditor.putString("sortalbums", sortAlbums);
	     settingsEditor.putString("sortalbumtracks", sortAlbumTracks); settingsEditor.putString("sortartists", sortArtists);
	     settingsEditor.putString("sortfav", sortFav); settingsEditor.putString("sortplsongs", sortPlaylistSongs);
	     settingsEditor.putString("sortgenre", sortGenre); settingsEditor.putString("sortfolder", sortFolder);
	     settingsEditor.putString("sortflsong", sortFolderSongs);
	     // Cleared here after onCreate set it, so readers of the settings see that the service has
	     // stopped.
	     settingsEditor.putBoolean("servicerunning", false);
	     settingsEditor.putInt("headset1press", headset1Press);
	     settingsEditor.putInt("headset2press", headset2Press);
	     settingsEditor.putInt("headset3press", headset3Press);
	     settingsEditor.putBoolean("headsetcontrols", headsetControls);
	     settingsEditor.putInt("eqtouse", eqToUse);
	     settingsEditor.putInt("hideclipsshorterthan", minClipDuration);
	     settingsEditor.putBoolean("pauseonheadphones", pauseOnHeadphones);
	     settingsEditor.putBoolean("resumeonheadphones", resumeOnHeadphones);
	     settingsEditor.putInt("channelbalance", channelBalance);
	     settingsEditor.putBoolean("pauseonaudiofocus", pauseOnAudioFocus);
	     settingsEditor.putBoolean("resumeonaudiofocus", resumeOnAudioFocus);
	      
	     for(int i=0; i<bandCount;i++) {
		   settingsEditor.putInt("band"+Integer.toString(i), bandLevels[i]);
	       }
	     // One commit for the whole batch; any failure before it, such as a null editor, skips
	     // saving entirely.
	     settingsEditor.commit();
	    } catch (Exception e) {}
		
		//Release all resources
		try {
		 if (audioManager != null) {
		  // Abandoning focus stops further onAudioFocusChange calls to a destroyed service.
		  audioManager.abandonAudioFocus(this);
		  try {
		   audioManager.unregisterMediaButtonEventReceiver(headsetReceiver);
		  } catch (Exception e) {}
		  audioManager = null;
		 }
		 if (virtualizer != null) {
		  // Each effect is released and nulled before the player, whose audio session the effects
		  // are attached to.
		  virtualizer.release();
		  virtualizer = null;
		 }
		 if (bassBoost != null) {
		  bassBoost.release();
		  bassBoost = null;
		 }
		 if (equalizer != null) {
		  equalizer.release();
		  equalizer = null;
		 }
		 if (mediaPlayer != null) {
		  mediaPlayer.release();
		  mediaPlayer = null;
		 }
		} catch (Exception e) {}
		
		super.onDestroy();
	}
	
	/**
	 * Switches to Uri mode and prepares the stream asynchronously, with onPrepared starting it.
	 * Metadata is read by scheme: content Uris from MediaStore, file Uris through
	 * MediaMetadataRetriever including embedded art, and any other scheme gets the path as its
	 * title. It then rebuilds the notification and widgets, requests focus and applies the channel
	 * volume.
	 */
	public void playUri(Uri uri) {
		
		try {
		 if (mediaPlayer != null) {
	      playingUri = true;
	      pausedByUser = false;
		  mediaPlayer.reset();
		  try {
		   mediaPlayer.setDataSource(getApplicationContext(), uri);
		   mediaPlayer.prepareAsync();
		  } catch (Exception e) {}
		  
		  // A Uri without a scheme makes getScheme() return null and this comparison throw, so the
		  // outer catch skips metadata, notification and widgets.
		  if (uri.getScheme().equals("content")) {
			try {
			 Cursor songCursor = contentResolver.query(uri, null, null, null, null);
			 songCursor.moveToFirst();
			 // The fields are reset before reading, so columns that are missing or throw fall back
			 // to the "unknown" string instead of keeping the previous Uri's details.
			 uriTitle = null; uriArtist = null; uriAlbum = null; uriAlbumId = -1;
			 try {
			 uriTitle = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
			 uriArtist = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			 uriAlbum = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			 uriAlbumId = songCursor.getLong(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			 } catch (Exception e) {}
			 songCursor.close();
			 // Null or missing columns show the localized "unknown" text instead of an empty label.
			 if (uriTitle == null) {
				 uriTitle = getResources().getString(R.string.unknown);
			 }
			 if (uriArtist == null) {
				 uriArtist = getResources().getString(R.string.unknown);
			 }
			 if (uriAlbum == null) {
				 uriAlbum = getResources().getString(R.string.unknown);
			 }
			 uriDisplayTitle = uriTitle;
			 
			 try {
				    // With uriAlbumId still -1 the art lookup fails and albumArt becomes null,
				    // which selects the default drawable.
				    albumArtUri = ContentUris.withAppendedId(albumArtBaseUri, uriAlbumId);
			 		artStream = contentResolver.openInputStream(albumArtUri);
				    albumArt = BitmapFactory.decodeStream(artStream, null, bitmapOptions);
				    artStream.close();
				   } catch (Exception e) {
				    albumArt = null;
				   }
			} catch (Exception e) {}
		  }
		  else if (uri.getScheme().equals("file")) {
			  
			try {
			 MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			 mediaMetadataRetriever.setDataSource(uri.getPath());
			 //art
			 byte[] art = mediaMetadataRetriever.getEmbeddedPicture();
			 uriDisplayTitle = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			 uriArtist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			 uriAlbum = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			 mediaMetadataRetriever.release();
			 // For example, a file with no title tag at /storage/emulated/0/a.mp3 shows that full
			 // path as its title.
			 if (uriDisplayTitle == null) {
			     uriDisplayTitle = uri.getPath();
				 uriTitle = uriDisplayTitle;
			 } else {
				 uriTitle = uriDisplayTitle;
			 }
			 if (uriArtist == null) {
				 uriArtist = getResources().getString(R.string.unknown);
			 }
			 if (uriAlbum == null) {
				 uriAlbum = getResources().getString(R.string.unknown);
			 }
			 try {
				 // With no embedded picture, art is null and art.length throws, which the catch
				 // turns into null albumArt.
				 albumArt = BitmapFactory.decodeByteArray(art, 0, art.length, bitmapOptions);
				} catch (Exception e) {
					albumArt = null;
				}
			} catch (Exception e) {}
			  
		  }
		  else {
			  try {
				  uriDisplayTitle = uri.getPath();
				  uriTitle = uriDisplayTitle;
				  uriArtist = "";
				  uriAlbum = "";
				  albumArt = null;
			  } catch (Exception e) {}
		  }
		  
		  // Stored after the metadata, so onCompletion's repeat branch replays this Uri.
		  currentUri = uri;

		    notifyView = new RemoteViews(getPackageName(), R.layout.notifylayout);
		    notifyViewBig = new RemoteViews(getPackageName(), R.layout.notifylayoutbig);
			notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			
			Intent notIntent = new Intent(this, MainActivity.class);
			notIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			notIntent.setAction(Intent.ACTION_MAIN);
			notIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notIntent.putExtra("intent", "startfromnotify");
			PendingIntent pendInt = PendingIntent.getActivity(this, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent notIntentPrev = new Intent(this, MainService.class);  
			notIntentPrev.putExtra("notprev", true);
			PendingIntent pendIntPrev = PendingIntent.getService(this, 1, notIntentPrev, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent notIntentPause = new Intent(this, MainService.class);  
			notIntentPause.putExtra("notpause", true);
			PendingIntent pendIntPause = PendingIntent.getService(this, 2, notIntentPause, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent notIntentNext = new Intent(this, MainService.class);  
			notIntentNext.putExtra("notnext", true);
			PendingIntent pendIntNext = PendingIntent.getService(this, 3, notIntentNext, PendingIntent.FLAG_UPDATE_CURRENT);
			
		
			Intent notIntentClose = new Intent(this, MainService.class);  
			notIntentClose.putExtra("notclose", true);
			PendingIntent pendIntClose = PendingIntent.getService(this, 4, notIntentClose, PendingIntent.FLAG_UPDATE_CURRENT);
			
			notificationBuilder = new NotificationCompat.Builder(this);
			
			notificationBuilder.setContentIntent(pendInt);
			notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
			notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
			notificationBuilder.setOngoing(true);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
					
			notificationBuilder.setContent(notifyView);
			notifyView.setOnClickPendingIntent(R.id.notifyprev, pendIntPrev);
			notifyView.setOnClickPendingIntent(R.id.notifypause, pendIntPause);
			notifyView.setOnClickPendingIntent(R.id.notifynext, pendIntNext);
			notifyView.setOnClickPendingIntent(R.id.notifyclose, pendIntClose);
			
			notifyViewBig.setOnClickPendingIntent(R.id.notifyprevbig, pendIntPrev);
			notifyViewBig.setOnClickPendingIntent(R.id.notifypausebig, pendIntPause);
			notifyViewBig.setOnClickPendingIntent(R.id.notifynextbig, pendIntNext);
			notifyViewBig.setOnClickPendingIntent(R.id.notifyclosebig, pendIntClose);
			
			// In Uri mode the notification text always comes from the uri fields filled above.
			notifyView.setTextViewText(R.id.notifytv1, uriTitle);
			notifyView.setTextViewText(R.id.notifytv2, uriArtist);
			notifyView.setTextViewText(R.id.notifytv3, uriAlbum);
			notifyViewBig.setTextViewText(R.id.notifytv1big, uriTitle);
			notifyViewBig.setTextViewText(R.id.notifytv2big, uriArtist);
			notifyViewBig.setTextViewText(R.id.notifytv3big, uriAlbum);
			if (albumArt == null) {
				notifyView.setImageViewResource(R.id.notifyimg, R.drawable.notify_albumart);
				notifyViewBig.setImageViewResource(R.id.notifyimgbig, R.drawable.notify_albumart_big);
			} else {
				notifyView.setImageViewBitmap(R.id.notifyimg, albumArt);
				notifyViewBig.setImageViewBitmap(R.id.notifyimgbig, albumArt);
			}
			
			try {
			 notifyView.setImageViewResource(R.id.notifypause, R.drawable.notifypauseselector);
			 notifyViewBig.setImageViewResource(R.id.notifypausebig, R.drawable.notifypauseselector);
			} catch (Exception e) {}
			notification = notificationBuilder.build();
	        notification.bigContentView = notifyViewBig;
			startForeground(1234, notification);
			
			updateWidget1();
		    updateWidget2();
		  
		 }
		} catch (Exception e) {}
		try {
		  // Focus is requested even when the player was null and nothing else ran.
		  audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		} catch (Exception e) {}
		
		//Set channel balance
		try {
		  mediaPlayer.setVolume(leftVolume/100.0f, rightVolume/100.0f);
		} catch (Exception e) {}
		
	}
	/**
	 * Returns the position in songs, or -1 when the id is absent, songs is null, or the search
	 * throws.
	 */
	public int indexOfSong(long songId) {
		try {
		if (songs != null) {
		 for (int i=0; i<songs.size(); i++) {
			if (songId == songs.get(i).getId()) {
				return i;
			}
		 }
		 return -1;
		}
		else {
			return -1;
		}
		} catch (Exception e) {
			return -1;
		}
	}
	/**
	 * Compares the file's parent folder with each ignored path, ignoring case.
	 * "/storage/emulated/0/Music/a.mp3" matches an ignored "/storage/emulated/0/music", but
	 * "/storage/emulated/0/Music/Live/b.mp3" does not, since only the direct parent is checked. A
	 * null path returns false.
	 */
	public boolean isIgnoredFolder(String filePath) {
		try {
		      String parentFolder = new File(filePath).getParent();
			  for (int i=0; i<ignoreFolders.size(); i++) {
			     if (ignoreFolders.get(i).toUpperCase().equals(parentFolder.toUpperCase())) {
			         return true;
			     }
			  }
		  }  catch (Exception e) {}
		  return false;
	}
	
	/**
	 * Refreshes both widgets; the new value reaches the preferences only through pausePlayback or
	 * onDestroy.
	 */
	public void setShuffle(boolean newShuffle) {
		shuffle = newShuffle;
		updateWidget1();
		updateWidget2();
	}
	public void setRepeat(boolean newRepeat) {
		repeat = newRepeat;
		updateWidget1();
		updateWidget2();
	}
	/**
	 * Keeps the caller's array itself, so later changes the caller makes to that array change the
	 * play order.
	 */
	public void setTrackIds(long[] newTrackIds) {
		trackIds = newTrackIds;
	}
	/**
	 * playNext plays this id once before returning to the normal order; pass -1 to clear it.
	 */
	public void setQueuedSongId(long songId) {
		queuedSongId = songId;
	}
	/**
	 * The stored flag is read back from the equalizer, so a request the effect rejects does not
	 * change eqEnabled.
	 */
	public void setEqEnabled(boolean yesno) {
		
try {
		
		if (equalizer != null) {
			equalizer.setEnabled(yesno);
			eqEnabled = equalizer.getEnabled();
		}
		
} catch (Exception e) {}
		
	}
	/**
	 * An out-of-range preset is ignored. The band levels are still re-read from the equalizer so
	 * that bandLevels matches what will be saved.
	 */
	public void setEqPreset(short preset) {
		
		try {
		
		if (equalizer != null) {
			if (preset >= 0 && preset < presetCount) {
				equalizer.usePreset(preset);
				currentPreset = equalizer.getCurrentPreset();
			}
		}
		//Register band levels
		for (int i=0; i<bandCount; i++) {
			bandLevels[i] = equalizer.getBandLevel((short)i);
		}
		
		} catch (Exception e) {}
		
	}
	/**
	 * An out-of-range band or level is not applied, but the stored level and preset are still read
	 * back from the equalizer. After a manual change the equalizer can report no preset, which
	 * onCreate then handles.
	 */
	public void setBandLevel(short band, short level) {
		
try {
		
		if (equalizer != null) {
			if ((band >= 0 && band < bandCount) && (level >= bandLevelRange[0] && level <= bandLevelRange[1])) {
				equalizer.setBandLevel(band, level);
			}
			bandLevels[band] = equalizer.getBandLevel(band);
			currentPreset = equalizer.getCurrentPreset();
		}
		
} catch (Exception e) {}
		
	}
	public void setBassBoostEnabled(boolean yesno) {
		
try {
		
		if (bassBoost != null) {
			bassBoost.setEnabled(yesno);
			bassBoostEnabled = bassBoost.getEnabled();
		}
		
} catch (Exception e) {}
		
	}
	/**
	 * Strengths outside 0 to 1000 are ignored. The stored value is the effect's rounded reading,
	 * which can differ from the requested strength.
	 */
	public void setBassBoostStrength(short strength) {
		
try {
		
		if (bassBoost != null) {
			if (strength >= 0 && strength <= 1000) {
				bassBoost.setStrength(strength);
				bassBoostStrength = bassBoost.getRoundedStrength();
			}
		}
		
} catch (Exception e) {}
		
	}
	public void setVirtualizerEnabled(boolean yesno) {
		
try {
		
		if (virtualizer != null) {
			virtualizer.setEnabled(yesno);
			virtualizerEnabled = virtualizer.getEnabled();
		}
		
} catch (Exception e) {}
		
	}
	/**
	 * Works the same way as setBassBoostStrength, with the same range and rounded readback.
	 */
	public void setVirtualizerStrength(short strength) {
		
try {
		
		if (virtualizer != null) {
			if (strength >= 0 && strength <= 1000) {
				virtualizer.setStrength(strength);
				virtualizerStrength = virtualizer.getRoundedStrength();
			}
		}
		
} catch (Exception e) {}
		
	}
	/**
	 * While playing, the player seeks at once. Otherwise the position is kept for the next resume:
	 * paused, seekTo(30000) followed by playSong(currentSongId) starts at 30000 ms.
	 */
	public void seekTo(int newPos) {
		
		if (mediaPlayer != null && isPlaying()) { 
			mediaPlayer.seekTo(newPos);
			resumePosition = 0;
		} 
		else {
		  resumePosition = newPos;
		}
		
	}
	
	//RELATED TO SLEEP TIMER
	public void startSleepTimer(long period_milliseconds) {
	  // Any earlier timer and task are cancelled first, so only one countdown is active.
	  try {
		if ((sleepTimer != null)) {
	      sleepTask.cancel();
		  sleepTimer.cancel();
		  sleepTask = null;
		  sleepTimer = null;
	    }
	  } catch (Exception e) {}
      try {
		  sleepTimer = new Timer();
		  sleepHandler = new Handler();
		  // The TimerTask runs on the Timer's thread and posts back through sleepHandler, so
		  // sleepFinished changes on the thread that started the timer. The pause itself waits for
		  // onCompletion.
		  sleepTask = new TimerTask() {
		  public void run() {
		  sleepHandler.post(new Runnable() {
	      public void run() {
	    		sleepFinished = true;
	    	    sleepTask.cancel();
	    	    sleepTimer.cancel();
	    	    }
	        });
		  }
	   };
	   sleepTimer.schedule(sleepTask, period_milliseconds);
	   sleepDuration = period_milliseconds;
	   sleepFinished = false;
	  } catch (Exception e) {}
	}
	/**
	 * The task or timer may be null if no timer was started; the exception is caught and the state
	 * is still cleared.
	 */
	public void cancelSleepTimer() {
	  try {
	    sleepTask.cancel();
	    sleepTimer.cancel();
	  } catch (Exception e) {}
	  sleepDuration = 0;
	  sleepFinished = false;
	}
	
	//RELATED TO PLAYBACK
	@Override
	public void onAudioFocusChange(int focusChange) {
		
		// The three loss cases fall through to one body, so even a loss that allows ducking pauses
		// playback. A gain resumes only a pause that such a loss caused.
		try {
		 switch (focusChange) {
		
		   case AudioManager.AUDIOFOCUS_GAIN:
			   if (resumeOnAudioFocus) {
				   // pausedByUser is true after any pausePlayback, so resumeOnFocus is what limits
				   // resuming to a pause caused by focus loss.
				   if (pausedByUser && resumeOnFocus) {
					   playSong(currentSongId);
					   pausedByUser = false;
					   resumeOnFocus = false;
				   }
			   }
			   break;
			
		   case AudioManager.AUDIOFOCUS_LOSS:
			  
		   case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			  
		   case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			  if (pauseOnAudioFocus) {
		       if (isPlaying()) {
			    pausePlayback();
			    resumeOnFocus = true;
		       }
			  }
		       break;
				
		 }
		} catch (Exception e) {}
		
	}
	
	/**
	 * Returns an empty string for an index outside the presets read in onCreate.
	 */
	public String getPresetName(int index) {
		
		if ((index >= 0 && index < presetCount)) {
			return presetNames[index];
		} else {
			return "";
		}
		
	}
	public boolean isEqEnabled() { return eqEnabled; }
	public int getPresetCount() { return presetCount; }
	public int getCurrentPreset() { return currentPreset; }
	public int getBandCount() { return bandCount; }
	public short[] getBandLevelRange() { return bandLevelRange; }
	/**
	 * Returns the cached level, kept in step by setEqPreset and setBandLevel, or 0 for an invalid
	 * band.
	 */
	public short getBandLevel(short index) {
		
		if ((index >= 0 && index < bandCount)) {
			return bandLevels[index];
		} else {
			return 0;
		}
		
	}
	/**
	 * Returns the centre frequencies read once in onCreate; 0 for an invalid band.
	 */
	public int getCenterFreq(int index) {
		
		if ((index >= 0 && index < bandCount)) {
			return bandCenterFreqs[index];
		} else {
			return 0;
		}
		
	}
	public boolean isBassBoostEnabled() { return bassBoostEnabled; }
	public short getBassBoostStrength() { return bassBoostStrength; }
	public boolean isVirtualizerEnabled() { return virtualizerEnabled; }
	public short getVirtualizerStrength() { return virtualizerStrength; }
	public ArrayList<Long> getFavourites() { return favIds; }
	public void setCurrentSource(String newSource) { currentSource = newSource; }
	public String getCurrentSource() { return currentSource; }
	public long getCurrentSongId() { return currentSongId; }
	/**
	 * Looks up the current library song; -1 when it is absent or songs is empty. It does not
	 * follow Uri playback (see getAlbumId).
	 */
	public long getCurrentAlbumId() {
		if (songs != null && songs.size() > 0) {
			for (int i=0; i<songs.size(); i++) {
				if (currentSongId == songs.get(i).getId()) {
					return songs.get(i).getAlbumId();
				}
			}
			return -1;
		} else {
			return -1;
		}
	}
	/**
	 * In Uri mode it returns uriDisplayTitle. Otherwise it returns the current song's title, or ""
	 * when the id is not in the list.
	 */
	public String getTitle() {
		if (playingUri) {
            return uriDisplayTitle;
		}
		else {
			if (songs != null && songs.size() > 0) {
				songTitle = "";
				for (int i=0; i<songs.size(); i++) {
					if (currentSongId == songs.get(i).getId()) {
						songTitle = songs.get(i).getTitle();
						break;
					}
				}
				return songTitle;
			} else {
				return "";
			}
		}
	}
	/**
	 * Follows the same pattern as getTitle, returning an empty string when the song is missing.
	 */
	public String getArtist() {
		if (playingUri) {
            return uriArtist;
		}
		else {
			if (songs != null && songs.size() > 0) {
				songArtist = "";
				for (int i=0; i<songs.size(); i++) {
					if (currentSongId == songs.get(i).getId()) {
						songArtist = songs.get(i).getArtist();
						break;
					}
				}
				return songArtist;
			} else {
				return "";
			}
		}
    }
	public String getAlbum() {
		if (playingUri) {
            return uriAlbum;
		}
		else {
			if (songs != null && songs.size() > 0) {
				songAlbum = "";
				for (int i=0; i<songs.size(); i++) {
					if (currentSongId == songs.get(i).getId()) {
						songAlbum = songs.get(i).getAlbum();
						break;
					}
				}
				return songAlbum;
			} else {
				return "";
			}
		}	
	}
	/**
	 * In Uri mode the player's own duration is used; for library songs the stored MediaStore
	 * duration is used. It returns 0 when neither is available.
	 */
	public long getDuration() {
		if (playingUri) {
		    if (mediaPlayer != null) {
			  return (long) mediaPlayer.getDuration();
		    } else {
			  return 0;
		    }
		}
		else {
		  if (songs != null && songs.size() > 0) {
		   for (int i=0; i<songs.size(); i++) {
			if (currentSongId == songs.get(i).getId()) {
				return songs.get(i).getDuration();
			}
		  }
		 }
		}
		return 0;
	}
	public boolean isPlaying() {
		return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
	}
	/**
	 * A position the player reports outside 0 to getDuration() is returned as 0.
	 */
	public int getPlaybackPosition() {
		return (mediaPlayer != null && (mediaPlayer.getCurrentPosition() >= 0 && mediaPlayer.getCurrentPosition() <= getDuration())) 
				? mediaPlayer.getCurrentPosition() : 0;
	}
	public boolean isShuffle() { return shuffle; }
	public boolean isRepeat() { return repeat; }
	
	//RELATED TO FAVOURITES
	public void addFavourite(long itemId) {
		
	// A new id is written at key favCount and the count then grows: with favCount 3 the id goes to
	// key "3" and favcount becomes 4. An id already present is not added again.
	try {	
	  boolean alreadyThere = false;
	  for (int i=0; i<favCount; i++) {
		if (itemId == (long) favIds.get(i)) {
			alreadyThere = true;
		}
	  }
	  if (!alreadyThere) {
		favEditor.putLong(Integer.toString(favCount), itemId);
		favEditor.commit();
		favCount++;
		settingsEditor.putInt("favcount", favCount);
		settingsEditor.commit();
		favIds.add(itemId);
	  }
	} catch (Exception e) {}
		
	}
	public void removeFavourite(long itemId) {
		
// Removes the first match and shifts later keys down. With a, b, c, removing b writes c to key
// "1", deletes key "2", and sets favcount to 2.
try {
		
		boolean gotItem = false;
		for (int i=0; i<favCount; i++) {
			if (itemId == (long)favIds.get(i)) {
			    favIds.remove(i);
			    favCount--;
			    gotItem = true;
			    for (int j=i; j<favCount; j++) {
			    	favEditor.putLong(Integer.toString(j), (long) favIds.get(j));
			    }
			    favEditor.remove(Integer.toString(favCount));
			    favEditor.commit();
			    settingsEditor.putInt("favcount", favCount);
			    settingsEditor.commit();
			    break;
			}
		}
		
} catch (Exception e) {}
		
	}
	
	//REALTED TO IGNORE FOLDER
	public void addIgnoreFolder(String path) {
		
// The duplicate check is exact and case-sensitive. Songs are not reloaded here; the new folder
// takes effect at the next loadSongs.
try {
		
		// "/sdcard" is 7 characters, so "/sdcard/Music" is stored as
		// "/storage/emulated/0/Music". This lets it match the parent paths that MediaStore
		// reports, and the folders already stored.
		if (path.startsWith("/sdcard")) {
			path = "/storage/emulated/0"+path.substring(7);
		}
		boolean gotItem = false;
		for (int i=0; i<ignoreFolderCount; i++) {
			if (path.equals(ignoreFolders.get(i))) {
				gotItem = true;
			}
		}
		if (gotItem == false) {
		  ignoreEditor.putString(Integer.toString(ignoreFolderCount), path);
		  ignoreEditor.commit();
		  ignoreFolderCount++;
		  settingsEditor.putInt("ignorefolderscount", ignoreFolderCount);
		  settingsEditor.commit();
		  ignoreFolders.add(path);
		}
		
} catch (Exception e) {}
		
	}
	public void removeIgnoreFolder(String path) {
		
// Uses the same key shift as removeFavourite, so the keys "0" to count-1 stay contiguous.
try {
		
		// Matched as stored by addIgnoreFolder.
		if (path.startsWith("/sdcard")) {
			path = "/storage/emulated/0"+path.substring(7);
		}
		boolean gotItem = false;
		for (int i=0; i<ignoreFolderCount; i++) {
			if (path.equals(ignoreFolders.get(i))) {
				gotItem = true;
				ignoreFolders.remove(i);
			    ignoreFolderCount--;
			    for (int j=i; j<ignoreFolderCount; j++) {
			    	ignoreEditor.putString(Integer.toString(j), ignoreFolders.get(j));
			    }
			    ignoreEditor.remove(Integer.toString(ignoreFolderCount));
			    ignoreEditor.commit();
			    settingsEditor.putInt("ignorefolderscount", ignoreFolderCount);
			    settingsEditor.commit();
												
				break;
			}
		}
		
} catch (Exception e) {}
		
	}
	
	//RELATED TO HIDE CLIPS SHORTER THAN
	public void setMinClipDuration(int length) {
		// Saved immediately; the filter applies at the next loadSongs.
		try {
			minClipDuration = length;
			settingsEditor.putInt("hideclipsshorterthan", minClipDuration);
			settingsEditor.commit();
		} catch (Exception e) {}
	}
	
	//RELATED TO SORT
	public void setSortSongs(String param) {
		// The sort setters change memory only; the values are saved by pausePlayback and
		// onDestroy.
		sortSongs = param;
	}
	public void setSortAlbums(String param) {
		sortAlbums = param;
	}
	public void setSortArtists(String param) {
		sortArtists = param;
	}
	public void setSortFav(String param) {
		sortFav = param;
	}
	public void setSortGenre(String param) {
		sortGenre = param;
	}
	public void setSortPlaylistSongs(String param) {
		sortPlaylistSongs = param;
	}
	public void setSortFolder(String param) {
		sortFolder = param;
	}
	public void setSortFolderSongs(String param) {
		sortFolderSongs = param;
	}
	
	//RELATED HEADSET BUTTONS
	public void setHeadset1Press(int newVal) {
		try {
			headset1Press = newVal;
			settingsEditor.putInt("headset1press", headset1Press);
			settingsEditor.commit();
		} catch (Exception e) {}
	}
	public void setHeadset2Press(int newVal) {
		try {
			headset2Press = newVal;
			settingsEditor.putInt("headset2press", headset2Press);
			settingsEditor.commit();
		} catch (Exception e) {}
	}
	public void setHeadset3Press(int newVal) {
		try {
			headset3Press = newVal;
			settingsEditor.putInt("headset3press", headset3Press);
			settingsEditor.commit();
		} catch (Exception e) {}
	}
	/**
	 * The count comes from headsetRunnable. Each of one, two or three presses runs its configured
	 * action code; four or more presses do nothing.
	 */
	public void handleHeadsetPress(int triggerPress) {
		//Work according to the value of headsetPressCount
		if (triggerPress == 1) {
		  if (headset1Press == 1) {
		    if (isPlaying()) {
			  pausePlayback();
		    } else {
			  playSong(currentSongId);
		    }
		  } else if (headset1Press == 2) {
		      playNext();
		  } else if (headset1Press == 3) {
			  playPrevious();
		  }
		}
		else if (triggerPress == 2) {
		  if (headset2Press == 1) {
		    if (isPlaying()) {
			  pausePlayback();
		    } else {
			  playSong(currentSongId);
		    }
		  } else if (headset2Press == 2) {
		      playNext();
		  } else if (headset2Press == 3) {
			  playPrevious();
		  }
		}
		else if (triggerPress == 3) {
		  if (headset3Press == 1) {
		    if (isPlaying()) {
			  pausePlayback();
		    } else {
			  playSong(currentSongId);
		    }
		  } else if (headset3Press == 2) {
		      playNext();
		  } else if (headset3Press == 3) {
			  playPrevious();
		  }
		}
	}
	/**
	 * When off, onStartCommand stops counting headset presses.
	 */
	public void setHeadsetControls(boolean newVal) {
		try {
			headsetControls = newVal;
			settingsEditor.putBoolean("headsetcontrols", headsetControls);
			settingsEditor.commit();
		} catch (Exception e) {}
	}
	
	//RELATED TO EQUALIZER TO USE AND HEADPHONES SETTINGS
	public void setEqToUse(int whichEq) {
		try {
			eqToUse = whichEq;
			//Save in preferences
			settingsEditor.putInt("eqtouse", eqToUse);
			settingsEditor.commit();	
		} catch (Exception e) {}
			
	}
	public void setPauseOnHeadphones(boolean yesno) {
		try {
			pauseOnHeadphones = yesno;
			settingsEditor.putBoolean("pauseonheadphones", pauseOnHeadphones);
	     settingsEditor.commit();
		} catch (Exception e) {}
	}
	public void setResumeOnHeadphones(boolean yesno) {
		try {
			resumeOnHeadphones = yesno;
			settingsEditor.putBoolean("resumeonheadphones", resumeOnHeadphones);
	     settingsEditor.commit();
		} catch (Exception e) {}
	}
	/**
	 * An out-of-range value is ignored, though the current balance is still saved. The new volumes
	 * apply now only if playing; otherwise playSong or playUri apply them when playback starts.
	 */
	public void setChannelBalance(int value) {
		try {
		    if (value >= -100 && value <= 100) {
			    channelBalance = value;
			    if (channelBalance >= 0) {
				  rightVolume = 100;
				  leftVolume = 100-channelBalance;
			    }
			    if (channelBalance <= 0) {
				  leftVolume = 100;
				  rightVolume = 100+channelBalance;
			    }
			    if (isPlaying()) {
			     mediaPlayer.setVolume(leftVolume/100.0f, rightVolume/100.0f);
			    }
		    }
		    settingsEditor.putInt("channelbalance", channelBalance);
		    settingsEditor.commit();
		} catch (Exception e) {}
	}
	public void setPauseOnAudioFocus(boolean yesno) {
		try {
			pauseOnAudioFocus = yesno;
			settingsEditor.putBoolean("pauseonaudiofocus", pauseOnAudioFocus);
			settingsEditor.commit();
		} catch (Exception e) {}
	}
	public void setResumeOnAudioFocus(boolean yesno) {
		try {
			resumeOnAudioFocus = yesno;
			settingsEditor.putBoolean("resumeonaudiofocus", resumeOnAudioFocus);
		    settingsEditor.commit();
		} catch (Exception e) {}
	}
	
	//RELATED TO COPY FAVOURITES
	public void addFavourites(ArrayList<Long> playIds) {
	  // Adds each id through addFavourite, which skips duplicates, then shows one toast for the
	  // whole batch.
	  try {
	    for (int i=0; i<playIds.size(); i++) {
  		  addFavourite(playIds.get(i).longValue());
	    }
	    Toast.makeText(getApplicationContext(), getResources().getString(R.string.addedtofav), Toast.LENGTH_SHORT).show();  
	  } catch (Exception e) {}
	}
	
	//RELATED TO ADD TO PLAYLIST
	public void addSongsToPlaylist(ArrayList<Long> trackIds, long pId) {
	  // Each addSongToPlaylist call reloads the playlists after an insert, so the duplicate check
	  // sees songs added earlier in the same batch.
	  try {
	    for (int i=0; i<trackIds.size(); i++) {
  		  addSongToPlaylist(trackIds.get(i).longValue(), pId);
	    }
	    Toast.makeText(getApplicationContext(), getResources().getString(R.string.addedtoplaylist), Toast.LENGTH_SHORT).show();  
	  } catch (Exception e) {}
	}
	
	//RELATED TO DELETE SONG
	public void deleteSongs(ArrayList<Long> songIds) {
	  // Each deleteSong call reloads songs, playlists and genres, so deleting n songs reloads the
	  // library n times before the single toast.
	  try {
		for (int i=0; i<songIds.size(); i++) {
		  deleteSong(songIds.get(i).longValue());
		}
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.songsdeleted), Toast.LENGTH_SHORT).show();
	  } catch (Exception e) {}
	}
	
	//RELATED TO CREATE PLAYLIST
	public void createPlaylist(String plName) {
	  // The name check is exact and case-sensitive against the cached playlists. MediaStore dates
	  // are in seconds, hence the division by 1000, and playlists are reloaded after any attempt.
	  try {
		boolean exists = false;
		for (int i=0; i<getPlaylists().size(); i++) {
			if (plName.equals(getPlaylists().get(i).getName())) {
				exists = true;
				break;
			}
		}
		if (exists) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlistexist), Toast.LENGTH_SHORT).show(); 
			return;
		}
		
		try {
			ContentValues contentvalues = new ContentValues();
			contentvalues.put(MediaStore.Audio.Playlists.NAME, plName);
			contentvalues.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
			contentvalues.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
			Uri newpl = contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, contentvalues);
			if (newpl == null) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorcreatingpl), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlistcreated), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorcreatingpl), Toast.LENGTH_SHORT).show();
		}
		
		loadPlaylists();
		
	  } catch (Exception e) {}	
	}
	
	
		
}
