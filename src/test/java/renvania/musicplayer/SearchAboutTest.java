/*
 * Opens SearchActivity and About from MainActivity's header and dots menu, building each from the
 * intent the main screen started. Search is driven by setting the query text and reading the list
 * adapter back at once; a tapped result is checked in the shared service. About is checked through
 * its grid adapter, its dots menu and the intents or toasts each tap produces. With Robolectric's
 * activity checking turned on, a start that nothing resolves fails, which is how the toast paths
 * are reached.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import power.amp.musicplayer.audioplayer.R;

/** SearchActivity and About, reached from MainActivity; PlayerActivityTest opens search from the player. */
@RunWith(RobolectricTestRunner.class)
public class SearchAboutTest extends OnMainScreen {

	/** The header view `offset` places from the dots button (search is two left, in MainActivity). */
	static View besideDots(Activity activity, int offset) {
		View dots = activity.findViewById(R.id.dots);
		ViewGroup header = (ViewGroup) dots.getParent();
		// If the offset leaves the header, getChildAt returns null and the caller's click throws a
		// NullPointerException.
		return header.getChildAt(header.indexOfChild(dots) + offset);
	}

	<T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		// Consumes the recorded intent, so call it once for each navigation.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Phone.open(type, started).get();
	}

	SearchActivity openSearch() throws Exception {
		besideDots(main, -2).performClick();
		return next(main, SearchActivity.class);
	}

	static String[] titles(ListView list) {
		String[] titles = new String[list.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++) {
			// getView with a null convertView inflates a fresh row each time, so titles come from
			// the adapter's data, not from visible rows.
			titles[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt1)).getText().toString();
		}
		return titles;
	}

	static ListView type(SearchActivity search, String text) {
		((EditText) search.findViewById(R.id.searchtext)).setText(text);
		// Callers read the adapter right after setText with no idle, so the list is expected to
		// follow the text change without any idling.
		return (ListView) search.findViewById(R.id.list);
	}

	@Test
	public void tappedResultPlaysWithTheResultsAsQueue() throws Exception {
		SearchActivity search = openSearch();
		ListView list = type(search, "lathes");
		assertArrayEquals(new String[] {"Engine Room", "Last Train", "Open Road"}, titles(list));

		View lastTrain = list.getAdapter().getView(1, null, list);
		lastTrain.performClick();
		Phone.idle();
		// The queue is the result list in its shown order: after the tapped second result, next
		// plays the third.
		long[] ids = {list.getAdapter().getItemId(0), list.getAdapter().getItemId(1), list.getAdapter().getItemId(2)};
		assertEquals(ids[1], service.getCurrentSongId());
		assertTrue(service.isPlaying());
		assertEquals("Search", service.getCurrentSource());
		service.playNext();
		assertEquals(ids[2], service.getCurrentSongId());
		assertEquals(PlayerActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

		((ViewGroup) ((ViewGroup) search.findViewById(R.id.root)).getChildAt(0)).getChildAt(0).performClick();
		assertTrue(search.isFinishing());
	}

	@Test
	public void textMatchesTitleArtistOrAlbumIgnoringCase() throws Exception {
		SearchActivity search = openSearch();
		// An empty query shows no results rather than all songs, and clearing the query again at
		// the end empties the list.
		assertEquals(0, type(search, "").getAdapter().getCount());
		assertArrayEquals(new String[] {"Blue Morning"}, titles(type(search, "MORNING")));
		// The only hit's title lacks the word, so this match must come through its artist or
		// album.
		assertArrayEquals(new String[] {"Harbour Lights"}, titles(type(search, "northern")));
		assertEquals(4, type(search, "Anna").getAdapter().getCount());
		assertEquals(0, type(search, "jazz").getAdapter().getCount());
		assertEquals(0, type(search, "").getAdapter().getCount());
	}

	About openAbout() throws Exception {
		main.findViewById(R.id.dots).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.about));
		return next(main, About.class);
	}

	@Test
	public void aboutShowsVersionAndOpensStorePages() throws Exception {
		About about = openAbout();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.appvertxt)).getText().toString());
		GridView grid = (GridView) about.findViewById(R.id.grid);
		assertEquals(7, grid.getAdapter().getCount());
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals("PowerAudio Pro", ((TextView) first.findViewById(R.id.txt1)).getText().toString());
		assertEquals(R.drawable.poweraudio, shadowOf(((ImageView) first.findViewById(R.id.img1)).getDrawable()).getCreatedFromResId());
		View last = grid.getAdapter().getView(6, null, grid);
		assertEquals("Hardware Info", ((TextView) last.findViewById(R.id.txt1)).getText().toString());

		// The last tile starts a view intent for its store page, pinned to one package.
		last.performClick();
		Intent store = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=hardware.info.cpuz", store.getDataString());
		assertEquals("com.android.vending", store.getPackage());

		// Once activity checking is on, the first tile's start has no handler, and About shows a
		// toast instead of crashing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		first.performClick();
		assertEquals("Google Play Store is not installed", ShadowToast.getTextOfLatestToast());

		((ViewGroup) about.findViewById(R.id.dots).getParent()).getChildAt(0).performClick();
		assertTrue(about.isFinishing());
		Phone.stop();
		// A cancelled java.util.Timer rejects schedule with IllegalStateException, so this proves
		// stopping About cancelled its timer.
		assertThrows(IllegalStateException.class, () -> about.timer.schedule(new TimerTask() { public void run() {} }, 0));
	}

	@Test
	public void dotsMenuMailsTheAddressWithEachSubject() throws Exception {
		About about = openAbout();
		// All three items send a mail intent to the same recipient and differ only in the subject.
		int[] items = {R.id.translate, R.id.sendfeedback, R.id.report};
		String[] subjects = {"Translate (Music Player)", "Feedback (Music Player)", "Report (Music Player)"};
		for (int i = 0; i < items.length; i++) {
			about.findViewById(R.id.dots).performClick();
			PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
			shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(items[i]));
			Intent mail = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, mail.getAction());
			assertEquals("mailto:support@mail.example", mail.getDataString());
			assertEquals(subjects[i], mail.getStringExtra(Intent.EXTRA_SUBJECT));
		}

		// The same failure path as the store tiles: nothing handles the send intent, so a toast
		// reports it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		about.findViewById(R.id.dots).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.report));
		assertEquals("No email app found", ShadowToast.getTextOfLatestToast());
	}
}
