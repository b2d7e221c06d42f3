/*
 * Robolectric tests that drive MainService against the library Phone fills, checking the library,
 * playback, notification, widgets, headset, audio focus, sleep timer, library edits and effects.
 * Each test gets a new service from Phone.start(). The helpers share one pattern: act on the
 * service or a view, then call Phone.idle(), which runs the main looper and delivers any service
 * intent the action started. Time passes only through advance(), which moves the looper clock, so
 * song ends, delayed updates and press counting happen only when a test asks for them.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import power.amp.musicplayer.audioplayer.R;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

	MainService service;
	Application app;

	@Before
	public void start() throws Exception {
		service = Phone.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** Lets the phone's clock run on, then hands on what was started. */
	void advance(long ms) throws Exception {
		// idleFor moves the looper clock, so the player's completion and timed callbacks fire;
		// Phone.idle then delivers any intents those callbacks started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Phone.idle();
	}

	void play(String title) throws Exception {
		// playSong may start the service or post work, so the idle must come before a test checks
		// state.
		service.playSong(Phone.songId(title));
		Phone.idle();
	}

	List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (Song song : service.getSongs()) {
			titles.add(song.getTitle());
		}
		return titles;
	}

	/** The service destroyed and created again, as after the process ends. */
	MainService restart() throws Exception {
		// The old instance is destroyed before the new one is made, as the system would do.
		// Phone.create puts the new one in Phone.services, so later started intents reach it and
		// not the dead one.
		service.onDestroy();
		service = (MainService) Phone.create(new ComponentName(app, MainService.class));
		Phone.idle();
		return service;
	}

	View notificationView() {
		// contentView is a RemoteViews; applying it into a throwaway FrameLayout gives real views
		// whose text and images can be read.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		return notification.contentView.apply(app, new FrameLayout(app));
	}

	/**
	 * The widgets a provider has, as the phone shows them: MainService updates by provider, which
	 * Robolectric's AppWidgetManager does not pass on to its widgets, so the views are handed on here.
	 */
	View widget(Class<? extends AppWidgetProvider> provider) throws Exception {
		// The clock runs on first so that work the service posted has run before its views are
		// read.
		advance(150);
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int[] ids = manager.getAppWidgetIds(new ComponentName(app, provider));
		// MainWidget gets widget1View and any other provider gets widget2View; each test creates
		// exactly one widget, so ids[0] below is that one.
		manager.updateAppWidget(ids, provider == MainWidget.class ? service.widget1View : service.widget2View);
		return shadowOf(manager).getViewFor(ids[0]);
	}

	/**
	 * Draws the views at a width and height in pixels, as a home screen or the notification shade
	 * gives them, and checks that each of the buttons has a width and height above zero.
	 */
	void assertButtonsShow(View root, int width, int height, int... buttons) {
		// EXACTLY specs force the root to this size, so a button shows only if the layout leaves
		// it room at that size.
		root.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		for (int id : buttons) {
			View button = root.findViewById(id);
			assertTrue(button.getWidth() > 0 && button.getHeight() > 0);
		}
	}

	/** Draws a widget at the minimum size its provider info declares, and checks that its buttons show. */
	void assertButtonsShowAtMinimumSize(View root, int info, int... buttons) throws Exception {
		XmlResourceParser parser = app.getResources().getXml(info);
		// Skips to the first start tag, the provider info's root element, because obtainAttributes
		// reads the attributes of the tag the parser is on.
		while (parser.next() != XmlPullParser.START_TAG) {}
		// Index 0 is minWidth and index 1 is minHeight, in the order of the array; a missing
		// attribute reads as 0, which would leave no room and fail the check.
		TypedArray size = app.getResources().obtainAttributes(parser, new int[] {android.R.attr.minWidth, android.R.attr.minHeight});
		assertButtonsShow(root, size.getDimensionPixelSize(0, 0), size.getDimensionPixelSize(1, 0), buttons);
	}

	String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	int image(View root, int id) {
		// Returns the resource id the drawable was created from, so tests compare it with
		// R.drawable ids rather than with drawables.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void click(View root, int id) throws Exception {
		// The click sends whatever the view's click handler sends, such as a pending intent; the
		// idle then delivers any service intent it started.
		root.findViewById(id).performClick();
		Phone.idle();
	}

	/** Quick presses of the headset button, each a down and an up sent to the receiver MainService registered. */
	void headsetPresses(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
				// The intent names service.headsetReceiver directly, so the press reaches that
				// receiver without any ordering by the system.
				Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(service.headsetReceiver);
				press.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
				app.sendBroadcast(press);
				Phone.idle();
			}
		}
		// The clock runs on only after the last press, so all presses of one call count as one
		// quick series before the service acts on them.
		advance(500);
	}

	ShadowMediaPlayer player() {
		return shadowOf(service.mediaPlayer);
	}

	// 1. Library

	@Test
	public void libraryHasSongsByTitleGenresAndPlaylistMembersInPlayOrder() {
		// Songs are expected sorted by title.
		assertEquals(Arrays.asList("Blue Morning", "City Rain", "Engine Room", "Harbour Lights", "Last Train", "Open Road", "Paper Boats"), titles());
		assertEquals("Pop", service.getGenres().get(0).getName());
		// Genre members come in this order, which is not title order, so the service must keep the
		// order the library gives.
		assertEquals(Arrays.asList(Phone.songId("Blue Morning"), Phone.songId("City Rain"), Phone.songId("Paper Boats"), Phone.songId("Harbour Lights")), service.getGenres().get(0).getSongIds());
		assertEquals(Arrays.asList(Phone.songId("Engine Room"), Phone.songId("Last Train"), Phone.songId("Open Road")), service.getGenres().get(1).getSongIds());
		Playlist roadTrip = service.getPlaylists().get(0);
		assertEquals("Road Trip", roadTrip.getName());
		assertEquals(Arrays.asList(Phone.songId("Blue Morning"), Phone.songId("Paper Boats"), Phone.songId("Engine Room")), roadTrip.getSongIds());
		// Phone sets each playlist member's play_order to its song id, so these are the ids of the
		// three members.
		assertEquals(Arrays.asList(1, 3, 5), roadTrip.getSongOrder());
	}

	@Test
	public void shortClipsAndIgnoredFoldersAreLeftOutAtTheNextLoad() {
		// Neither setting filters the list at once; only the loadSongs call below applies both.
		service.setMinClipDuration(180);
		service.addIgnoreFolder("/sdcard/Download");
		service.loadSongs();
		assertEquals(Arrays.asList("Blue Morning", "City Rain", "Harbour Lights"), titles());
	}

	// 2. Playback

	@Test
	public void pauseThenPlayAgainResumesAtTheSamePosition() throws Exception {
		play("City Rain");
		assertTrue(service.isPlaying());
		advance(5000);
		service.pausePlayback();
		// Three more seconds pass while paused, yet the position checked below is 5000, so a
		// paused song must not move on.
		advance(3000);
		assertFalse(service.isPlaying());
		play("City Rain");
		assertTrue(service.isPlaying());
		assertEquals(5000, service.getPlaybackPosition());
	}

	@Test
	public void nextAndPreviousFollowTheQueueAndWrap() throws Exception {
		// The queue is set explicitly, so next and previous follow these three and not the library
		// order.
		service.setTrackIds(new long[] {Phone.songId("Open Road"), Phone.songId("City Rain"), Phone.songId("Last Train")});
		play("Last Train");
		// Last Train is last in the queue, so next wraps round to the first, Open Road; one
		// previous wraps back from the first to the last.
		service.playNext();
		assertEquals("Open Road", service.getTitle());
		service.playPrevious();
		assertEquals("Last Train", service.getTitle());
		service.playPrevious();
		// Previous from Last Train moves to City Rain, the middle entry; the idle lets the new
		// song start before isPlaying is checked.
		Phone.idle();
		assertEquals("City Rain", service.getTitle());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aQueuedSongPlaysNextOnceThenTheQueueGoesOn() throws Exception {
		play("Blue Morning");
		// Open Road plays next once; the following next gives Paper Boats, the song after Open
		// Road by title, not City Rain after Blue Morning, so the queue goes on from the queued
		// song's place.
		service.setQueuedSongId(Phone.songId("Open Road"));
		service.playNext();
		assertEquals("Open Road", service.getTitle());
		service.playNext();
		assertEquals("Paper Boats", service.getTitle());
	}

	@Test
	public void shuffleAlwaysPicksAnotherSong() throws Exception {
		play("Blue Morning");
		service.setShuffle(true);
		// Ten draws, each compared with the song just before it, so a shuffle that may repeat the
		// current song fails sooner or later.
		for (int i = 0; i < 10; i++) {
			long before = service.getCurrentSongId();
			service.playNext();
			assertNotEquals(before, service.getCurrentSongId());
		}
	}

	@Test
	public void onCompletionTheNextSongStartsOrWithRepeatTheSameAgain() throws Exception {
		play("Blue Morning");
		// 185000 ms is expected to reach the end of Blue Morning, whose completion starts City
		// Rain.
		advance(185000);
		assertEquals("City Rain", service.getTitle());
		assertTrue(service.isPlaying());
		service.setRepeat(true);
		// With repeat on, the song starts again at its end; the extra 1000 ms is what the position
		// check expects after that restart.
		advance(204000 + 1000);
		assertEquals("City Rain", service.getTitle());
		assertTrue(service.isPlaying());
		assertEquals(1000, service.getPlaybackPosition());
	}

	@Test
	public void aNewServiceResumesTheSavedSongAndPosition() throws Exception {
		play("Last Train");
		advance(7000);
		// Pausing before the restart is what leaves the song and its 7000 ms position for the new
		// service to resume.
		service.pausePlayback();
		MainService again = restart();
		assertEquals(Phone.songId("Last Train"), again.getCurrentSongId());
		again.playSong(again.getCurrentSongId());
		Phone.idle();
		assertTrue(again.isPlaying());
		assertEquals(7000, again.getPlaybackPosition());
	}

	@Test
	public void anotherSongStartsFromZeroAfterAPauseOnRepeatAndAfterARestart() throws Exception {
		play("City Rain");
		advance(6000);
		service.pausePlayback();
		// A different song starts at zero, not at City Rain's paused 6000 ms.
		play("Open Road");
		service.setRepeat(true);
		advance(176000 + 1000);
		assertEquals("Open Road", service.getTitle());
		assertEquals(1000, service.getPlaybackPosition());
		MainService again = restart();
		again.playSong(again.getCurrentSongId());
		Phone.idle();
		// Unlike the paused case above, the restarted service starts the song from zero.
		assertEquals(0, again.getPlaybackPosition());
	}

	@Test
	public void aPausedSongPlaysAgainAfterAUriOrAnErrorTookThePlayer() throws Exception {
		play("City Rain");
		service.pausePlayback();
		// Playing a URI takes the player away from the paused City Rain; playing City Rain again
		// must leave URI mode and show that song.
		service.playUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Phone.songId("Open Road")));
		Phone.idle();
		play("City Rain");
		assertFalse(service.isPlayingUri());
		assertEquals("City Rain", service.getTitle());
		service.pausePlayback();
		play("City Rain");
		// onError is called directly as the player would report an error; the song must still play
		// again afterwards.
		service.onError(service.mediaPlayer, 1, 0);
		play("City Rain");
		assertTrue(service.isPlaying());
	}

	// 3. Notification

	@Test
	public void notificationShowsTheSongAndItsButtonsAct() throws Exception {
		play("City Rain");
		View shown = notificationView();
		assertEquals("City Rain", text(shown, R.id.notifytv1));
		assertEquals("Anna Reed", text(shown, R.id.notifytv2));
		assertEquals("First Light", text(shown, R.id.notifytv3));
		assertEquals(R.drawable.notifypauseselector, image(shown, R.id.notifypause));
		// The expanded view is measured at the screen width and at the height its own layout asks
		// for, as the shade would give it.
		View big = shadowOf(service).getLastForegroundNotification().bigContentView.apply(app, new FrameLayout(app));
		assertButtonsShow(big, app.getResources().getDisplayMetrics().widthPixels, big.getLayoutParams().height, R.id.notifyprevbig, R.id.notifypausebig, R.id.notifynextbig, R.id.notifyclosebig);
		// Clicks go to the first view applied; its pending intents still act after the
		// notification is rebuilt for the next song.
		click(shown, R.id.notifynext);
		assertEquals("Engine Room", text(notificationView(), R.id.notifytv1));
		// Previous from Engine Room returns to City Rain, the song before it by title.
		click(shown, R.id.notifyprev);
		assertEquals("City Rain", service.getTitle());
		click(shown, R.id.notifypause);
		assertFalse(service.isPlaying());
		// Once paused, the same button shows the play image.
		assertEquals(R.drawable.notifyplayselector, image(notificationView(), R.id.notifypause));
		click(shown, R.id.notifyclose);
		// Close takes the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void tappingTheNotificationOpensMainActivity() throws Exception {
		play("City Rain");
		// send() fires the notification's PendingIntent; the activity it opens is read from the
		// started-activity queue.
		shadowOf(service).getLastForegroundNotification().contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
	}

	// 4. Widgets

	@Test
	public void mainWidgetIsFilledByTheServiceAndItsButtonsAct() throws Exception {
		// createWidget makes one widget instance; the idle delivers the update the service sends,
		// with the first song shown before anything plays.
		shadowOf(AppWidgetManager.getInstance(app)).createWidget(MainWidget.class, R.layout.widget1layout);
		Phone.idle();
		View shown = widget(MainWidget.class);
		assertEquals("Blue Morning", text(shown, R.id.widtxt1));
		assertEquals("Anna Reed", text(shown, R.id.widtxt2));
		assertEquals("First Light", text(shown, R.id.widtxt3));
		// Nothing plays yet, and shuffle and repeat are off, so each button shows its first image.
		assertEquals(R.drawable.playselector, image(shown, R.id.widpause));
		assertEquals(R.drawable.shuffleselector, image(shown, R.id.widshuffle));
		assertEquals(R.drawable.repeatselector, image(shown, R.id.widrepeat));
		assertButtonsShowAtMinimumSize(shown, R.xml.widget1info, R.id.widprev, R.id.widpause, R.id.widnext, R.id.widshuffle, R.id.widrepeat);
		click(shown, R.id.widpause);
		click(shown, R.id.widshuffle);
		click(shown, R.id.widrepeat);
		// The widget is read again after the clicks, since the earlier view keeps the old images.
		shown = widget(MainWidget.class);
		assertTrue(service.isPlaying());
		assertEquals(R.drawable.pauseselector, image(shown, R.id.widpause));
		assertEquals(R.drawable.shuffleselector2, image(shown, R.id.widshuffle));
		assertEquals(R.drawable.repeatselector2, image(shown, R.id.widrepeat));
		// Shuffle is set off directly so that next and previous give a known song.
		service.setShuffle(false);
		// Clicks still go to the earlier view, whose pending intents keep acting.
		click(shown, R.id.widnext);
		assertEquals("City Rain", text(widget(MainWidget.class), R.id.widtxt1));
		click(shown, R.id.widprev);
		assertEquals("Blue Morning", text(widget(MainWidget.class), R.id.widtxt1));
		// Tapping the widget's root opens MainActivity.
		click(shown, R.id.widget1root);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void widget2IsFilledByTheServiceAndItsButtonsAct() throws Exception {
		shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget2.class, R.layout.widget2layout);
		Phone.idle();
		View shown = widget(Widget2.class);
		assertEquals("Blue Morning", text(shown, R.id.wid2txt1));
		assertEquals("Anna Reed", text(shown, R.id.wid2txt2));
		assertEquals(R.drawable.playselector, image(shown, R.id.wid2pause));
		assertButtonsShowAtMinimumSize(shown, R.xml.widget2info, R.id.wid2prev, R.id.wid2pause, R.id.wid2next);
		// One press of the pause button starts playback, so the same button turns to the pause
		// image.
		click(shown, R.id.wid2pause);
		assertEquals(R.drawable.pauseselector, image(widget(Widget2.class), R.id.wid2pause));
		click(shown, R.id.wid2next);
		assertEquals("City Rain", text(widget(Widget2.class), R.id.wid2txt1));
		click(shown, R.id.wid2prev);
		assertEquals("Blue Morning", text(widget(Widget2.class), R.id.wid2txt1));
	}

	// 5. Headset

	@Test
	public void oneTwoAndThreeHeadsetPressesDoTheirActions() throws Exception {
		// One press plays the first song, two skip to the next, three go back, and a single press
		// again pauses.
		headsetPresses(1);
		assertTrue(service.isPlaying());
		assertEquals("Blue Morning", service.getTitle());
		headsetPresses(2);
		assertEquals("City Rain", service.getTitle());
		headsetPresses(3);
		assertEquals("Blue Morning", service.getTitle());
		headsetPresses(1);
		assertFalse(service.isPlaying());
		// With headset controls off, the press must leave the player paused.
		service.setHeadsetControls(false);
		headsetPresses(1);
		assertFalse(service.isPlaying());
	}

	@Test
	public void unpluggingPausesAndPluggingInPlays() throws Exception {
		play("City Rain");
		// Becoming noisy, as when headphones are pulled out, pauses by default.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Phone.idle();
		assertFalse(service.isPlaying());
		service.setResumeOnHeadphones(true);
		// A state extra of 1 means plugged in; it starts playback only after resume on headphones
		// is set.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		Phone.idle();
		assertTrue(service.isPlaying());
	}

	@Test
	public void headphonesDoNothingWhenTheirSettingsAreOff() throws Exception {
		// Resume on headphones is off by default, so plugging in starts nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		Phone.idle();
		assertFalse(service.isPlaying());
		play("City Rain");
		// With pause on headphones off, becoming noisy leaves the song playing.
		service.setPauseOnHeadphones(false);
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Phone.idle();
		assertTrue(service.isPlaying());
	}

	// 6. Audio focus

	AudioManager.OnAudioFocusChangeListener focusListener() {
		// Each call reads the listener of the latest focus request, so after a new request tests
		// talk to its listener.
		return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
	}

	@Test
	public void focusLossPausesAndRegainResumes() throws Exception {
		play("City Rain");
		// A transient loss pauses; the gain resumes it after the idle.
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(service.isPlaying());
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		Phone.idle();
		assertTrue(service.isPlaying());
	}

	@Test
	public void focusRegainDoesNotResumeWhatTheUserPausedNorWhenSwitchedOff() throws Exception {
		play("City Rain");
		// The user's own pause comes before the loss, so the gain that follows must not start
		// playback.
		service.pausePlayback();
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		Phone.idle();
		assertFalse(service.isPlaying());
		play("City Rain");
		// With pause on focus off, even a full loss leaves the song playing.
		service.setPauseOnAudioFocus(false);
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(service.isPlaying());
	}

	@Test
	public void playingAgainAfterAFocusLossAsksForFocusAgain() throws Exception {
		play("City Rain");
		Object request = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		play("City Rain");
		// After a loss, playing again must make a new focus request, not keep the old one.
		assertNotSame(request, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
	}

	// 7. Sleep timer

	@Test
	public void sleepTimerPausesAtTheEndOfThePlayingTrack() throws Exception {
		play("Blue Morning");
		service.startSleepTimer(20);
		// Real time passes before the looper clock moves on, so any timer that reads the wall
		// clock also sees time pass.
		Thread.sleep(200);
		advance(10000);
		assertTrue(service.isPlaying());
		// The song is expected to end within this advance; the timer then pauses at the end of the
		// track instead of moving on, and reads 0 after it fires.
		advance(185000);
		assertFalse(service.isPlaying());
		assertEquals("Blue Morning", service.getTitle());
		assertEquals(0, service.getSleepTimer());
	}

	// 8. Library edits

	Playlist playlist(String name) {
		// Returns null when no playlist has the name, which the test uses to check a deletion.
		for (Playlist playlist : service.getPlaylists()) {
			if (playlist.getName().equals(name)) {
				return playlist;
			}
		}
		return null;
	}

	@Test
	public void playlistsAreCreatedFilledRenamedAndDeleted() throws Exception {
		service.createPlaylist("Gym");
		assertEquals("Playlist created", ShadowToast.getTextOfLatestToast());
		// Road Trip already exists from the library, so the name is refused and the count stays at
		// two.
		service.createPlaylist("Road Trip");
		assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());
		assertEquals(2, service.getPlaylists().size());
		long gym = playlist("Gym").getId();
		service.addSongToPlaylist(Phone.songId("Open Road"), gym);
		service.addSongToPlaylist(Phone.songId("City Rain"), gym);
		// Adding a song the playlist already holds changes nothing, so Open Road stays once and
		// first.
		service.addSongToPlaylist(Phone.songId("Open Road"), gym);
		assertEquals(Arrays.asList(Phone.songId("Open Road"), Phone.songId("City Rain")), playlist("Gym").getSongIds());
		service.removeSongFromPlaylist(Phone.songId("Open Road"), gym);
		assertEquals(Arrays.asList(Phone.songId("City Rain")), playlist("Gym").getSongIds());
		service.renamePlaylist(gym, "Run");
		// Renaming keeps the playlist's id.
		assertEquals(gym, playlist("Run").getId());
		service.deletePlaylist(gym);
		assertNull(playlist("Run"));
		assertEquals(1, service.getPlaylists().size());
	}

	@Test
	public void favouritesAreKeptAcrossARestart() throws Exception {
		service.addFavourite(Phone.songId("City Rain"));
		service.addFavourite(Phone.songId("Open Road"));
		// A second add of City Rain is ignored; favourites keep the order of first addition and
		// survive a restart.
		service.addFavourite(Phone.songId("City Rain"));
		service.addFavourite(Phone.songId("Last Train"));
		service.removeFavourite(Phone.songId("Open Road"));
		assertEquals(Arrays.asList(Phone.songId("City Rain"), Phone.songId("Last Train")), restart().getFavourites());
	}

	@Test
	public void deletingASongRemovesItsRowAndFile() throws Exception {
		File file = File.createTempFile("song", ".mp3");
		ContentValues path = new ContentValues();
		path.put(MediaStore.Audio.Media.DATA, file.getPath());
		// Open Road's data path is pointed at a real temporary file, and loadSongs reloads so the
		// service sees the new path before deleting.
		app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, path, "_id=?", new String[] {Long.toString(Phone.songId("Open Road"))});
		service.loadSongs();
		service.deleteSong(Phone.songId("Open Road"));
		assertFalse(file.exists());
		assertFalse(titles().contains("Open Road"));
		assertEquals(6, titles().size());
		// The second genre held Engine Room, Last Train and Open Road, so it drops to two.
		assertEquals(2, service.getGenres().get(1).getSongIds().size());
	}

	// 9. Effects

	@Test
	@Config(shadows = Phone.PhoneEqualizer.class)
	public void equalizerStatePresetAndBandLevelsActAndAreKept() throws Exception {
		service.setEqEnabled(true);
		service.setEqPreset((short) 1);
		assertEquals(1, service.equalizer.getCurrentPreset());
		MainService again = restart();
		assertTrue(again.equalizer.getEnabled());
		assertEquals(1, again.equalizer.getCurrentPreset());
		// Setting a band level makes the preset custom; the level itself must be restored by the
		// next service.
		again.setBandLevel((short) 1, (short) 600);
		assertEquals(600, again.equalizer.getBandLevel((short) 1));
		again = restart();
		assertEquals(600, again.equalizer.getBandLevel((short) 1));
		assertEquals(600, again.getBandLevel((short) 1));
		again.setEqEnabled(false);
		assertFalse(restart().equalizer.getEnabled());
	}

	@Test
	public void bassBoostVirtualizerAndBalanceActAndAreKept() throws Exception {
		play("City Rain");
		service.setBassBoostStrength((short) 700);
		service.setVirtualizerEnabled(true);
		service.setVirtualizerStrength((short) 300);
		// A balance of 40 lowers the left channel to 0.6 and leaves the right at 1, as the volume
		// checks below show.
		service.setChannelBalance(40);
		assertEquals(700, service.bassBoost.getRoundedStrength());
		assertTrue(service.virtualizer.getEnabled());
		assertEquals(0.6f, player().getLeftVolume(), 0.001f);
		assertEquals(1f, player().getRightVolume(), 0.001f);
		MainService again = restart();
		assertTrue(again.bassBoost.getEnabled());
		assertEquals(700, again.bassBoost.getRoundedStrength());
		assertTrue(again.virtualizer.getEnabled());
		assertEquals(300, again.virtualizer.getRoundedStrength());
		// The new service must apply the kept balance to its player once a song plays.
		play("City Rain");
		assertEquals(0.6f, player().getLeftVolume(), 0.001f);
		assertEquals(1f, player().getRightVolume(), 0.001f);
	}
}
