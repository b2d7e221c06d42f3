/*
 * Base for screen tests: each gets a fresh service from Phone.start() and a set-up MainActivity,
 * and stop() closes every screen.
 */
package renvania.musicplayer;

import org.junit.After;
import org.junit.Before;

/** Tests that begin as the app does: the library loaded, MainService bound and MainActivity shown. */
public abstract class OnMainScreen {

	MainService service;
	MainActivity main;

	@Before
	public void start() throws Exception {
		service = Phone.start();
		main = Phone.open(MainActivity.class, null).get();
	}

	@After
	public void stop() {
		Phone.stop();
	}
}
