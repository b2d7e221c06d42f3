/*
 * Drives AlbumSongs, Albums and FolderSongs as a user would, reaching each one from MainActivity's
 * lists. The tests check titles, headers, playback sources, song menus, sorting, the bottom bar
 * and the dots menu against the shared service. Static helpers find rows by their shown title,
 * open long-press and dots menus and call the chosen item's listener, and answer the latest
 * dialog. They also follow the Intent a screen last started into a built activity. Each
 * started-activity check consumes that Intent, so a test must assert the starts in the order they
 * happen.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import power.amp.musicplayer.audioplayer.R;

/** AlbumSongs, Albums and FolderSongs opened from MainActivity's tabs. */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest extends OnMainScreen {

	/**
	 * The folder holding the First Light files. FolderSongs reports its playback source as this
	 * path followed by " (Folder)".
	 */
	static final String MUSIC = "/storage/emulated/0/Music/First Light";

	// ---- helpers shared with ListScreensTest ----

	static int position(AdapterView<?> list, String title) {
		// Each position gets a fresh row from the adapter and is matched on its txt1 text. The
		// first row showing the title wins, and a missing title fails the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt1)).getText().toString().equals(title)) {
				return i;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** The row its own adapter makes for the title. */
	static View row(AdapterView<?> list, String title) {
		// The view is new and not a child of the list, so a click on it reaches only the listeners
		// the row itself carries.
		return list.getAdapter().getView(position(list, title), null, list);
	}

	static String titles(AdapterView<?> list) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Titles are joined with ", ", as in "Blue Morning, Paper Boats, City Rain".
			titles.append(i == 0 ? "" : ", ").append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt1)).getText());
		}
		return titles.toString();
	}

	/** A row's second line and duration. */
	static String details(AdapterView<?> list, String title) {
		View row = row(list, title);
		// The subtitle and the duration are joined with " | ", as in "Anna Reed  •  First Light |
		// 3:05".
		return ((TextView) row.findViewById(R.id.txt2)).getText() + " | " + ((TextView) row.findViewById(R.id.txt4)).getText();
	}

	/** A long press on the row shown by the list; returns the menu it opens. */
	static PopupMenu longPress(ListView list, String title) {
		int position = position(list, title);
		// Unlike row, this needs the view the list really shows. setSelection brings the row on
		// screen, and after layout its child index is the position minus the first visible one.
		// For example, position 12 with row 10 first visible gives child 2.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		View shown = list.getChildAt(position - list.getFirstVisiblePosition());
		assertEquals(title, ((TextView) shown.findViewById(R.id.txt1)).getText().toString());
		PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
		shown.performLongClick();
		// The menu must differ from the one seen before, so a long press that opens nothing cannot
		// pass on a stale menu.
		assertNotSame(before, ShadowPopupMenu.getLatestPopupMenu());
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	static void choose(PopupMenu menu, int item) throws Exception {
		// The click listener is taken from the shadow and called with the menu's own item, as a
		// tap on that item would call it.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
		Phone.idle();
	}

	/** Opens the dots menu and picks the item. */
	static void dots(Activity screen, int item) throws Exception {
		screen.findViewById(R.id.dots).performClick();
		choose(ShadowPopupMenu.getLatestPopupMenu(), item);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types into the latest dialog's field, if given, and presses its positive button. */
	static void answer(String typed) throws Exception {
		AlertDialog dialog = dialog();
		if (typed != null) {
			// The first EditText found depth-first in the dialog gets the text; a dialog without
			// one makes this line throw.
			editText(dialog.getWindow().getDecorView()).setText(typed);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
	}

	static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		// Because of the instanceof check in the condition, a view that is not a group runs no
		// iterations and yields null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static int image(Activity screen, int id) {
		// Robolectric records which resource a drawable was made from. A drawable not made from a
		// resource, such as a loaded cover, gives -1.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The simple name of the screen the activity started last. */
	static String started(Activity from) {
		// getNextStartedActivity removes the Intent it returns, so two calls in a row see two
		// different starts.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName().replace("renvania.musicplayer.", "");
	}

	/** Builds the screen that the activity started last, with that Intent. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The class is checked before the screen is built, so a wrong start fails here rather than
		// as a broken screen.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Phone.open(screen, intent).get();
	}

	/** Lets the screens' 100 ms poll of MainService run. */
	static void poll() throws Exception {
		// 300 ms of real time spans three 100 ms poll periods before the idle.
		Thread.sleep(300);
		Phone.idle();
	}

	/** The bar's art, texts and buttons and its tap, on a screen opened after cover(…, 1). */
	static void bottomBarFollowsPlayback(Activity screen) throws Exception {
		Phone.service.playSong(Phone.songId("City Rain"));
		poll();
		assertEquals("City Rain", text(screen, R.id.songname));
		assertEquals("Anna Reed", text(screen, R.id.artistname));
		assertEquals(R.drawable.pauseselector, image(screen, R.id.playpause));
		assertEquals(-1, image(screen, R.id.albumart)); // the cover, not the albumart2 placeholder

		screen.findViewById(R.id.next).performClick();
		poll();
		assertEquals("Engine Room", text(screen, R.id.songname));
		assertEquals(R.drawable.albumart2, image(screen, R.id.albumart));
		screen.findViewById(R.id.prev).performClick();
		poll();
		assertEquals("City Rain", text(screen, R.id.songname));
		screen.findViewById(R.id.playpause).performClick();
		poll();
		assertFalse(Phone.service.isPlaying());
		assertEquals(R.drawable.playselector, image(screen, R.id.playpause));
		screen.findViewById(R.id.playpause).performClick();
		poll();
		assertTrue(Phone.service.isPlaying());

		((View) screen.findViewById(R.id.songname).getParent().getParent()).performClick();
		assertEquals("PlayerActivity", started(screen));
	}

	/** Set as ringtone, share, details and delete from one screen's song menu. */
	static void songMenuSharesShowsAndDeletes(Activity screen, String title, String duration, String file) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.list);
		choose(longPress(list, title), R.id.setring);
		assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());

		choose(longPress(list, title), R.id.share);
		// Sharing starts a chooser, whose EXTRA_INTENT carries the actual ACTION_SEND with the
		// song's media store URI.
		Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.parse("content://media/external/audio/media/" + Phone.songId(title)), send.getParcelableExtra(Intent.EXTRA_STREAM));

		choose(longPress(list, title), R.id.details);
		assertEquals(title, text(dialog(), R.id.name));
		assertEquals(duration, text(dialog(), R.id.dur));
		assertEquals(file, text(dialog(), R.id.file));
		assertEquals("44100 Hz", text(dialog(), R.id.samplerate));

		choose(longPress(list, title), R.id.delete);
		// Passing null confirms the delete without typing anything.
		answer(null);
		for (Song song : Phone.service.getSongs()) {
			assertFalse(song.getTitle().equals(title));
		}
		// The song has to be gone both from the service's list and from the rows the screen shows.
		assertFalse(titles(list).contains(title));
	}

	// ---- AlbumSongs, Albums and FolderSongs ----

	AlbumSongs albumSongs(String album) throws Exception {
		row(main.albumGrid, album).performClick();
		return follow(main, AlbumSongs.class);
	}

	FolderSongs folderSongs(String folder) throws Exception {
		row(main.folderList, folder).performClick();
		return follow(main, FolderSongs.class);
	}

	@Test
	public void albumSongsShowsTheAlbumInTrackOrderAndPlaysFromAlbums() throws Exception {
		// City Rain becomes the album's last track
		ContentValues track = new ContentValues();
		track.put("track", 9);
		main.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track, "title=?", new String[]{"City Rain"});
		// The reload makes the service pick up the new track number before the screen opens.
		service.loadSongs();
		Phone.cover(1);

		AlbumSongs screen = albumSongs("First Light");
		assertEquals("First Light : 3 Songs", text(screen, R.id.headertxt));
		assertEquals("First Light", text(screen, R.id.this_album_txt));
		assertEquals("Anna Reed", text(screen, R.id.this_artist_txt));
		assertEquals("3 Songs", text(screen, R.id.tracks_txt));
		assertEquals(-1, image(screen, R.id.img1)); // the cover, not the albumart2 placeholder
		ListView list = (ListView) screen.findViewById(R.id.list);
		// This is track order, not title order: sorted by title, City Rain would come second.
		assertEquals("Blue Morning, Paper Boats, City Rain", titles(list));
		assertEquals("Anna Reed  \u2022  First Light | 3:05", details(list, "Blue Morning"));

		row(list, "Paper Boats").performClick();
		// A song tapped on an album screen plays with "Albums" as its source, not the album name.
		assertEquals("Albums", service.getCurrentSource());
		assertEquals(Phone.songId("Paper Boats"), service.getCurrentSongId());
		assertEquals("PlayerActivity", started(screen));
	}

	@Test
	public void tappingThePlayingSongKeepsItAndAPausedOneResumes() throws Exception {
		ListView list = (ListView) albumSongs("First Light").findViewById(R.id.list);
		row(list, "City Rain").performClick();
		Phone.idle();
		// Five seconds of main-looper time pass, so the song's position is at least 5000 ms when
		// it is tapped again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		poll();
		row(list, "City Rain").performClick();
		Phone.idle();
		// A tap on the song already playing keeps it going from where it was instead of restarting
		// it.
		assertTrue(service.isPlaying());
		assertTrue(service.getPlaybackPosition() >= 5000);

		service.pausePlayback();
		poll();
		row(list, "City Rain").performClick();
		Phone.idle();
		assertTrue(service.isPlaying());
		assertTrue(service.getPlaybackPosition() >= 5000);

		row(list, "Blue Morning").performClick();
		Phone.idle();
		assertEquals(Phone.songId("Blue Morning"), service.getCurrentSongId());
		// Another song starts from its beginning, so its position is below the 5000 ms reached
		// before.
		assertTrue(service.getPlaybackPosition() < 5000);
	}

	@Test
	public void albumsListsAnArtistsAlbumsAndOpensOne() throws Exception {
		row(main.artistList, "Anna Reed").performClick();
		Albums screen = follow(main, Albums.class);
		assertEquals("Anna Reed : 2 Albums", text(screen, R.id.headertxt));
		AdapterView<?> grid = (AdapterView<?>) screen.findViewById(R.id.grid);
		assertEquals("First Light, Northern Sky", titles(grid));

		row(grid, "Northern Sky").performClick();
		// Headers use the lowercase singular for one ("1 song", "1 album") and a capitalised
		// plural otherwise ("2 Albums", "3 Songs").
		assertEquals("Northern Sky : 1 song", text(follow(screen, AlbumSongs.class), R.id.headertxt));
	}

	@Test
	public void albumsListsTheAlbumsOfAGenre() throws Exception {
		row(main.genreList, "Rock").performClick();
		Albums screen = follow(main, Albums.class);
		assertEquals("Rock : 1 album", text(screen, R.id.headertxt));
		assertEquals("Iron Years", titles((AdapterView<?>) screen.findViewById(R.id.grid)));
	}

	@Test
	public void folderSongsListsTheFolderPlaysFromItAndKeepsItsSort() throws Exception {
		FolderSongs screen = folderSongs("First Light");
		// The folder holds four files, including Harbour Lights from the Northern Sky album, while
		// the First Light album lists only three songs.
		assertEquals("First Light (Folder) : 4 Songs", text(screen, R.id.headertxt));
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertEquals("Blue Morning, City Rain, Harbour Lights, Paper Boats", titles(list));
		assertEquals("Anna Reed  \u2022  Northern Sky | 3:51", details(list, "Harbour Lights"));

		row(list, "City Rain").performClick();
		assertEquals(MUSIC + " (Folder)", service.getCurrentSource());
		assertEquals(Phone.songId("City Rain"), service.getCurrentSongId());
		assertEquals("PlayerActivity", started(screen));

		dots(screen, R.id.sortflsongs);
		dialog().findViewById(R.id.date).performClick();
		Phone.idle();
		assertFalse(dialog().isShowing());
		assertEquals("Harbour Lights, Paper Boats, City Rain, Blue Morning", titles(list));
		// Sorting by date reorders the visible list and stores "date" in the service, which the
		// later checks rely on.
		assertEquals("date", service.getSortFolderSongs());
		service.playNext();
		// After City Rain, the next song follows the date order, so Blue Morning comes next.
		assertEquals(Phone.songId("Blue Morning"), service.getCurrentSongId());
		// A newly opened FolderSongs keeps the date order the service stored.
		assertEquals("Harbour Lights, Paper Boats, City Rain, Blue Morning", titles((ListView) folderSongs("First Light").findViewById(R.id.list)));
	}

	/** Play, play next, add to favourites, add to a playlist or a new one from one screen's song menu. */
	void songMenuPlaysQueuesAndCollects(Activity screen, String source) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.list);
		choose(longPress(list, "City Rain"), R.id.play);
		assertEquals(source, service.getCurrentSource());
		assertEquals(Phone.songId("City Rain"), service.getCurrentSongId());
		assertEquals("PlayerActivity", started(screen));

		choose(longPress(list, "Blue Morning"), R.id.playnext);
		assertEquals("Will be played next", ShadowToast.getTextOfLatestToast());
		service.playNext();
		// Play next queues Blue Morning right after City Rain, the song now playing.
		assertEquals(Phone.songId("Blue Morning"), service.getCurrentSongId());

		choose(longPress(list, "Paper Boats"), R.id.addtofav);
		assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
		assertTrue(service.getFavourites().contains(Phone.songId("Paper Boats")));

		choose(longPress(list, "City Rain"), R.id.addtoplaylist);
		PopupMenu playlists = ShadowPopupMenu.getLatestPopupMenu();
		// The playlist menu lists the existing playlists by index; item 0 is the first one, Road
		// Trip.
		assertEquals("Add to Road Trip", playlists.getMenu().findItem(0).getTitle().toString());
		choose(playlists, 0);
		assertEquals("Added to playlist", ShadowToast.getTextOfLatestToast());
		assertTrue(service.getPlaylists().get(0).getSongIds().contains(Phone.songId("City Rain")));
		choose(longPress(list, "City Rain"), R.id.addtoplaylist);
		choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.makeplaylist);
		answer("Evening");
		// The new playlist sits at index 0, ahead of Road Trip.
		assertEquals("Evening", service.getPlaylists().get(0).getName());
	}

	@Test
	public void albumSongsSongMenuPlaysQueuesAndCollects() throws Exception {
		songMenuPlaysQueuesAndCollects(albumSongs("First Light"), "Albums");
	}

	@Test
	public void albumSongsSongMenuSharesShowsAndDeletes() throws Exception {
		songMenuSharesShowsAndDeletes(albumSongs("First Light"), "City Rain", "3:24", "city_rain.mp3");
	}

	@Test
	public void folderSongsSongMenuPlaysQueuesAndCollects() throws Exception {
		songMenuPlaysQueuesAndCollects(folderSongs("First Light"), MUSIC + " (Folder)");
	}

	@Test
	public void folderSongsSongMenuSharesShowsAndDeletes() throws Exception {
		songMenuSharesShowsAndDeletes(folderSongs("First Light"), "Harbour Lights", "3:51", "harbour_lights.mp3");
	}

	@Test
	public void bottomBarFollowsPlaybackAndBackCloses() throws Exception {
		Phone.cover(1);
		AlbumSongs screen = albumSongs("Iron Years");
		bottomBarFollowsPlayback(screen);
		screen.backClicked(null);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void dotsMenuSetsTheSleepTimerAndOpensTheOtherScreens() throws Exception {
		row(main.artistList, "The Lathes").performClick();
		Albums screen = follow(main, Albums.class);
		dots(screen, R.id.sleeptimer);
		answer("700");
		// 700 is outside 1 to 600, so the entry is refused and no timer starts.
		assertEquals("Enter a number between 1 and 600", ShadowToast.getTextOfLatestToast());
		assertEquals(0, service.getSleepTimer());
		dots(screen, R.id.sleeptimer);
		answer("30");
		// Minutes are stored in milliseconds: 30 gives 30 × 60000 = 1800000.
		assertEquals(30 * 60000, service.getSleepTimer());
		assertEquals("Music will stop after 30 minutes", ShadowToast.getTextOfLatestToast());
		dots(screen, R.id.sleeptimer);
		// While a timer runs, the same item asks whether to cancel it, and confirming sets the
		// timer back to 0.
		assertEquals("The timer is running for 30 minutes, do you want to cancel it?", text(dialog(), android.R.id.message));
		answer(null);
		assertEquals(0, service.getSleepTimer());

		dots(screen, R.id.equalizer);
		assertEquals("Equalizer", started(screen));
		service.setEqToUse(2);
		dots(screen, R.id.equalizer);
		// With eqToUse set to 2, the item looks for a system equalizer instead of starting
		// Equalizer, and none is found here.
		assertEquals("No system equalizer found", ShadowToast.getTextOfLatestToast());
		dots(screen, R.id.settings);
		assertEquals("Settings", started(screen));
		dots(screen, R.id.about);
		assertEquals("About", started(screen));
	}
}
