package com.zalnodor.sprout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.FeedServer;

/**
 * Plays the device's part for the tests and the start run: the feed host (stubs/FeedServer),
 * media info for MediaPlayer, activities started as Android would start them, and the main
 * looper idled as time passes.
 */
public class Device {
	private static HttpServer mServer;

	/** Serves stubs/feed on the port the feed address names, unless a stub already serves it. */
	public static void startFeedServer() throws IOException {
		if (mServer == null) {
			try {
				mServer = FeedServer.start(FeedServer.PORT, new File(System.getProperty("sprout.feed.dir", "stubs/feed")));
			} catch (BindException e) {
				// served by a stub started beside this run
			}
		}
	}

	public static void stopFeedServer() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/** Every sound and video plays for 50 ms. */
	public static void giveMediaInfo() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
	}

	/** Creates, starts and resumes the activity that an intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(activityClass, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The activity that the app started last, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Lets time pass on the main looper until the condition holds; fails after a minute. */
	public static void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; i < 600; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
