/*
 * Drives the favourites, playlist and multi-select screens as a user would reach them from the
 * main screen, through the drawer, the playlists list and the multi-select button. It then checks
 * both the rows each screen shows and what the shared service records as a result. Every test
 * starts from the fixture inherited from OnMainScreen, which provides the fields main and service,
 * and reuses row, long-press, popup and dialog helpers imported from AlbumScreensTest. The helpers
 * at the top put a screen into the state a test needs before it starts asserting. Steps within a
 * test run in the order a user would tap, so later assertions depend on the queue, favourites and
 * playlists that earlier steps left behind.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvania.musicplayer.AlbumScreensTest.answer;
import static renvania.musicplayer.AlbumScreensTest.bottomBarFollowsPlayback;
import static renvania.musicplayer.AlbumScreensTest.choose;
import static renvania.musicplayer.AlbumScreensTest.details;
import static renvania.musicplayer.AlbumScreensTest.dialog;
import static renvania.musicplayer.AlbumScreensTest.dots;
import static renvania.musicplayer.AlbumScreensTest.follow;
import static renvania.musicplayer.AlbumScreensTest.longPress;
import static renvania.musicplayer.AlbumScreensTest.poll;
import static renvania.musicplayer.AlbumScreensTest.row;
import static renvania.musicplayer.AlbumScreensTest.songMenuSharesShowsAndDeletes;
import static renvania.musicplayer.AlbumScreensTest.started;
import static renvania.musicplayer.AlbumScreensTest.text;
import static renvania.musicplayer.AlbumScreensTest.titles;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import power.amp.musicplayer.audioplayer.R;

/** Favorites, Playlists2 and MultiSelect opened from MainActivity's drawer, playlists tab and multi-select button. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest extends OnMainScreen {

	/**
	 * Favourites are added to the service before the drawer action fires, so the screen finds them
	 * when it loads. The titles' order is the adding order, which the default sort keeps: the call
	 * at 85 yields "Open Road, Blue Morning, Last Train".
	 */
	Favorites favorites(String... titles) throws Exception {
		for (String title : titles) {
			service.addFavourite(Phone.songId(title));
		}
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favorites, 0);
		// Hands back the Favorites screen that the drawer action led to, so the test can work on
		// its views.
		return follow(main, Favorites.class);
	}

	/**
	 * Taps the playlists list row titled Road Trip on the main screen and returns the Playlists2
	 * screen that the tap opened.
	 */
	Playlists2 roadTrip() throws Exception {
		row(main.playlistList, "Road Trip").performClick();
		return follow(main, Playlists2.class);
	}

	/**
	 * Each title is clicked once after the screen opens, and a click toggles its tick (see 223).
	 * Passing the same title twice therefore leaves it unticked.
	 */
	MultiSelect multiSelect(String... ticked) throws Exception {
		main.findViewById(R.id.multi_select).performClick();
		MultiSelect screen = follow(main, MultiSelect.class);
		for (String title : ticked) {
			row((ListView) screen.findViewById(R.id.list), title).performClick();
		}
		return screen;
	}

	/**
	 * Reads the playlist at index 0. That is Road Trip only until a new playlist is made, because
	 * tests at 135 and 290 show a newly made playlist takes index 0.
	 */
	ArrayList<Long> roadTripIds() {
		return service.getPlaylists().get(0).getSongIds();
	}

	/**
	 * Reads the checkbox inside the laid-out row for the title, so the row must currently be on
	 * screen.
	 */
	static boolean ticked(ListView list, String title) {
		return ((CheckBox) row(list, title).findViewById(R.id.checkbox)).isChecked();
	}

	/**
	 * Opens the dots menu item, presses the chosen button in the sort dialog it shows, then idles
	 * the looper. The idle lets the list re-sort before the caller reads the titles.
	 */
	static void sortBy(android.app.Activity screen, int menuItem, int button) throws Exception {
		dots(screen, menuItem);
		dialog().findViewById(button).performClick();
		Phone.idle();
	}

	@Test
	public void favoritesListsSortsAndPlaysFromFavorites() throws Exception {
		Favorites screen = favorites("Open Road", "Blue Morning", "Last Train");
		// The header counts the favourites that were added, here 3.
		assertEquals("Favourites : 3 Songs", text(screen, R.id.headertxt));
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertEquals("Open Road, Blue Morning, Last Train", titles(list));
		// Detail line is artist, a bullet between double spaces, album, then " | " and the
		// duration in m:ss, here 2:56.
		assertEquals("The Lathes  \u2022  Iron Years | 2:56", details(list, "Open Road"));

		row(list, "Blue Morning").performClick();
		// Tapping a favourite plays it with "Favorites" as the source and opens the player.
		assertEquals("Favorites", service.getCurrentSource());
		assertEquals(Phone.songId("Blue Morning"), service.getCurrentSongId());
		assertEquals("PlayerActivity", started(screen));

		// Name sort orders titles alphabetically and stores "name" as the favourites sort key.
		sortBy(screen, R.id.sortfav, R.id.name);
		assertEquals("Blue Morning, Last Train, Open Road", titles(list));
		assertEquals("name", service.getSortFav());
		service.playNext();
		assertEquals(Phone.songId("Last Train"), service.getCurrentSongId());
		// Date sort gives an order that differs from both the name order and the adding order;
		// defaultorder then restores the adding order.
		sortBy(screen, R.id.sortfav, R.id.date);
		assertEquals("Open Road, Last Train, Blue Morning", titles(list));
		sortBy(screen, R.id.sortfav, R.id.defaultorder);
		assertEquals("Open Road, Blue Morning, Last Train", titles(list));
		assertEquals("defaultorder", service.getSortFav());
	}

	@Test
	public void favoritesSongMenuPlaysQueuesRemovesAndAddsToPlaylists() throws Exception {
		Favorites screen = favorites("Open Road", "Blue Morning", "Last Train");
		ListView list = (ListView) screen.findViewById(R.id.list);
		choose(longPress(list, "Blue Morning"), R.id.play);
		assertEquals("Favorites", service.getCurrentSource());
		assertEquals(Phone.songId("Blue Morning"), service.getCurrentSongId());
		assertEquals("PlayerActivity", started(screen));
		// Play next queues Open Road straight after the current Blue Morning, so one playNext
		// reaches it.
		choose(longPress(list, "Open Road"), R.id.playnext);
		assertEquals("Will be played next", ShadowToast.getTextOfLatestToast());
		service.playNext();
		assertEquals(Phone.songId("Open Road"), service.getCurrentSongId());

		// removed from the list and from the queue it plays
		choose(longPress(list, "Blue Morning"), R.id.removefav);
		assertEquals("Open Road, Last Train", titles(list));
		assertEquals(Arrays.asList(Phone.songId("Open Road"), Phone.songId("Last Train")), service.getFavourites());
		service.playNext();
		assertEquals(Phone.songId("Last Train"), service.getCurrentSongId());

		choose(longPress(list, "Last Train"), R.id.addtoplaylist);
		// Item id 0 of the chooser popup is the first playlist, Road Trip.
		choose(ShadowPopupMenu.getLatestPopupMenu(), 0);
		assertEquals("Added to playlist", ShadowToast.getTextOfLatestToast());
		assertTrue(roadTripIds().contains(Phone.songId("Last Train")));
		choose(longPress(list, "Last Train"), R.id.addtoplaylist);
		// Making a playlist asks for its name through a dialog. The new playlist then sits at
		// index 0, ahead of Road Trip.
		choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.makeplaylist);
		answer("Evening");
		assertEquals("Evening", service.getPlaylists().get(0).getName());
	}

	@Test
	public void favoritesSongMenuSharesShowsAndDeletes() throws Exception {
		// Runs the shared share, details and delete check with the title, duration and file name
		// that the details are expected to show.
		songMenuSharesShowsAndDeletes(favorites("Open Road", "Last Train"), "Last Train", "4:02", "last_train.mp3");
	}

	@Test
	public void playlistShowsItsSongsInPlayOrderSortsAndPlaysFromIt() throws Exception {
		// Blue Morning moves to the end of the play order
		ContentValues order = new ContentValues();
		// A play_order of 9 places Blue Morning after the other members, so the list and queue
		// must follow play_order rather than title.
		order.put("play_order", 9);
		main.getContentResolver().update(MediaStore.Audio.Playlists.Members.getContentUri("external", service.getPlaylists().get(0).getId()),
				order, "audio_id=?", new String[]{Long.toString(Phone.songId("Blue Morning"))});
		// The member row was changed directly in the provider, so the service must reload its
		// playlists before the screen can show the new order.
		service.loadPlaylists();

		Playlists2 screen = roadTrip();
		assertEquals("Road Trip (Playlist) : 3 Songs", text(screen, R.id.headertxt));
		ListView list = (ListView) screen.findViewById(R.id.list);
		// Rows follow play order, not title order: Paper Boats, then Engine Room, then Blue
		// Morning.
		assertEquals("Paper Boats, Engine Room, Blue Morning", titles(list));
		assertEquals("The Lathes  \u2022  Iron Years | 3:18", details(list, "Engine Room"));

		row(list, "Engine Room").performClick();
		assertEquals("Road Trip (Playlist)", service.getCurrentSource());
		assertEquals(Phone.songId("Engine Room"), service.getCurrentSongId());
		assertEquals("PlayerActivity", started(screen));
		service.playNext();
		// The queue follows the shown play order, so the song after Engine Room is Blue Morning.
		assertEquals(Phone.songId("Blue Morning"), service.getCurrentSongId());

		// Sorting by name only reorders the list and stores "name" as the playlist-songs sort key.
		sortBy(screen, R.id.sortplsongs, R.id.name);
		assertEquals("Blue Morning, Engine Room, Paper Boats", titles(list));
		assertEquals("name", service.getSortPlaylistSongs());
	}

	@Test
	public void playlistKeepsItsPlayOrderWhenAMemberIsHidden() throws Exception {
		// Blue Morning moves between Paper Boats and Engine Room, and Paper Boats is too short to show
		ContentValues order = new ContentValues();
		order.put("play_order", 4);
		main.getContentResolver().update(MediaStore.Audio.Playlists.Members.getContentUri("external", service.getPlaylists().get(0).getId()),
				order, "audio_id=?", new String[]{Long.toString(Phone.songId("Blue Morning"))});
		// Raising the minimum clip duration hides Paper Boats. Both songs and playlists are
		// reloaded after the change so that both are rebuilt under the new minimum.
		service.setMinClipDuration(180);
		service.loadSongs();
		service.loadPlaylists();
		// The hidden first member must not shift the others: Blue Morning still precedes Engine
		// Room as play order 4 puts it.
		assertEquals("Blue Morning, Engine Room", titles((ListView) roadTrip().findViewById(R.id.list)));
	}

	@Test
	public void playlistSongMenuPlaysQueuesRemovesAndAddsToFavourites() throws Exception {
		Playlists2 screen = roadTrip();
		ListView list = (ListView) screen.findViewById(R.id.list);
		choose(longPress(list, "Paper Boats"), R.id.play);
		assertEquals("Road Trip (Playlist)", service.getCurrentSource());
		assertEquals(Phone.songId("Paper Boats"), service.getCurrentSongId());
		assertEquals("PlayerActivity", started(screen));
		choose(longPress(list, "Blue Morning"), R.id.playnext);
		service.playNext();
		assertEquals(Phone.songId("Blue Morning"), service.getCurrentSongId());

		// Removing a member updates the header count, the rows and the service's song ids for the
		// playlist together.
		choose(longPress(list, "Paper Boats"), R.id.remfromplaylist);
		assertEquals("Road Trip (Playlist) : 2 Songs", text(screen, R.id.headertxt));
		assertEquals("Blue Morning, Engine Room", titles(list));
		assertEquals(Arrays.asList(Phone.songId("Blue Morning"), Phone.songId("Engine Room")), roadTripIds());

		choose(longPress(list, "Engine Room"), R.id.addtofav);
		assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
		// The favourites list starts empty in this test, so Engine Room is its only entry.
		assertEquals(Arrays.asList(Phone.songId("Engine Room")), service.getFavourites());
	}

	@Test
	public void playlistSongMenuSharesShowsAndDeletes() throws Exception {
		songMenuSharesShowsAndDeletes(roadTrip(), "Engine Room", "3:18", "engine_room.mp3");
	}

	@Test
	public void multiSelectOpensAtTheScrollPlaceAndTicksRows() throws Exception {
		// Scrolls the main song list to position 2 with its top 10 px above the edge, which
		// MultiSelect must reproduce when it opens.
		main.songList.setSelectionFromTop(2, -10);
		Phone.idle();
		MultiSelect screen = multiSelect();
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertEquals(2, list.getFirstVisiblePosition());
		assertEquals(-10, list.getChildAt(0).getTop());

		row(list, "City Rain").performClick();
		row(list, "Open Road").performClick();
		assertEquals("Selected : 2", text(screen, R.id.headertxt));
		assertTrue(ticked(list, "City Rain"));
		row(list, "City Rain").performClick();
		assertEquals("Selected : 1", text(screen, R.id.headertxt));
		assertFalse(ticked(list, "City Rain"));

		// Select all ticks all 7 songs of the library.
		dots(screen, R.id.selectall);
		assertEquals("Selected : 7", text(screen, R.id.headertxt));
		assertTrue(ticked(list, "City Rain"));
		// While everything is selected, the long-press menu's first item reads "Deselect all". The
		// same selectall id then clears every tick, bringing the count to 0.
		PopupMenu menu = longPress(list, "Paper Boats");
		assertEquals("Deselect all", menu.getMenu().getItem(0).getTitle().toString());
		choose(menu, R.id.selectall);
		assertEquals("Selected : 0", text(screen, R.id.headertxt));
		assertFalse(ticked(list, "Open Road"));
	}

	@Test
	public void multiSelectPlaysTheSelectionAndNeedsOne() throws Exception {
		MultiSelect screen = multiSelect();
		// Every action needs a selection. The toast is reset before each one so that a stale toast
		// cannot satisfy the check.
		for (int item : new int[]{R.id.playselected, R.id.addtofav, R.id.addtoplaylist, R.id.share, R.id.delete}) {
			ShadowToast.reset();
			dots(screen, item);
			assertEquals("No song selected", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(screen.isFinishing());

		row((ListView) screen.findViewById(R.id.list), "Last Train").performClick();
		row((ListView) screen.findViewById(R.id.list), "Blue Morning").performClick();
		// Shuffle is turned on first to show that playing the selection turns it off. The
		// selection then plays in tick order: Last Train before Blue Morning, although Blue
		// Morning comes first by title.
		service.setShuffle(true);
		dots(screen, R.id.playselected);
		assertEquals("Custom", service.getCurrentSource());
		assertEquals(Phone.songId("Last Train"), service.getCurrentSongId());
		assertFalse(service.isShuffle());
		service.playNext();
		assertEquals(Phone.songId("Blue Morning"), service.getCurrentSongId());
		assertEquals("PlayerActivity", started(screen));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void multiSelectOfFavouritesRemovesTheSelectionFromThem() throws Exception {
		service.addFavourite(Phone.songId("Open Road"));
		service.addFavourite(Phone.songId("City Rain"));
		// Opened with "Favorites" as the intent extra, so the menu acts on favourites. Its
		// addtofav item reads "Remove from favourites" and removes the selection.
		MultiSelect screen = Phone.open(MultiSelect.class, new Intent(main, MultiSelect.class).putExtra("intentextra", "Favorites")).get();
		dots(screen, R.id.selectall);
		PopupMenu menu = longPress((ListView) screen.findViewById(R.id.list), "City Rain");
		assertEquals("Remove from favourites", menu.getMenu().getItem(2).getTitle().toString());
		choose(menu, R.id.addtofav);
		assertTrue(service.getFavourites().isEmpty());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void multiSelectAddsSharesAndDeletesTheSelection() throws Exception {
		MultiSelect screen = multiSelect("Open Road", "City Rain");
		dots(screen, R.id.addtofav);
		assertEquals(Arrays.asList(Phone.songId("Open Road"), Phone.songId("City Rain")), service.getFavourites());
		assertTrue(screen.isFinishing());

		screen = multiSelect("Open Road", "City Rain");
		dots(screen, R.id.addtoplaylist);
		choose(ShadowPopupMenu.getLatestPopupMenu(), 0);
		assertTrue(roadTripIds().containsAll(Arrays.asList(Phone.songId("Open Road"), Phone.songId("City Rain"))));
		assertTrue(screen.isFinishing());

		screen = multiSelect("Open Road", "City Rain");
		dots(screen, R.id.addtoplaylist);
		choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.makeplaylist);
		answer("Evening");
		assertEquals("Evening", service.getPlaylists().get(0).getName());
		// Share sends both ticked songs at once as ACTION_SEND_MULTIPLE, wrapped in the started
		// chooser intent.
		dots(screen, R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		screen = multiSelect("Open Road", "City Rain");
		dots(screen, R.id.delete);
		answer(null);
		assertEquals("Songs deleted", ShadowToast.getTextOfLatestToast());
		for (Song song : service.getSongs()) {
			assertFalse(Arrays.asList("Open Road", "City Rain").contains(song.getTitle()));
		}
		// Deleting two of the 7 songs leaves 5.
		assertEquals(5, service.getSongs().size());
	}

	@Test
	public void bottomBarBackAndDotsMenuOnTheListScreens() throws Exception {
		Phone.cover(1);
		Favorites screen = favorites("Open Road");
		bottomBarFollowsPlayback(screen);
		// 45 minutes is stored as 45 × 60000 = 2700000 ms. Opening the item again while the timer
		// runs and answering cancels it back to 0.
		dots(screen, R.id.sleeptimer);
		answer("45");
		assertEquals(45 * 60000, service.getSleepTimer());
		dots(screen, R.id.sleeptimer);
		answer(null);
		assertEquals(0, service.getSleepTimer());
		dots(screen, R.id.equalizer);
		assertEquals("Equalizer", started(screen));
		dots(screen, R.id.settings);
		assertEquals("Settings", started(screen));
		dots(screen, R.id.about);
		assertEquals("About", started(screen));
		screen.backClicked(null);
		assertTrue(screen.isFinishing());

		// MultiSelect's bar closes it on the way to the player
		MultiSelect multi = multiSelect();
		poll();
		assertEquals("City Rain", text(multi, R.id.songname));
		((View) multi.findViewById(R.id.songname).getParent().getParent()).performClick();
		assertEquals("PlayerActivity", started(multi));
		assertTrue(multi.isFinishing());
	}
}
