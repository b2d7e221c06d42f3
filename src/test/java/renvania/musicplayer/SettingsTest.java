/*
 * Walks from MainActivity's dots menu into Settings and on to IgnoreFolders and Settings_headset.
 * Each choice is checked in the shared preferences, in the service, and in the screens that read
 * it back. A choice is made by clicking a row or a radio button; the same activity is then opened
 * again with Phone.open to see the stored value reloaded. Some effects show only later: the quit
 * item on the main menu, the startup tab of a new MainActivity, and hidden songs only after a
 * rescan. Headset tests feed media-button intents straight to the receiver and advance the looper
 * clock so a run of presses is acted on.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import power.amp.musicplayer.audioplayer.R;

/** Settings, IgnoreFolders and Settings_headset, reached from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends OnMainScreen {

	/** Opens MainActivity's dots menu and returns it. */
	PopupMenu dotsMenu() {
		main.findViewById(R.id.dots).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	/** Builds the activity the given one started last, as the system would, and binds it. */
	<T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
		// Returns the controller rather than the activity, so a test can drive the caller's
		// lifecycle, as the ignore-folders test does with Settings.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Phone.open(type, started);
	}

	ActivityController<Settings> openSettings() throws Exception {
		PopupMenu menu = dotsMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.settings));
		return next(main, Settings.class);
	}

	/** The row (parent) of a view found by id. */
	static View row(Activity activity, int id) {
		// The checkbox or value text sits inside a clickable row, and the row is what the user
		// taps.
		return (View) activity.findViewById(id).getParent();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean checked(Activity activity, int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	/** The chooser dialog last shown: picks the radio button with the given id. */
	static void choose(int id) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((RadioGroup) dialog.findViewById(id).getParent()).check(id);
		Phone.idle();
		assertFalse(dialog.isShowing());
	}

	static boolean radioChecked(int id) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Reads the latest dialog, so it belongs right after the row click that opens the chooser.
		return ((RadioGroup) dialog.findViewById(id).getParent()).getCheckedRadioButtonId() == id;
	}

	ListView songsList() {
		return (ListView) ((FrameLayout) main.findViewById(R.id.listcontainer)).getChildAt(0);
	}

	/** MainActivity's refresh button (left of the dots). */
	void rescan() throws Exception {
		ViewGroup header = (ViewGroup) main.findViewById(R.id.dots).getParent();
		// The refresh button is the sibling just before the dots button.
		header.getChildAt(header.indexOfChild(main.findViewById(R.id.dots)) - 1).performClick();
		Phone.idle();
	}

	SharedPreferences prefs() {
		// These tests read the app's stored settings from the mysettings file; mode 0 is private.
		return RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0);
	}

	@Test
	public void checkboxRowsToggleStoreAndShowAgain() throws Exception {
		// With quit left at its default, the main dots menu has a quit item; the end of this test
		// checks that it is gone after the toggle.
		assertNotNull(dotsMenu().getMenu().findItem(R.id.quit));
		Settings settings = openSettings().get();
		int[] rows = {R.id.quitbuttoncheckbox, R.id.keepscreenoncheckbox, R.id.pauseonheadphonescheckbox,
				R.id.resumeonheadphonescheckbox, R.id.pauseonaudiofocuscheckbox, R.id.resumeonaudiofocuscheckbox};
		// Defaults in row order; each click flips one, so afterwards every stored value is the
		// opposite.
		boolean[] before = {true, false, true, false, true, true};
		for (int i = 0; i < rows.length; i++) {
			assertEquals(before[i], checked(settings, rows[i]));
			row(settings, rows[i]).performClick();
			assertEquals(!before[i], checked(settings, rows[i]));
		}
		// Quit and keep-screen-on are only stored. The four headphone and audio-focus options also
		// reach the service, and the last one is checked in preferences too.
		assertFalse(prefs().getBoolean("quitenabled", true));
		assertTrue(prefs().getBoolean("keepscreenon", false));
		assertFalse(service.isPauseOnHeadphones());
		assertTrue(service.isResumeOnHeadphones());
		assertFalse(service.isPauseOnAudioFocus());
		assertFalse(service.isResumeOnAudioFocus());
		assertFalse(prefs().getBoolean("pauseonaudiofocus", true));

		// A new Settings built with no intent reloads every checkbox from storage.
		Settings again = Phone.open(Settings.class, null).get();
		for (int i = 0; i < rows.length; i++) {
			assertEquals(!before[i], checked(again, rows[i]));
		}
		// Keep-screen-on is applied to the window flags, not only stored.
		assertTrue((again.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertNull(dotsMenu().getMenu().findItem(R.id.quit));
		Phone.stop();
		// The cancelled timer rejects schedule, proving Phone.stop ended the timer of Settings.
		assertThrows(IllegalStateException.class, () -> settings.timer.schedule(new TimerTask() { public void run() {} }, 0));
	}

	@Test
	public void choosersStoreTheValueAndPreCheckItNextTime() throws Exception {
		Settings settings = openSettings().get();
		// Defaults: the songs tab, the app equalizer, and hiding clips under 60 s.
		assertEquals("Songs", text(settings, R.id.startupscreentxt2));
		assertEquals("App equalizer", text(settings, R.id.equalizertousetxt2));
		assertEquals("Hide clips shorter than : 60 seconds", text(settings, R.id.hideclipstxt2));

		row(settings, R.id.startupscreentxt2).performClick();
		assertTrue(radioChecked(R.id.songs));
		choose(R.id.folders);
		row(settings, R.id.equalizertousetxt2).performClick();
		assertTrue(radioChecked(R.id.poweraudioeq));
		choose(R.id.systemeq);
		row(settings, R.id.hideclipstxt2).performClick();
		assertTrue(radioChecked(R.id.seconds_60));
		choose(R.id.off);
		// The startup screen is stored as a lowercase key, systemeq reaches the service as 2, and
		// Off sets a minimum clip length of 0.
		assertEquals("folders", prefs().getString("startupscreen", ""));
		assertEquals(2, service.getEqToUse());
		assertEquals(0, service.getMinClipDuration());

		Settings again = Phone.open(Settings.class, null).get();
		assertEquals("Folders", text(again, R.id.startupscreentxt2));
		assertEquals("System equalizer", text(again, R.id.equalizertousetxt2));
		assertEquals("Hide clips shorter than : Off", text(again, R.id.hideclipstxt2));
		row(again, R.id.hideclipstxt2).performClick();
		// The chooser pre-checks the stored choice, here Off.
		assertTrue(radioChecked(R.id.off));
	}

	@Test
	public void chosenStartupScreenOpensAtTheNextStart() throws Exception {
		Settings settings = openSettings().get();
		row(settings, R.id.startupscreentxt2).performClick();
		choose(R.id.albums);

		main = Phone.open(MainActivity.class, null).get();
		// The new MainActivity opens on the albums tab, whose header counts 3.
		assertEquals("Albums : 3", text(main, R.id.headertxt));
	}

	@Test
	public void hiddenClipsLeaveTheSongsTabAfterARescan() throws Exception {
		Settings settings = openSettings().get();
		row(settings, R.id.hideclipstxt2).performClick();
		choose(R.id.seconds_180);
		// The summary updates at once, but the songs tab keeps 7 rows until the rescan drops the
		// two songs under 180 s, leaving 5.
		assertEquals("Hide clips shorter than : 180 seconds", text(settings, R.id.hideclipstxt2));
		// The back handler finishes Settings even with a null view.
		settings.backClicked(null);
		assertTrue(settings.isFinishing());

		assertEquals(7, songsList().getAdapter().getCount());
		rescan();
		assertEquals(5, songsList().getAdapter().getCount());
		assertEquals("Songs : 5", text(main, R.id.headertxt));
	}

	/** IgnoreFolders' add button (right of its title). */
	static View addButton(IgnoreFolders activity) {
		// The add button is the third child of the title bar under root.
		return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.root)).getChildAt(0)).getChildAt(2);
	}

	@Test
	public void addedFolderIsCountedAndItsSongsLeaveAfterARescan() throws Exception {
		ActivityController<Settings> settings = openSettings();
		assertEquals("Folders to be ignored : 0", text(settings.get(), R.id.ignorefolderstxt2));
		row(settings.get(), R.id.ignorefolderstxt2).performClick();
		IgnoreFolders ignore = next(settings.get(), IgnoreFolders.class).get();
		// Settings is paused and stopped while IgnoreFolders is in front, so its return later goes
		// through restart and resume.
		settings.pause().stop();
		ListView list = (ListView) ignore.findViewById(R.id.list);
		assertEquals(0, list.getAdapter().getCount());

		addButton(ignore).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView folders = picker.getListView();
		// The picker offers two folders; item 1 is First Light.
		assertEquals(2, folders.getAdapter().getCount());
		View firstLight = folders.getAdapter().getView(1, null, folders);
		assertEquals("First Light", ((TextView) firstLight.findViewById(R.id.txt1)).getText().toString());
		// Picking it updates the service, the ignore list and the stored count together.
		folders.performItemClick(firstLight, 1, 1);
		Phone.idle();
		assertEquals("/storage/emulated/0/Music/First Light", service.getIgnoreFolders().get(0));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, prefs().getInt("ignorefolderscount", 0));

		addButton(ignore).performClick();
		// A folder already ignored is not offered again, leaving one choice.
		assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());

		ignore.backClicked(null);
		// Resuming Settings reads the count again, so the summary shows 1.
		settings.restart().resume();
		Phone.idle();
		assertEquals("Folders to be ignored : 1", text(settings.get(), R.id.ignorefolderstxt2));

		rescan();
		// The rescan drops First Light's songs, leaving 3 of the 7.
		assertEquals(3, songsList().getAdapter().getCount());
	}

	@Test
	public void removingAFolderAsksFirstThenDropsIt() throws Exception {
		// Two folders are added before Settings opens, so its summary counts 2 on first show.
		service.addIgnoreFolder("/storage/emulated/0/Download");
		service.addIgnoreFolder("/storage/emulated/0/Music/First Light");
		Settings settings = openSettings().get();
		assertEquals("Folders to be ignored : 2", text(settings, R.id.ignorefolderstxt2));
		row(settings, R.id.ignorefolderstxt2).performClick();
		IgnoreFolders ignore = next(settings, IgnoreFolders.class).get();
		ListView list = (ListView) ignore.findViewById(R.id.list);
		View download = list.getAdapter().getView(0, null, list);
		assertEquals("Download", ((TextView) download.findViewById(R.id.txt1)).getText().toString());

		list.performItemClick(download, 0, 0);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Cancelling the confirmation keeps both folders.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Phone.idle();
		assertEquals(2, service.getIgnoreFolderCount());

		list.performItemClick(download, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals(1, service.getIgnoreFolderCount());
		assertEquals("/storage/emulated/0/Music/First Light", service.getIgnoreFolders().get(0));
		assertEquals(1, list.getAdapter().getCount());
		// The folder that was added second now sits under key 0 of the ignorefolders preferences,
		// so stored keys start again from zero after a removal.
		assertEquals("/storage/emulated/0/Music/First Light",
				RuntimeEnvironment.getApplication().getSharedPreferences("ignorefolders", 0).getString("0", ""));
	}

	/** One headset button press, as the system hands it to the app's media button receiver. */
	static void press() throws Exception {
		// A KEYCODE_HEADSETHOOK down event, the key a single-button headset sends.
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		// The receiver is called directly with the application context, without broadcast
		// delivery.
		new headsetbuttondetect().onReceive(RuntimeEnvironment.getApplication(), button);
		Phone.idle();
	}

	static void afterPresses() throws Exception {
		// Advances the main looper 600 ms with no further press, so the presses so far are acted
		// on: two presses run the second-press setting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Phone.idle();
	}

	Settings_headset openHeadset() throws Exception {
		Settings settings = openSettings().get();
		View ignoreRow = row(settings, R.id.ignorefolderstxt2);
		ViewGroup rows = (ViewGroup) ignoreRow.getParent();
		// The headset settings row is the one right after the ignore-folders row.
		rows.getChildAt(rows.indexOfChild(ignoreRow) + 1).performClick();
		return next(settings, Settings_headset.class).get();
	}

	@Test
	public void chosenPressActionIsStoredAndUsedByTheHeadsetButton() throws Exception {
		Settings_headset headset = openHeadset();
		assertTrue(checked(headset, R.id.headsetcontrolscheckbox));
		assertEquals("Play / pause", text(headset, R.id.headset1txt2));
		assertEquals("Next", text(headset, R.id.headset2txt2));
		assertEquals("Previous", text(headset, R.id.headset3txt2));

		row(headset, R.id.headset2txt2).performClick();
		assertTrue(radioChecked(R.id.action_next));
		choose(R.id.action_previous);
		assertEquals("Previous", text(headset, R.id.headset2txt2));
		assertEquals(3, service.getHeadset2Press());
		// Previous is stored as 3, both in the service and under headset2press.
		assertEquals(3, prefs().getInt("headset2press", 0));

		long second = service.getSongs().get(1).getId();
		service.playSong(second);
		Phone.idle();
		press();
		press();
		afterPresses();
		// With the second song playing, two presses now mean previous, so the first song plays.
		assertEquals(service.getSongs().get(0).getId(), service.getCurrentSongId());

		press();
		afterPresses();
		// A single press is play/pause, pausing playback.
		assertFalse(service.isPlaying());
	}

	@Test
	public void headsetControlsOffIgnoresPresses() throws Exception {
		Settings_headset headset = openHeadset();
		row(headset, R.id.headsetcontrolscheckbox).performClick();
		assertFalse(checked(headset, R.id.headsetcontrolscheckbox));
		assertFalse(service.isHeadsetControls());
		assertFalse(prefs().getBoolean("headsetcontrols", true));

		service.playSong(service.getSongs().get(0).getId());
		Phone.idle();
		press();
		afterPresses();
		// With headset controls off, the press leaves playback running.
		assertTrue(service.isPlaying());
	}
}
