/*
 * Launches the app from its launcher intent and checks that the start screen shows visible,
 * labelled watch, help and about buttons, and that pressing watch starts IndexActivity.
 */
package com.zalnodor.sprout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	@Before
	public void setUp() throws Exception {
		Device.startFeedServer();
		Device.giveMediaInfo();
	}

	@Test
	public void launcherShowsStartScreenAndWatchOpensIndex() {
		StartActivity start = Device.launch(Device.launcher());

		for (int id : new int[] {R.id.watch, R.id.help, R.id.about}) {
			Button button = (Button) start.findViewById(id);
			assertEquals(View.VISIBLE, button.getVisibility());
			// A non-empty text shows that each button got a label and is not just present.
			assertTrue(button.getText().length() > 0);
		}
		((Button) start.findViewById(R.id.watch)).performClick();
		assertEquals(IndexActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
	}
}
