/*
 * Opens Equalizer from the main screen's dots menu before each test, with a Phone shadow for the
 * equalizer effect. The tests check that the switch, band bars, preset spinner and knobs write to
 * the service, and that the service's values flow back through the screen's sync. tick waits for
 * that sync; band, bar and gain read one band's row; touch taps a view at a point, and turn taps a
 * knob at an angle. The spinner uses real selection behaviour for this class only.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import power.amp.musicplayer.audioplayer.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.PhoneEqualizer.class)
public class EqualizerTest extends OnMainScreen {

	/**
	 * ShadowAbsSpinner by default calls onItemSelected at every setSelection, even of the item
	 * already selected; Equalizer's listener selects its item again, which then never ends. With
	 * this switch the spinner selects as on a phone: the listener hears only a change, at layout.
	 */
	@BeforeClass
	public static void realSpinner() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void shadowSpinner() {
		// Clearing the property after the class keeps the other test classes on the default shadow
		// behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	ActivityController<Equalizer> controller;
	Equalizer screen;

	/** Opens the Equalizer from the main screen's dots menu. */
	@Before
	public void open() throws Exception {
		main.findViewById(R.id.dots).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.equalizer));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Equalizer.class.getName(), intent.getComponent().getClassName());
		controller = Phone.open(Equalizer.class, intent);
		screen = controller.get();
		// This first tick lets the screen sync once from the service before any assertion runs.
		tick();
	}

	void tick() throws Exception {
		Thread.sleep(150);
		Phone.idle();
	}

	String text(View view) {
		return ((TextView) view).getText().toString();
	}

	LinearLayout band(int i) {
		// Each child of eqframe is one band: child 0 holds the gain text, child 1 the bar and
		// child 2 the frequency.
		return (LinearLayout) ((ViewGroup) screen.findViewById(R.id.eqframe)).getChildAt(i);
	}

	SeekBar bar(int i) {
		return (SeekBar) band(i).getChildAt(1);
	}

	String gain(int i) {
		return text(band(i).getChildAt(0));
	}

	void touch(View view, float x, float y) throws Exception {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at the same point and time make a single tap with no movement.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		Phone.idle();
	}

	/** Turns a knob by a touch at this angle, clockwise from the top. */
	void turn(int knobId, double degrees) throws Exception {
		View knob = screen.findViewById(knobId);
		double r = Math.toRadians(degrees);
		// 0 degrees taps the top centre (w/2, 0), 90 degrees the right middle (w, h/2), and -90
		// degrees the left middle (0, h/2).
		touch(knob, (float) (knob.getWidth() / 2.0 * (1 + Math.sin(r))), (float) (knob.getHeight() / 2.0 * (1 - Math.cos(r))));
	}

	int image(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void switchTurnsTheEqualizerOnAndOff() throws Exception {
		screen.findViewById(R.id.eqswitch).performClick();
		assertTrue(service.isEqEnabled());
		assertEquals(R.drawable.eqswitchselector2, image(R.id.eqswitch));
		screen.findViewById(R.id.eqswitch).performClick();
		assertFalse(service.isEqEnabled());
		assertEquals(R.drawable.eqswitchselector, image(R.id.eqswitch));
	}

	@Test
	public void oneBarPerBandDragSetsItsLevelAndTheSyncDoesNotEcho() throws Exception {
		assertEquals(5, ((ViewGroup) screen.findViewById(R.id.eqframe)).getChildCount());
		String[] freqs = {"60 Hz", "230 Hz", "910 Hz", "3.6 Khz", "14.0 Khz"};
		for (int i = 0; i < 5; i++) {
			assertEquals(freqs[i], text(band(i).getChildAt(2)));
			assertEquals("0 dB", gain(i));
			// Progress 10 of 20 is the middle of the bar, shown as 0 dB.
			assertEquals(10, bar(i).getProgress());
		}

		// A quarter down from the top of the bar: 15 of 20.
		touch(bar(2), bar(2).getWidth() / 2f, bar(2).getHeight() / 4f);
		assertEquals(15, bar(2).getProgress());
		assertEquals(750, service.getBandLevel((short) 2));
		assertEquals("5 dB", gain(2));

		// 700 mB shows as 4 dB (14); were 14 sent back it would become 600.
		service.setBandLevel((short) 1, (short) 700);
		tick();
		assertEquals(14, bar(1).getProgress());
		assertEquals("4 dB", gain(1));
		assertEquals(700, service.getBandLevel((short) 1));
	}

	@Test
	public void presetSpinnerAppliesAPresetAndTheBarsFollow() throws Exception {
		Spinner spinner = (Spinner) screen.findViewById(R.id.eqpresetspinner);
		assertEquals(3, spinner.getCount());
		assertEquals("Normal", spinner.getItemAtPosition(0));
		assertEquals("Rock", spinner.getItemAtPosition(1));
		assertEquals("Custom", spinner.getItemAtPosition(2));

		spinner.setSelection(1);
		Phone.idle();
		assertEquals(1, service.getCurrentPreset());
		tick();
		// After Rock is chosen, the sync moves the bars to the preset's levels, 13 and 12, and
		// band 0 shows 3 dB.
		assertEquals(13, bar(0).getProgress());
		assertEquals("3 dB", gain(0));
		assertEquals(12, bar(1).getProgress());

		spinner.setSelection(2);
		Phone.idle();
		// Choosing Custom sets the preset to -1 but leaves the band levels from Rock, such as 500
		// on band 0.
		assertEquals(-1, service.getCurrentPreset());
		assertEquals(500, service.getBandLevel((short) 0));
	}

	@Test
	public void knobsSetTheirEffectsOnlyWhenTurned() throws Exception {
		turn(R.id.knob_bb, 0);
		// A knob at the top gives a bass boost of 500, shown divided by 100 as "5". At 90 degrees
		// the virtualizer is turned on at 800, shown as "8".
		assertEquals(500, service.getBassBoostStrength());
		assertEquals("5", text(screen.findViewById(R.id.bbvalue)));
		turn(R.id.knob_vr, 90);
		assertTrue(service.isVirtualizerEnabled());
		assertEquals(800, service.getVirtualizerStrength());
		assertEquals("8", text(screen.findViewById(R.id.vrvalue)));
		turn(R.id.knob_cb, 90);
		// Channel balance is shown as it is stored: 67 at 90 degrees.
		assertEquals(67, service.getChannelBalance());
		assertEquals("67", text(screen.findViewById(R.id.cbvalue)));

		// The balance's reset control is child 3 of the row holding cbvalue.
		View reset = ((ViewGroup) screen.findViewById(R.id.cbvalue).getParent()).getChildAt(3);
		reset.performClick();
		assertEquals(0, service.getChannelBalance());
		assertEquals("0", text(screen.findViewById(R.id.cbvalue)));

		// Set elsewhere: the sync turns the knob, which does not call its listener back.
		service.setBassBoostEnabled(false);
		service.setBassBoostStrength((short) 300);
		tick();
		assertEquals("3", text(screen.findViewById(R.id.bbvalue)));
		assertFalse(service.isBassBoostEnabled());
	}

	@Test
	public void reopenedScreenShowsWhatTheServiceKept() throws Exception {
		screen.findViewById(R.id.eqswitch).performClick();
		((Spinner) screen.findViewById(R.id.eqpresetspinner)).setSelection(1);
		Phone.idle();
		touch(bar(4), bar(4).getWidth() / 2f, bar(4).getHeight() / 4f);
		turn(R.id.knob_bb, 90);
		turn(R.id.knob_cb, -90);
		// The controller runs the screen through to destroy, so the reopened screen can only show
		// what the service holds.
		controller.pause().stop().destroy();
		Phone.idle();

		open();
		assertEquals(R.drawable.eqswitchselector2, image(R.id.eqswitch));
		// After a bar was dragged on Rock, the reopened spinner shows Custom at position 2, while
		// band 0 still holds Rock's 13.
		assertEquals(2, ((Spinner) screen.findViewById(R.id.eqpresetspinner)).getSelectedItemPosition());
		assertEquals(13, bar(0).getProgress());
		assertEquals(15, bar(4).getProgress());
		assertEquals("5 dB", gain(4));
		assertEquals("8", text(screen.findViewById(R.id.bbvalue)));
		// Turning to -90 degrees gives the opposite balance, -67.
		assertEquals("-67", text(screen.findViewById(R.id.cbvalue)));
		assertEquals(750, service.getBandLevel((short) 4));
	}
}
