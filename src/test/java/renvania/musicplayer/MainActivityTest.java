package renvania.musicplayer;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import power.amp.musicplayer.audioplayer.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	MainService service;
	MainActivity activity;

	@Before
	public void start() throws Exception {
		service = Phone.start();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Phone.idle();
	}

	ListView shownList() {
		return (ListView) ((FrameLayout) activity.findViewById(R.id.listcontainer)).getChildAt(0);
	}

	String title(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt1)).getText().toString();
	}

	@Test
	public void songsTabListsTheLibraryByTitle() {
		ListView list = shownList();
		assertEquals("Songs : 7", ((TextView) activity.findViewById(R.id.headertxt)).getText().toString());
		assertEquals(7, list.getAdapter().getCount());
		String[] titles = {"Blue Morning", "City Rain", "Engine Room", "Harbour Lights", "Last Train", "Open Road", "Paper Boats"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], title(list, i));
		}
	}
}
