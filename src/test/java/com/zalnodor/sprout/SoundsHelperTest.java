/*
 * Checks that the greeting and help sounds play once per run of the start screen. Recreating the
 * screen from its saved state does not play them again, while a freshly built screen does. The
 * click sound's play count serves as the checkpoint before each count is compared. The setUp
 * method runs the same two Device calls before every test.
 */
package com.zalnodor.sprout;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.zalnodor.sprout.helpers.SoundsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SoundsHelperTest {
	/**
	 * The Robolectric application context, used here only to ask for click sounds.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Device.startFeedServer();
		Device.giveMediaInfo();
	}

	/** Plays a click and waits for it, so that every sound asked for before it has played. */
	private void click(int expected) {
		SoundsHelper.playSound(mContext, R.raw.click);
		// expected counts every click since the test began, so the calls pass 1, 2, 3, 4 in turn.
		Device.waitFor("the click", () -> Device.plays(R.raw.click) == expected);
	}

	@Test
	public void onceOnlySoundsPlayOnceInARunAndTheSavedStateKeepsThem() {
		Intent launch = Device.launcher();
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, launch).setup();
		controller.get().findViewById(R.id.help).performClick();
		// The second press must not add a play: the help count is still 1 below.
		controller.get().findViewById(R.id.help).performClick();
		click(1);
		click(2);
		assertEquals(1, Device.plays(R.raw.greeting));
		assertEquals(1, Device.plays(R.raw.help));

		// recreated from its saved state, the start screen does not greet again
		controller.recreate();
		controller.get().findViewById(R.id.help).performClick();
		click(3);
		assertEquals(1, Device.plays(R.raw.greeting));
		assertEquals(1, Device.plays(R.raw.help));

		// a fresh start plays them again
		Robolectric.buildActivity(StartActivity.class, launch).setup();
		// This builds a new activity from the same launch intent but without the saved state,
		// which is why the greeting count reaches 2.
		click(4);
		assertEquals(2, Device.plays(R.raw.greeting));
	}
}
