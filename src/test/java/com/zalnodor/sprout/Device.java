/*
 * All state here is static, so it outlives a single test and is reset by the calls themselves.
 * Tests call startFeedServer and giveMediaInfo in setUp, then pair launch with nextStarted to
 * follow the app from screen to screen. waitFor advances the looper's fake clock while giving
 * other threads real time, and plays counts the MediaPlayers recorded since the last
 * giveMediaInfo.
 */
package com.zalnodor.sprout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
	/**
	 * Null when this run holds no server: never started, stopped, or the port was already taken by
	 * another process, in which case stopFeedServer has nothing to stop.
	 */
	private static HttpServer mServer;
	/**
	 * Every access synchronizes on the list, because the create listener adds to it whenever the
	 * app builds a MediaPlayer while tests read it.
	 */
	private static final List<ShadowMediaPlayer> mPlayers = new ArrayList<ShadowMediaPlayer>();

	/** Serves stubs/feed on the port the feed address names, unless a stub already serves it. */
	public static void startFeedServer() throws IOException {
		if (mServer == null) {
			try {
				// The folder comes from the sprout.feed.dir property and falls back to stubs/feed
				// under the working directory.
				mServer = FeedServer.start(FeedServer.PORT, new File(System.getProperty("sprout.feed.dir", "stubs/feed")));
			} catch (BindException e) {
				// served by a stub started beside this run
			}
		}
	}

	public static void stopFeedServer() {
		if (mServer != null) {
			// stop(0) closes without waiting for open exchanges; clearing the field lets a later
			// startFeedServer bind again.
			mServer.stop(0);
			mServer = null;
		}
	}

	/**
	 * Every sound and video plays for 50 ms. Sounds that an earlier test left playing end now: the
	 * main looper that was to end them has been reset, and SoundsHelper waits for them.
	 */
	public static void giveMediaInfo() {
		synchronized (mPlayers) {
			for (ShadowMediaPlayer player : mPlayers) {
				player.setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
			}
			mPlayers.clear();
		}
		// From here on, each MediaPlayer the app creates is recorded so plays can match it by raw
		// resource id.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			synchronized (mPlayers) {
				mPlayers.add(shadow);
			}
		});
		// The second MediaInfo argument is the preparation delay, here none.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
	}

	/** How many times a raw sound was played since this test gave media info. */
	public static int plays(int rawId) {
		int plays = 0;
		synchronized (mPlayers) {
			for (ShadowMediaPlayer player : mPlayers) {
				// Each recorded player counts once if its source is that resource, so the result
				// counts players created, not start calls.
				if (player.getSourceResId() == rawId) {
					plays++;
				}
			}
		}
		return plays;
	}

	/** The intent that the device's launcher starts the app with. */
	public static Intent launcher() {
		Context context = RuntimeEnvironment.getApplication();
		// launch reads the returned intent's component, so a package without a launcher activity
		// fails there.
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/** Creates, starts and resumes the activity that an intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		try {
			// The intent must name a component; one without a component throws a
			// NullPointerException here. The cast is unchecked, so the caller's T must match.
			Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(activityClass, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The activity that the app started last, or null. */
	public static Intent nextStarted() {
		// Each call takes an intent off the application's started-activity list, so calling again
		// yields the next one or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Lets time pass on the main looper until the condition holds; fails after a minute. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// 600 rounds of 100 ms of looper time make the minute. The condition is checked only after
		// each advance, so the looper always idles at least once, even when the condition already
		// holds.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// idleFor moves only the looper's fake clock; the short real sleep gives work on
				// other threads, such as the feed server, wall-clock time to progress.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// With the flag restored, later sleeps throw at once, so polling carries on
				// without the pause.
				Thread.currentThread().interrupt();
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
