/*
 * Checks both routes to the connectivity error screen: a launch with the feed host down, and a
 * connectivity broadcast that reports no connectivity. The error screen must re-check on every
 * resume and hand back to StartActivity once the host answers. tearDown restarts the feed server
 * because the first test stops it, and Device holds that server in a static field that later tests
 * share.
 */
package com.zalnodor.sprout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Device.giveMediaInfo();
	}

	@After
	public void tearDown() throws Exception {
		Device.startFeedServer();
	}

	@Test
	public void withoutTheFeedHostTheErrorScreenShowsUntilTheHostAnswers() throws Exception {
		Device.stopFeedServer();
		StartActivity start = Device.launch(Device.launcher());
		assertTrue(start.isFinishing());
		Intent error = Device.nextStarted();
		assertEquals(ConnectivityErrorActivity.class.getName(), error.getComponent().getClassName());

		ActivityController<ConnectivityErrorActivity> controller =
				Robolectric.buildActivity(ConnectivityErrorActivity.class, error).setup();
		// A pause and resume with the host still down must start nothing; nextStarted returns null
		// when no intent is queued.
		controller.pause().resume();
		assertEquals(null, Device.nextStarted());

		Device.startFeedServer();
		// With the host serving again, the very next resume finishes the error screen and starts
		// StartActivity.
		controller.pause().resume();
		assertTrue(controller.get().isFinishing());
		assertEquals(StartActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
	}

	@Test
	public void aBroadcastOfNoConnectivityOpensTheErrorScreen() {
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		mContext.sendBroadcast(change);
		// A condition that is already true still idles the main looper once, so the receiver has
		// handled the broadcast before nextStarted is read.
		Device.waitFor("the broadcast", () -> true);
		assertEquals(null, Device.nextStarted());

		change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		mContext.sendBroadcast(change);
		Device.waitFor("the broadcast", () -> true);
		Intent error = Device.nextStarted();
		assertEquals(ConnectivityErrorActivity.class.getName(), error.getComponent().getClassName());
		// The error screen is started from outside any activity, where Android requires
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((error.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
