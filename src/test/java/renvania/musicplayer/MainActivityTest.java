/*
 * Exercises MainActivity under Robolectric: drawer tabs, the song long-press menu, playlists, sort
 * dialogs, the bottom bar, the sleep timer, the dots menu, header buttons, back handling, launch
 * prompts and the update check. Each test gets a fresh service from Phone.start and an activity
 * from Phone.open in start, and Phone.stop tears them down afterwards. Helpers find views by
 * walking the layout: the list on show is the first child of listcontainer, header buttons are
 * siblings of headertxt, and dialog text fields sit inside R.id.custom. Actions are followed by
 * Phone.idle so that posted work runs before assertions. poll also waits real time so the screen's
 * periodic copy of service state can happen.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import power.amp.musicplayer.audioplayer.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	MainService service;
	MainActivity activity;
	/**
	 * Kept so that relaunch can recreate the activity; activity is reassigned after each recreate.
	 */
	ActivityController<MainActivity> controller;

	/** The phone's refusal of a settings write while "Modify system settings" is not allowed. */
	@Implements(RingtoneManager.class)
	public static class GuardedRingtoneManager {
		@Implementation
		protected static void setActualDefaultRingtoneUri(Context context, int type, Uri uri) {
			if (!Settings.System.canWrite(context)) {
				throw new SecurityException("WRITE_SETTINGS not granted");
			}
			Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, uri.toString());
		}
	}

	@Before
	public void start() throws Exception {
		service = Phone.start();
		// A phone's screen is used by touch: lists keep no keyboard selection.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		// A null intent gives a plain launch, unlike the ACTION_VIEW launch at 880.
		controller = Phone.open(MainActivity.class, null);
		activity = controller.get();
	}

	@After
	public void stop() {
		Phone.stop();
	}

	/**
	 * Casts the shown child to ListView, so it is only valid on list tabs; shown covers grids as
	 * well.
	 */
	ListView shownList() {
		return (ListView) ((FrameLayout) activity.findViewById(R.id.listcontainer)).getChildAt(0);
	}

	/**
	 * Builds a fresh row view from the adapter, so it works for any position, even off screen.
	 * rowTitle, by contrast, reads only laid-out rows.
	 */
	String title(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt1)).getText().toString();
	}

	/** The list or grid on show. */
	AbsListView shown() {
		return (AbsListView) ((FrameLayout) activity.findViewById(R.id.listcontainer)).getChildAt(0);
	}

	/** The laid-out row at a position of the list on show. */
	View row(int position) {
		AbsListView list = shown();
		// Child index is the adapter position minus the first visible position; for example,
		// position 3 with first visible 1 gives child 2. A position that is not laid out gives no
		// row.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.txt1)).getText().toString();
	}

	/** Lets the drawer's slide run to its end, frame by frame. */
	void settle() {
		View screen = activity.getWindow().getDecorView();
		// Each of the 40 steps advances the looper clock by 16 ms and then draws the whole window
		// into an offscreen bitmap, about 640 ms in all. The slide is advanced from the draw pass,
		// so the drawing is what moves it.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			screen.draw(canvas);
		}
	}

	String header() {
		return ((TextView) activity.findViewById(R.id.headertxt)).getText().toString();
	}

	/** The header bar's button at an index: 0 drawer, 2 multi select, 3 search, 4 refresh. */
	View headerButton(int index) {
		return ((ViewGroup) activity.findViewById(R.id.headertxt).getParent()).getChildAt(index);
	}

	void tab(int navId) throws Exception {
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
		Phone.idle();
	}

	void choose(PopupMenu popup, int itemId) throws Exception {
		// Calls the popup's click listener directly with the item found by id, so the menu never
		// has to be shown. The id must exist in that menu.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		Phone.idle();
	}

	PopupMenu openDots() throws Exception {
		activity.findViewById(R.id.dots).performClick();
		Phone.idle();
		// The latest popup is the one the dots click just opened.
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	void dots(int itemId) throws Exception {
		choose(openDots(), itemId);
	}

	void longPress(int position, int itemId) throws Exception {
		row(position).performLongClick();
		choose(ShadowPopupMenu.getLatestPopupMenu(), itemId);
	}

	AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The text field the app puts into its latest dialog. */
	EditText field() {
		// The app's input field is the first child of the dialog's custom frame.
		return (EditText) ((ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0);
	}

	/** Types into the latest dialog's text field and presses its positive button. */
	void enter(String text) throws Exception {
		field().setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	void press(int button) throws Exception {
		dialog().getButton(button).performClick();
		Phone.idle();
	}

	String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	Intent nextActivity() {
		// Each call takes the next started intent off the queue. Repeated calls therefore see
		// successive launches, and the result is null when none is left (see 826 and 892).
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	String nextActivityClass() {
		return nextActivity().getComponent().getClassName();
	}

	/** Lets the 100 ms poll copy the service's state into the screen. */
	void poll() throws Exception {
		// Sleeping 150 ms of real time lets at least one full 100 ms period pass; the idle then
		// runs what the poll posted.
		Thread.sleep(150);
		Phone.idle();
	}

	SharedPreferences prefs() {
		// The "mysettings" preferences drive the behaviour under test: start tab, quit item,
		// launch count, keep-screen-on and the rating flag.
		return RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
	}

	void relaunch() throws Exception {
		// Recreate builds a new activity instance, so the field must be refreshed before use.
		controller.recreate();
		activity = controller.get();
		Phone.idle();
	}

	@Test
	public void songsTabListsTheLibraryByTitle() {
		ListView list = shownList();
		// The 7 songs show sorted by title, and the header counts them.
		assertEquals("Songs : 7", ((TextView) activity.findViewById(R.id.headertxt)).getText().toString());
		assertEquals(7, list.getAdapter().getCount());
		String[] titles = {"Blue Morning", "City Rain", "Engine Room", "Harbour Lights", "Last Train", "Open Road", "Paper Boats"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], title(list, i));
		}
	}

	@Test
	public void drawerSwitchesTabsAndTheStartTabComesFromThePref() throws Exception {
		int[] items = {R.id.nav_albums, R.id.nav_artists, R.id.nav_genres, R.id.nav_playlists, R.id.nav_folders, R.id.nav_songs};
		String[] headers = {"Albums : 3", "Artists : 2", "Genres : 2", "Playlists : 1", "Folders : 2", "Songs : 7"};
		String[] firstRows = {"First Light", "Anna Reed", "Pop", "Road Trip", "Download", "Blue Morning"};
		// Each tab sets its header count and first row; the loop ends on songs, returning to the
		// start tab.
		for (int i = 0; i < items.length; i++) {
			tab(items[i]);
			assertEquals(headers[i], header());
			assertEquals(firstRows[i], rowTitle(0));
		}
		// Favourites opens a separate screen instead of switching the tab in place.
		tab(R.id.nav_favorites);
		assertEquals(Favorites.class.getName(), nextActivityClass());

		headerButton(0).performClick();
		settle();
		assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));

		// commit writes synchronously, so the recreated activity reads "folders" and opens that
		// tab.
		prefs().edit().putString("startupscreen", "folders").commit();
		relaunch();
		assertEquals("Folders : 2", header());
	}

	@Test
	public void tappingASongQueuesTheSongsTabInItsOrderAndOpensThePlayer() throws Exception {
		// Source and queue are set to something else first, so the tap is shown to replace both.
		service.setCurrentSource("Favorites");
		service.setTrackIds(new long[] {Phone.songId("Open Road")});
		// Row 2 is Engine Room, the third title.
		row(2).performClick();
		Phone.idle();
		assertEquals("Songs", service.getCurrentSource());
		assertEquals("Engine Room", service.getTitle());
		assertTrue(service.isPlaying());
		assertEquals(PlayerActivity.class.getName(), nextActivityClass());
		long[] shownIds = new long[7];
		for (int i = 0; i < 7; i++) {
			shownIds[i] = shown().getAdapter().getItemId(i);
		}
		// trackIds is private, so it is read through reflection. The queue must equal the
		// adapter's item ids in shown order.
		java.lang.reflect.Field queue = MainService.class.getDeclaredField("trackIds");
		queue.setAccessible(true);
		assertArrayEquals(shownIds, (long[]) queue.get(service));
	}

	@Test
	public void tappingARowOfTheOtherTabsOpensItsScreen() throws Exception {
		tab(R.id.nav_albums);
		row(1).performClick();
		Intent opened = nextActivity();
		assertEquals(AlbumSongs.class.getName(), opened.getComponent().getClassName());
		// Row 1 of the albums tab carries album id 3 in its extra.
		assertEquals(3L, opened.getLongExtra("albumid", -1));

		tab(R.id.nav_artists);
		row(1).performClick();
		opened = nextActivity();
		assertEquals(Albums.class.getName(), opened.getComponent().getClassName());
		assertEquals("The Lathes", opened.getStringExtra("artistname"));

		tab(R.id.nav_genres);
		row(1).performClick();
		opened = nextActivity();
		assertEquals(Albums.class.getName(), opened.getComponent().getClassName());
		// Finds the Rock genre's id by name, since the service's genre order is not the shown
		// order.
		long rock = service.getGenres().get(0).getName().equals("Rock") ? service.getGenres().get(0).getId() : service.getGenres().get(1).getId();
		assertEquals(rock, opened.getLongExtra("genreid", -1));

		tab(R.id.nav_folders);
		row(1).performClick();
		opened = nextActivity();
		assertEquals(FolderSongs.class.getName(), opened.getComponent().getClassName());
		assertEquals("/storage/emulated/0/Music/First Light", opened.getStringExtra("folderpath"));

		tab(R.id.nav_playlists);
		row(0).performClick();
		opened = nextActivity();
		assertEquals(Playlists2.class.getName(), opened.getComponent().getClassName());
		assertEquals(service.getPlaylists().get(0).getId(), opened.getLongExtra("playlistid", -1));
	}

	@Test
	public void songMenuPlaysQueuesAndCollects() throws Exception {
		// Row 0 is Blue Morning; Play starts it and opens the player.
		longPress(0, R.id.play);
		assertEquals("Blue Morning", service.getTitle());
		assertTrue(service.isPlaying());
		assertEquals(PlayerActivity.class.getName(), nextActivityClass());

		// Row 3, Harbour Lights, is queued next. Advancing the clock 185000 ms lets Blue Morning
		// finish so the queued song starts.
		longPress(3, R.id.playnext);
		assertEquals("Will be played next", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(185000));
		Phone.idle();
		assertEquals("Harbour Lights", service.getTitle());

		longPress(1, R.id.addtofav);
		assertTrue(service.getFavourites().contains(Phone.songId("City Rain")));

		longPress(1, R.id.addtoplaylist);
		PopupMenu chooser = ShadowPopupMenu.getLatestPopupMenu();
		// Chooser item id 0 is the first existing playlist, titled with "Add to" before its name.
		assertEquals("Add to Road Trip", chooser.getMenu().findItem(0).getTitle().toString());
		choose(chooser, 0);
		assertTrue(service.getPlaylists().get(0).getSongIds().contains(Phone.songId("City Rain")));

		longPress(1, R.id.addtoplaylist);
		choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.makeplaylist);
		enter("Gym");
		assertEquals("Gym", service.getPlaylists().get(0).getName());
	}

	@Test
	@Config(shadows = GuardedRingtoneManager.class)
	public void songMenuSetsTheRingtoneOrAsksForTheSettingsScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Writing settings is allowed by default, so the ringtone is stored as City Rain's content
		// URI.
		longPress(1, R.id.setring);
		Uri song = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Phone.songId("City Rain"));
		assertEquals(song.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
		assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());

		// With the app op refused, the write for row 2 fails. The stored ringtone stays City
		// Rain's, and the app opens the write-settings screen for its own package instead.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		longPress(2, R.id.setring);
		assertEquals(song.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
		Intent asked = nextActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
		assertEquals("package:power.amp.musicplayer.audioplayer", asked.getDataString());
	}

	@Test
	public void songMenuSharesShowsDetailsAndDeletes() throws Exception {
		long id = Phone.songId("Harbour Lights");
		// Share wraps an ACTION_SEND of the song's content URI in a chooser intent.
		longPress(3, R.id.share);
		Intent chooser = nextActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), send.getParcelableExtra(Intent.EXTRA_STREAM));

		longPress(3, R.id.details);
		String[] shown = {dialogText(R.id.name), dialogText(R.id.album), dialogText(R.id.artist), dialogText(R.id.dur),
				dialogText(R.id.samplerate), dialogText(R.id.chnls), dialogText(R.id.file), dialogText(R.id.dir)};
		assertArrayEquals(new String[] {"Harbour Lights", "Northern Sky", "Anna Reed", "3:51", "44100 Hz", "2",
				"harbour_lights.mp3", "/storage/emulated/0/Music/First Light"}, shown);

		// After the confirmed delete the count drops to 6, Last Train moves up to row 3 and the
		// service no longer knows the id.
		longPress(3, R.id.delete);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Songs : 6", header());
		assertEquals("Last Train", rowTitle(3));
		assertNull(service.getSong(id));
	}

	@Test
	public void playlistsAreCreatedRenamedAndDeleted() throws Exception {
		tab(R.id.nav_playlists);
		dots(R.id.makeplaylist);
		// An empty name makes no playlist, so the count stays 1.
		enter("");
		assertEquals("Playlists : 1", header());

		dots(R.id.makeplaylist);
		enter("Gym");
		assertEquals("Playlists : 2", header());
		// Gym sorts before Road Trip, so it takes row 0.
		assertEquals("Gym", rowTitle(0));

		// The rename field starts with the current name. After renaming, Workout sorts after Road
		// Trip and moves to row 1, which is what the delete below targets.
		longPress(0, R.id.rename);
		assertEquals("Gym", field().getText().toString());
		enter("Workout");
		assertEquals("Workout", rowTitle(1));

		longPress(1, R.id.delete);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Playlists : 1", header());
		assertEquals("Road Trip", rowTitle(0));
	}

	@Test
	public void eachTabSortsFromTheDotsMenuAndTheChoiceIsPreselected() throws Exception {
		int[][] cases = {
				{R.id.nav_songs, R.id.sortsongs, R.id.date},
				{R.id.nav_albums, R.id.sortalbums, R.id.date},
				{R.id.nav_artists, R.id.sortartists, R.id.albumscount},
				{R.id.nav_genres, R.id.sortgenres, R.id.tracks},
				{R.id.nav_folders, R.id.sortfolders, R.id.songscount}};
		String[] firstRows = {"Open Road", "Iron Years", "Anna Reed", "Pop", "First Light"};
		for (int i = 0; i < cases.length; i++) {
			tab(cases[i][0]);
			dots(cases[i][1]);
			((RadioButton) dialog().findViewById(cases[i][2])).performClick();
			Phone.idle();
			assertFalse(dialog().isShowing());
			assertEquals(firstRows[i], rowTitle(0));
			// Reopening the dialog shows the stored choice checked; cancel closes it without a
			// change.
			dots(cases[i][1]);
			assertTrue(((RadioButton) dialog().findViewById(cases[i][2])).isChecked());
			dialog().cancel();
		}
		// Each tab stores its own sort key in the service.
		assertArrayEquals(new String[] {"date", "date", "albumscount", "tracks", "songscount"}, new String[] {service.getSortSongs(),
				service.getSortAlbums(), service.getSortArtists(), service.getSortGenre(), service.getSortFolder()});
	}

	@Test
	public void bottomBarDrivesAndFollowsPlayback() throws Exception {
		// Album 1 gets an album-art row pointing to a PNG from the resources. City Rain's cover
		// then loads as a bitmap, while Engine Room's cover is the built-in albumart2 drawable.
		ContentValues art = new ContentValues();
		art.put("album_id", 1);
		art.put("_data", new File("src/main/res/drawable-nodpi/albumart1.png").getAbsolutePath());
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), art);
		row(1).performClick();
		// Consumes the player launch from the tap, so the check at 794 sees only the bar's launch.
		nextActivity();
		poll();
		TextView title = (TextView) activity.findViewById(R.id.songname);
		ImageView playPause = (ImageView) activity.findViewById(R.id.playpause);
		ImageView cover = (ImageView) activity.findViewById(R.id.albumart);
		assertEquals("City Rain", title.getText().toString());
		assertEquals("Anna Reed", ((TextView) activity.findViewById(R.id.artistname)).getText().toString());
		assertTrue(cover.getDrawable() instanceof BitmapDrawable);
		// While playing, the play/pause button shows the pause selector; after pausing it shows
		// the play selector.
		assertEquals(R.drawable.pauseselector, shadowOf(playPause.getDrawable()).getCreatedFromResId());

		activity.findViewById(R.id.next).performClick();
		Phone.idle();
		poll();
		assertEquals("Engine Room", title.getText().toString());
		assertEquals("The Lathes", ((TextView) activity.findViewById(R.id.artistname)).getText().toString());
		assertEquals(R.drawable.albumart2, shadowOf(cover.getDrawable()).getCreatedFromResId());

		activity.findViewById(R.id.prev).performClick();
		Phone.idle();
		poll();
		assertEquals("City Rain", title.getText().toString());

		playPause.performClick();
		Phone.idle();
		poll();
		assertFalse(service.isPlaying());
		assertEquals(R.drawable.playselector, shadowOf(playPause.getDrawable()).getCreatedFromResId());
		playPause.performClick();
		Phone.idle();
		poll();
		assertTrue(service.isPlaying());
		assertEquals("City Rain", service.getTitle());

		((View) title.getParent().getParent()).performClick();
		assertEquals(PlayerActivity.class.getName(), nextActivityClass());
	}

	@Test
	public void sleepTimerTakesOneTo600MinutesAndAsksBeforeCancelling() throws Exception {
		dots(R.id.sleeptimer);
		// 0 is outside 1 to 600, so it gives a toast and the timer stays unset.
		enter("0");
		assertEquals("Enter a number between 1 and 600", ShadowToast.getTextOfLatestToast());
		assertEquals(0, service.getSleepTimer());

		dots(R.id.sleeptimer);
		// 45 minutes is stored as 45 × 60000 = 2700000 ms.
		enter("45");
		assertEquals(45 * 60000L, service.getSleepTimer());
		assertEquals("Music will stop after 45 minutes", ShadowToast.getTextOfLatestToast());

		// With a timer running, the item asks to cancel instead of asking for minutes.
		dots(R.id.sleeptimer);
		assertEquals("Sleep timer already set", dialogText(R.id.alertTitle));
		assertEquals("The timer is running for 45 minutes, do you want to cancel it?", dialogText(android.R.id.message));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, service.getSleepTimer());
		dots(R.id.sleeptimer);
		// 600, the upper bound, is accepted: 36000000 ms.
		enter("600");
		assertEquals(600 * 60000L, service.getSleepTimer());
	}

	@Test
	public void dotsMenuOpensEqualizerSettingsAndAbout() throws Exception {
		dots(R.id.equalizer);
		assertEquals(Equalizer.class.getName(), nextActivityClass());

		// Setting 2 selects the system equalizer, which needs an activity for the audio-effect
		// panel action. With none registered there is a toast and no launch; once a ResolveInfo is
		// registered, the action is started.
		service.setEqToUse(2);
		dots(R.id.equalizer);
		assertNull(nextActivity());
		assertEquals("No system equalizer found", ShadowToast.getTextOfLatestToast());
		ResolveInfo panel = new ResolveInfo();
		panel.activityInfo = new ActivityInfo();
		panel.activityInfo.packageName = "com.android.musicfx";
		panel.activityInfo.name = "com.android.musicfx.ControlPanelEffect";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL"), panel);
		dots(R.id.equalizer);
		assertEquals("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL", nextActivity().getAction());

		dots(R.id.settings);
		assertEquals(renvania.musicplayer.Settings.class.getName(), nextActivityClass());
		dots(R.id.about);
		assertEquals(About.class.getName(), nextActivityClass());
	}

	@Test
	public void headerButtonsRescanOpenScreensAndQuitStopsTheService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ContentValues song = new ContentValues();
		song.put("title", "Quiet Hours");
		song.put("artist", "The Lathes");
		song.put("album", "Iron Years");
		song.put("album_id", 3);
		song.put("duration", 200000);
		song.put("_data", "/storage/emulated/0/Download/quiet_hours.mp3");
		// The song is inserted straight into the provider, so only the rescan from the refresh
		// button can reveal it.
		app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
		headerButton(4).performClick();
		Phone.idle();
		assertEquals("Songs : 8", header());
		// The count rises to 8, and Quiet Hours sorts last by title at index 7.
		assertEquals("Quiet Hours", title(shownList(), 7));

		headerButton(2).performClick();
		Intent multi = nextActivity();
		assertEquals(MultiSelect.class.getName(), multi.getComponent().getClassName());
		// The multi-select button passes "Songs" as the source extra.
		assertEquals("Songs", multi.getStringExtra("intentextra"));
		headerButton(3).performClick();
		assertEquals(SearchActivity.class.getName(), nextActivityClass());

		// With quitenabled false the dots menu has no quit item at all.
		prefs().edit().putBoolean("quitenabled", false).commit();
		assertNull(openDots().getMenu().findItem(R.id.quit));
		prefs().edit().putBoolean("quitenabled", true).commit();
		// Playback is started first so that quit is seen to stop it, stop the service and finish
		// the screen.
		row(0).performClick();
		Phone.idle();
		poll();
		dots(R.id.quit);
		assertFalse(service.isPlaying());
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anAudioUriGivenToTheScreenPlaysOnce() throws Exception {
		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Phone.songId("Open Road"));
		// Launching with ACTION_VIEW on a song's URI plays it and opens the player.
		ActivityController<MainActivity> viewer = Phone.open(MainActivity.class, new Intent(Intent.ACTION_VIEW, uri));
		assertEquals(uri, service.getCurrentUri());
		assertEquals("Open Road", service.getTitle());
		assertTrue(service.isPlaying());
		assertEquals(PlayerActivity.class.getName(), nextActivityClass());

		// After a pause, a stop/start and a recreate must neither restart playback nor open the
		// player again, so the URI is handled only once.
		service.pausePlayback();
		viewer.stop().start();
		Phone.idle();
		viewer.recreate();
		Phone.idle();
		assertFalse(service.isPlaying());
		assertNull(nextActivity());
	}

	@Test
	public void backClosesTheDrawerThenReturnsToSongsThenExitsOnTheSecondPress() throws Exception {
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		headerButton(0).performClick();
		settle();
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		// The first back only closes the open drawer.
		activity.onBackPressed();
		settle();
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));

		tab(R.id.nav_albums);
		// Back from another tab returns to songs; on songs, the first back toasts and the second
		// finishes.
		activity.onBackPressed();
		assertEquals("Songs : 7", header());

		activity.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theTwentiethLaunchAsksForARatingAndKeepScreenOnHolds() throws Exception {
		// 19 stored launches make the relaunch the twentieth, and keepscreenon sets the window
		// flag.
		prefs().edit().putInt("getprocount", 19).putBoolean("keepscreenon", true).commit();
		relaunch();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// On the twentieth launch back shows the rating dialog instead of the exit toast.
		// Accepting it opens the Play Store page and stores rateapp as true.
		activity.onBackPressed();
		assertEquals("Rate us", dialogText(R.id.alertTitle));
		press(DialogInterface.BUTTON_POSITIVE);
		Intent store = nextActivity();
		assertEquals("market://details?id=power.amp.musicplayer.audioplayer", store.getDataString());
		assertEquals("com.android.vending", store.getPackage());
		assertTrue(prefs().getBoolean("rateapp", false));
	}

	@Test
	public void aNewerStoreVersionShowsTheUpdateDialogAndOpensTheStore() throws Exception {
		// The gate holds the version check back until versionHandler has been replaced, so the
		// check's result goes through the test's handler.
		Phone.Offline.gate = new CountDownLatch(1);
		relaunch();
		final CountDownLatch posted = new CountDownLatch(1);
		activity.versionHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message message, long uptimeMillis) {
				// Only the first StringPair message is altered: its fields are set to version
				// "2.0" and note "Faster scans" before it is queued, and the latch is released
				// after sending.
				boolean pair = message.getCallback() instanceof StringPair && posted.getCount() > 0;
				if (pair) {
					((StringPair) message.getCallback()).first = "2.0";
					((StringPair) message.getCallback()).second = "Faster scans";
				}
				boolean sent = super.sendMessageAtTime(message, uptimeMillis);
				if (pair) {
					posted.countDown();
				}
				return sent;
			}
		};
		Phone.Offline.gate.countDown();
		// Waits up to 10 s for the background check to post; the idle then runs the posted
		// callback, which shows the dialog.
		assertTrue(posted.await(10, TimeUnit.SECONDS));
		Phone.idle();
		assertEquals("Update available", dialogText(R.id.alertTitle));
		// The message joins the version and the note with blank lines between labelled parts.
		assertEquals("New version : 2.0\n\nWhat's new : \n\nFaster scans", dialogText(android.R.id.message));
		press(DialogInterface.BUTTON_POSITIVE);
		Intent store = nextActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=power.amp.musicplayer.audioplayer", store.getDataString());
	}
}
