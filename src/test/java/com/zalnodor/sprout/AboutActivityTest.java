/*
 * Follows the about screen from the start screen's About button. Once layout has given the scroll
 * view a height, scroll-down must move it by exactly one inner height. Back must then finish the
 * screen and play the back sound, and the about sound must have played once on the way in.
 */
package com.zalnodor.sprout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@Before
	public void setUp() throws Exception {
		Device.startFeedServer();
		Device.giveMediaInfo();
	}

	@Test
	public void scrollsByTheInnerHeightAndBackClosesWithItsSound() {
		StartActivity start = Device.launch(Device.launcher());
		start.findViewById(R.id.about).performClick();
		AboutActivity about = Device.launch(Device.nextStarted());
		ScrollView container = (ScrollView) about.findViewById(R.id.info_container);
		Device.waitFor("the layout", () -> container.getHeight() > 0);
		// Inner height is the view height less top and bottom padding, so 800 with 40 on each side
		// gives 720; the next assertion makes sure it differs from getHeight.
		int inner = container.getHeight() - container.getPaddingTop() - container.getPaddingBottom();
		assertTrue(container.getPaddingTop() > 0);

		about.findViewById(R.id.scroll_down).performClick();
		// the display draws frames as time passes, and each frame moves the scroll on
		Device.waitFor("the scroll", () -> {
			// computeScroll copies the scroller's current position into scrollY, so each poll sees
			// how far the animation has got.
			container.computeScroll();
			return container.getScrollY() == inner;
		});

		about.findViewById(R.id.back).performClick();
		assertTrue(about.isFinishing());
		Device.waitFor("the back sound", () -> Device.plays(R.raw.back) == 1);
		assertEquals(1, Device.plays(R.raw.about));
	}
}
