/*
 * Drives PlayerActivity from the main screen that OnMainScreen prepares, and checks it against the
 * service that screen shares. A test reaches the player by tapping a songs-tab row or the bottom
 * bar. The helpers then take the intent the main screen started and build the player from it.
 * After that they click views or call popup-menu listeners, idling with Phone so posted work runs
 * before each assertion. Every action is checked both in the player's views and in the service's
 * state, and dots-menu navigation is read back from the intent the player started before
 * finishing.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import power.amp.musicplayer.audioplayer.R;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest extends OnMainScreen {

	/**
	 * The player built by the last open call; every helper below reads from it, so a test must
	 * reach open first.
	 */
	PlayerActivity player;

	/** Taps the song at this place of the songs tab (sorted by title) and opens the player it starts. */
	void tapSong(int position) throws Exception {
		// The songs tab's ListView is the only child of the list container. Building the row view
		// at that position and passing it to songclicked stands in for a tap, with no touch
		// dispatch involved.
		ListView list = (ListView) ((FrameLayout) main.findViewById(R.id.listcontainer)).getChildAt(0);
		main.songclicked(list.getAdapter().getView(position, null, list));
		Phone.idle();
		// getNextStartedActivity consumes the recorded intent, so each tap is paired with exactly
		// one open.
		open(shadowOf(main).getNextStartedActivity());
	}

	/** Opens the player from the bottom bar. */
	void tapBottomBar() throws Exception {
		((View) main.findViewById(R.id.albumart).getParent()).performClick();
		// Clicking the album art's parent starts the player without changing the song, which is
		// why the first test sees a paused service.
		open(shadowOf(main).getNextStartedActivity());
	}

	void open(Intent intent) throws Exception {
		// Fails at once if the tap started some other activity instead of the player.
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		player = Phone.open(PlayerActivity.class, intent).get();
		// The first tick lets the player fill in titles and times before any test reads them.
		tick();
	}

	void tick() throws Exception {
		// Real wall-clock time passes here, not looper time. The refreshed texts and images that
		// tests read after tick depend on it, as the widget-change check shows.
		Thread.sleep(150);
		Phone.idle();
	}

	void click(int id) throws Exception {
		player.findViewById(id).performClick();
		Phone.idle();
	}

	String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	int image(int id) {
		// Returns the drawable resource id Robolectric recorded, so images compare against
		// R.drawable ids. The first test expects -1, a drawable not made from a resource, after
		// Phone.cover(1).
		return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	SeekBar seekBar() {
		return (SeekBar) player.findViewById(R.id.seekbar);
	}

	/** A drag of the seek bar by the user to this percent. */
	void drag(int percent) throws Exception {
		// setProgress alone reports fromUser as false. Calling the listener again with true makes
		// the player handle it as a user drag, while the bar already shows the same value.
		seekBar().setProgress(percent);
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), percent, true);
		Phone.idle();
	}

	PopupMenu dots() throws Exception {
		click(R.id.dots);
		// Robolectric keeps the latest shown popup, which is the one the dots click just opened.
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	void choose(PopupMenu popup, int itemId) throws Exception {
		// Calls the listener directly with the found item, so no on-screen menu handling takes
		// part.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		Phone.idle();
	}

	/** Opens a player from the bottom bar, chooses the dots item and returns what it started. */
	Intent goTo(int itemId) throws Exception {
		tapBottomBar();
		choose(dots(), itemId);
		// Every navigation item finishes the player; the intent is read only after that.
		assertTrue(player.isFinishing());
		return shadowOf(player).getNextStartedActivity();
	}

	@Test
	public void showsTheSongWhilePausedAndFollowsAChange() throws Exception {
		tapBottomBar();
		assertFalse(service.isPlaying());
		assertEquals("Blue Morning", text(R.id.songname));
		assertEquals("Anna Reed", text(R.id.artistname));
		assertEquals("First Light", text(R.id.albumname));
		assertEquals(R.drawable.albumart1, image(R.id.albumart));
		assertEquals("0:00", text(R.id.elapsedtime));
		assertEquals("3:05", text(R.id.totaltime));

		Phone.cover(1);
		service.playNext();
		Phone.idle();
		// Advances the main looper clock by 51 s of the new song's 3:24 (204 s), so elapsed reads
		// 0:51 and the bar 51 / 204 = 25 percent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(51000));
		tick();
		assertEquals("City Rain", text(R.id.songname));
		assertEquals(-1, image(R.id.albumart));
		assertEquals("3:24", text(R.id.totaltime));
		assertEquals("0:51", text(R.id.elapsedtime));
		assertEquals(25, seekBar().getProgress());
	}

	@Test
	public void buttonsDriveTheServiceAndShowItsState() throws Exception {
		// Row 1 of the title-sorted tab is song id 2, and tapping a row starts playback, unlike
		// the bottom bar.
		tapSong(1);
		assertTrue(service.isPlaying());
		assertEquals(R.drawable.pauseselector, image(R.id.playpause));
		click(R.id.playpause);
		assertFalse(service.isPlaying());
		assertEquals(R.drawable.playselector, image(R.id.playpause));
		click(R.id.playpause);
		assertTrue(service.isPlaying());
		assertEquals(2, service.getCurrentSongId());
		click(R.id.next);
		// From id 2, next lands on id 5 and prev returns to id 2.
		assertEquals(5, service.getCurrentSongId());
		click(R.id.prev);
		assertEquals(2, service.getCurrentSongId());

		click(R.id.repeat);
		click(R.id.shuffle);
		assertTrue(service.isRepeat());
		assertTrue(service.isShuffle());
		// The selector ending in 2 marks the on state for repeat, shuffle and eq alike.
		assertEquals(R.drawable.repeatselector2, image(R.id.repeat));
		assertEquals(R.drawable.shuffleselector2, image(R.id.shuffle));
		click(R.id.repeat);
		click(R.id.shuffle);
		assertFalse(service.isRepeat());
		assertFalse(service.isShuffle());
		assertEquals(R.drawable.repeatselector, image(R.id.repeat));
		assertEquals(R.drawable.shuffleselector, image(R.id.shuffle));

		// Changed elsewhere (a widget): the images follow at the next tick.
		service.setRepeat(true);
		service.setEqEnabled(true);
		tick();
		assertEquals(R.drawable.repeatselector2, image(R.id.repeat));
		assertEquals(R.drawable.eqselector2, image(R.id.eq));
	}

	@Test
	public void seekBarSeeksToItsShareWhetherPlayingOrPaused() throws Exception {
		tapSong(1);
		drag(50);
		// Half of the 204 s song is 102 s, or 102000 ms, which the elapsed label shows as 1:42
		// after a tick.
		assertEquals(102000, service.getPlaybackPosition());
		tick();
		assertEquals("1:42", text(R.id.elapsedtime));

		click(R.id.playpause);
		// While paused, the drag still seeks: 25 percent is 51000 ms. The label shows 0:51 with no
		// tick, and resuming keeps that position.
		drag(25);
		assertEquals("0:51", text(R.id.elapsedtime));
		click(R.id.playpause);
		assertTrue(service.isPlaying());
		assertEquals(51000, service.getPlaybackPosition());
	}

	@Test
	public void eqButtonOpensTheChosenEqualizer() throws Exception {
		tapSong(1);
		click(R.id.eq);
		// With the default choice, the button starts the app's own Equalizer activity.
		assertEquals(Equalizer.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

		// Choice 2 asks for the system control panel. With no activity resolving that action,
		// nothing starts and the eqnotfound toast shows instead.
		service.setEqToUse(2);
		click(R.id.eq);
		assertNull(shadowOf(player).getNextStartedActivity());
		assertEquals(player.getString(R.string.eqnotfound), ShadowToast.getTextOfLatestToast());

		Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.android.musicfx";
		info.activityInfo.name = "com.android.musicfx.ControlPanel";
		// Registering a resolver for the control-panel action makes the third click start it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(panel, info);
		click(R.id.eq);
		assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, shadowOf(player).getNextStartedActivity().getAction());
	}

	@Test
	public void dotsGoToThePlayingSongsAlbumArtistAndFolder() throws Exception {
		// Position 3 is song id 4, which the favourites test below relies on; the album id and
		// folder path asserted here are read from that song.
		tapSong(3);
		assertEquals("Harbour Lights", text(R.id.songname));
		Intent album = goTo(R.id.gotoalbum);
		assertEquals(AlbumSongs.class.getName(), album.getComponent().getClassName());
		assertEquals(2, album.getLongExtra("albumid", -1));
		Intent artist = goTo(R.id.gotoartist);
		assertEquals(Albums.class.getName(), artist.getComponent().getClassName());
		assertEquals("Anna Reed", artist.getStringExtra("artistname"));
		Intent folder = goTo(R.id.gotofolder);
		assertEquals(FolderSongs.class.getName(), folder.getComponent().getClassName());
		assertEquals("/storage/emulated/0/Music/First Light", folder.getStringExtra("folderpath"));
	}

	@Test
	public void dotsAddThePlayingSongToFavouritesAndPlaylists() throws Exception {
		tapSong(3);
		choose(dots(), R.id.addtofav);
		assertTrue(service.getFavourites().contains(4L));
		assertEquals(player.getString(R.string.addedtofav), ShadowToast.getTextOfLatestToast());

		choose(dots(), R.id.addtoplaylist);
		PopupMenu playlists = ShadowPopupMenu.getLatestPopupMenu();
		// The playlist popup holds the existing playlist at item id 0 next to the makeplaylist
		// item, two items in all.
		assertEquals(2, playlists.getMenu().size());
		assertEquals(player.getString(R.string.addto) + " Road Trip", playlists.getMenu().findItem(0).getTitle().toString());
		choose(playlists, 0);
		assertTrue(service.getPlaylists().get(0).getSongIds().contains(4L));
		assertEquals(player.getString(R.string.addedtoplaylist), ShadowToast.getTextOfLatestToast());

		choose(dots(), R.id.addtoplaylist);
		choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.makeplaylist);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		editText(dialog.getWindow().getDecorView()).setText("Gym");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		// The new playlist takes index 0 of getPlaylists, ahead of the existing one.
		assertEquals("Gym", service.getPlaylists().get(0).getName());
	}

	/**
	 * Depth-first search of the view tree for the first EditText, or null if there is none. It
	 * reaches the dialog's name field without knowing its id.
	 */
	EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = editText(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void whileAnotherAppsUriPlaysOnlyGoToFolderStays() throws Exception {
		// A view intent for a file outside the library opens MainActivity, whose next started
		// activity is the player.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///storage/emulated/0/Download/engine_room.mp3"));
		main = Phone.open(MainActivity.class, view).get();
		open(shadowOf(main).getNextStartedActivity());
		assertEquals("Engine Room", text(R.id.songname));
		PopupMenu popup = dots();
		// For such a uri the dots menu keeps only gotofolder, and the folder sent is the file's
		// parent directory.
		assertEquals(1, popup.getMenu().size());
		choose(popup, R.id.gotofolder);
		assertTrue(player.isFinishing());
		assertEquals("/storage/emulated/0/Download", shadowOf(player).getNextStartedActivity().getStringExtra("folderpath"));
	}

	@Test
	public void searchOpensSearchAndClosesThePlayer() throws Exception {
		tapSong(1);
		((ViewGroup) ((ViewGroup) player.findViewById(R.id.root)).getChildAt(0)).getChildAt(1).performClick();
		// The search button is the second child of the first group under root; opening search also
		// finishes the player.
		assertEquals(SearchActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		assertTrue(player.isFinishing());
	}
}
