/*
 * Tests PlayerActivity alone and together with the index screen. The index cases cover playing an
 * episode from a category and the next, previous and replay controls shown after it ends. The
 * player-only cases cover waiting for the buffer before and during playback, errors, orientation,
 * and resuming after being hidden. Episode paths are VIDEO plus a name, and tests compare the
 * started intent's PATH extra with them. Completion, errors and preparation are simulated by
 * calling the listeners the video view holds; idle advances the looper's fake clock by whole
 * seconds.
 */
package com.zalnodor.sprout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.zalnodor.sprout.controls.Carousel;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	/**
	 * The name after episode= is appended per episode, e.g. lion for Lion roars.
	 */
	private static final String VIDEO = "http://127.0.0.1:8642/video/sample.mp4?episode=";

	@Before
	public void setUp() throws Exception {
		Device.startFeedServer();
		Device.giveMediaInfo();
	}

	private static ShadowVideoView video(PlayerActivity player) {
		return shadowOf((VideoView) player.findViewById(R.id.video_view));
	}

	/** The device reports how much of the video its player has buffered. */
	static void buffered(Activity player, int percent) {
		VideoView view = (VideoView) player.findViewById(R.id.video_view);
		// VideoView's private fields are written by name; VideoView reports
		// mCurrentBufferPercentage only while it holds a MediaPlayer, so one is put in place when
		// it has none.
		if (ReflectionHelpers.getField(view, "mMediaPlayer") == null) {
			ReflectionHelpers.setField(view, "mMediaPlayer", new MediaPlayer());
		}
		ReflectionHelpers.setField(view, "mCurrentBufferPercentage", percent);
	}

	private static ActivityController<PlayerActivity> player(String episode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
		intent.putExtra(PlayerActivity.PATH, VIDEO + episode);
		return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
	}

	private static void idle(int seconds) {
		// Fake time advances and everything due runs, with no real waiting, unlike Device.waitFor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void playsAnEpisodeFromTheIndexThenOffersNextPreviousAndReplay() {
		IndexActivity index = IndexActivityTest.openIndex();
		Carousel carousel = IndexActivityTest.carousel(index);
		// The first centre tap opens Animals; the second plays its selected first episode, lion.
		IndexActivityTest.touch(carousel, carousel.getWidth() / 2f, carousel.getWidth() / 2f);
		IndexActivityTest.waitForCarousel(index);
		IndexActivityTest.touch(carousel, carousel.getWidth() / 2f, carousel.getWidth() / 2f);

		Intent intent = Device.nextStarted();
		assertEquals(VIDEO + "lion", intent.getStringExtra(PlayerActivity.PATH));
		PlayerActivity player = Device.launch(intent);
		// The load bar stays up until the video has started.
		assertEquals(View.VISIBLE, player.findViewById(R.id.load_bar).getVisibility());
		assertEquals(VIDEO + "lion", video(player).getVideoPath());

		// Completion finishes the player, and the index hides its carousel and shows the player
		// controls.
		video(player).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
		assertEquals(View.INVISIBLE, carousel.getVisibility());
		assertEquals(View.VISIBLE, index.findViewById(R.id.player_controls).getVisibility());

		// Next moves on to duck, replay starts duck again, and previous returns to lion.
		index.findViewById(R.id.video_next).performClick();
		assertEquals(VIDEO + "duck", Device.nextStarted().getStringExtra(PlayerActivity.PATH));
		index.findViewById(R.id.video_replay).performClick();
		assertEquals(VIDEO + "duck", Device.nextStarted().getStringExtra(PlayerActivity.PATH));
		index.findViewById(R.id.video_back).performClick();
		assertEquals(VIDEO + "lion", Device.nextStarted().getStringExtra(PlayerActivity.PATH));
		// previous from the first episode wraps round to the last
		index.findViewById(R.id.video_back).performClick();
		assertEquals(VIDEO + "frog", Device.nextStarted().getStringExtra(PlayerActivity.PATH));

		// back: the category, with the episode last played selected
		index.findViewById(R.id.back).performClick();
		assertEquals(View.VISIBLE, carousel.getVisibility());
		assertEquals(View.INVISIBLE, index.findViewById(R.id.player_controls).getVisibility());
		// The category comes back with frog, the last episode played, selected at 2.
		assertEquals(2, carousel.getSelection());
	}

	@Test
	public void previousAndNextPassOverSubcategories() {
		IndexActivity index = IndexActivityTest.openIndex();
		Carousel carousel = IndexActivityTest.carousel(index);
		// Music: Songs, Drum time, Rain song
		IndexActivityTest.touch(carousel, carousel.getWidth() - 5, carousel.getWidth() - 5);
		IndexActivityTest.waitForCarousel(index);
		// A second right-edge tap selects Drum time, the first episode after the Songs
		// subcategory, and plays it.
		IndexActivityTest.touch(carousel, carousel.getWidth() - 5, carousel.getWidth() - 5);
		PlayerActivity player = Device.launch(Device.nextStarted());
		assertEquals(VIDEO + "drums", video(player).getVideoPath());
		video(player).getOnCompletionListener().onCompletion(null);

		// Previous from drums passes over Songs and wraps round to rain; next from rain wraps past
		// Songs back to drums.
		index.findViewById(R.id.video_back).performClick();
		assertEquals(VIDEO + "rain", Device.nextStarted().getStringExtra(PlayerActivity.PATH));
		index.findViewById(R.id.video_next).performClick();
		assertEquals(VIDEO + "drums", Device.nextStarted().getStringExtra(PlayerActivity.PATH));
	}

	@Test
	public void anIndexRecreatedWhileAnEpisodePlaysGoesBackToItsCategory() {
		IndexActivityTest.openIndex();
		// A second index screen over the loaded provider; only this one is destroyed and rebuilt.
		ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class).setup();
		IndexActivity index = controller.get();
		IndexActivityTest.waitForCarousel(index);
		Carousel carousel = IndexActivityTest.carousel(index);
		IndexActivityTest.touch(carousel, carousel.getWidth() / 2f, carousel.getWidth() / 2f);
		IndexActivityTest.waitForCarousel(index);
		IndexActivityTest.touch(carousel, carousel.getWidth() / 2f, carousel.getWidth() / 2f);
		PlayerActivity player = Device.launch(Device.nextStarted());
		// the device is turned while the video plays, so the index comes back from saved state
		Bundle saved = new Bundle();
		controller.pause().saveInstanceState(saved).stop().destroy();
		IndexActivity recreated = Robolectric.buildActivity(IndexActivity.class).setup(saved).get();
		// Completion arrives after the rebuild, so the recreated screen has to take the end of
		// playback.
		video(player).getOnCompletionListener().onCompletion(null);

		recreated.findViewById(R.id.back).performClick();
		Carousel restored = IndexActivityTest.carousel(recreated);
		assertEquals(List.of("Lion roars", "Duck swims", "Frog jumps"), IndexActivityTest.titles(restored));
		// Back leads to Animals with its first episode selected.
		assertEquals(0, restored.getSelection());
	}

	@Test
	public void startsAfterTheBufferAttemptsRunOut() {
		PlayerActivity player = player("lion").get();
		// No buffer level has been set, so preparation alone does not start playback.
		video(player).getOnPreparedListener().onPrepared(null);
		// After 58 s of looper time the player still waits; waitFor then adds time in 100 ms steps
		// until it starts anyway.
		idle(58);
		assertFalse(((VideoView) player.findViewById(R.id.video_view)).isPlaying());
		assertEquals(View.VISIBLE, player.findViewById(R.id.load_bar).getVisibility());
		Device.waitFor("the start", () -> video(player).getCurrentVideoState() == ShadowVideoView.START);
		assertEquals(View.GONE, player.findViewById(R.id.load_bar).getVisibility());
	}

	@Test
	public void startsOnceBufferedThenPausesForTheBufferAndResumesThreePointsAhead() {
		PlayerActivity player = player("duck").get();
		ShadowVideoView video = video(player);
		// With a 100000 ms duration, each buffer percent is 1000 ms, so 10 % lies at position
		// 10000.
		video.setDuration(100000);
		buffered(player, 5);
		video.getOnPreparedListener().onPrepared(null);
		Device.waitFor("the start", () -> video.getCurrentVideoState() == ShadowVideoView.START);

		// playback catches up with the buffer at 10 %
		((VideoView) player.findViewById(R.id.video_view)).seekTo(10000);
		// Position 10000 is 10 % of the duration, equal to the 10 % buffered, so playback pauses
		// and buffering progress shows.
		buffered(player, 10);
		idle(2);
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		assertEquals(View.VISIBLE, player.findViewById(R.id.buffering_progress).getVisibility());
		// 12 % is two points ahead and still paused; at 13 %, three points ahead, playback
		// resumes.
		buffered(player, 12);
		idle(2);
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		buffered(player, 13);
		idle(2);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals(View.GONE, player.findViewById(R.id.buffering_progress).getVisibility());
	}

	@Test
	public void errorAndCloseEndPlaybackAndPortraitPauses() {
		boolean[] completed = new boolean[1];
		// The listener is set through a static method before any activity exists.
		PlayerActivity.setOnPlaybackCompleteListener(() -> completed[0] = true);
		PlayerActivity player = player("frog").get();
		// onError returns true, finishes the player and calls the playback-complete listener.
		assertTrue(video(player).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		assertTrue(player.isFinishing());
		assertTrue(completed[0]);

		ActivityController<PlayerActivity> controller = player("frog");
		player = controller.get();
		// A copy of the current configuration, so only the orientation changes.
		Configuration config = new Configuration(player.getResources().getConfiguration());
		// Preparing first gives playback that portrait can pause.
		video(player).getOnPreparedListener().onPrepared(null);
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(config);
		assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(config);
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());

		player.findViewById(R.id.close).performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void leftAndComeBackToResumesFromTheSavedPosition() {
		ActivityController<PlayerActivity> controller = player("rain");
		PlayerActivity player = controller.get();
		ShadowVideoView video = video(player);
		VideoView view = (VideoView) player.findViewById(R.id.video_view);
		// Position 30000 before the screen is hidden; pausing and stopping must keep it.
		view.seekTo(30000);
		controller.pause().stop();
		// the device lets go of its player while the screen is hidden
		view.seekTo(0);
		// After restart and resume, a new preparation must seek back to the kept 30000.
		controller.restart().resume();
		idle(1);
		video.getOnPreparedListener().onPrepared(null);
		Device.waitFor("the start", () -> video.getCurrentVideoState() == ShadowVideoView.START);
		assertEquals(30000, view.getCurrentPosition());
	}
}
