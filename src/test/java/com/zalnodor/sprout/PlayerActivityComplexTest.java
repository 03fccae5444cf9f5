/*
 * Tests PlayerActivity_complex against its own FeedServer, bound per test to a free port and
 * serving an empty temporary folder. The two smaller files here are downloaded in ranged chunks,
 * joined into loaded.mp4 and played from disk. A declared size of MAX_DOWNLOAD_SIZE is streamed
 * from its URL instead, with playback held for the buffer. Contexts added to the server model a
 * host that refuses, cuts answers short or answers slowly, and recreate() models a turned device.
 */
package com.zalnodor.sprout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityComplexTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private HttpServer mServer;
	private String mAddress;

	@Before
	public void setUp() throws Exception {
		Device.giveMediaInfo();
		// Port 0 lets the system pick a free port, read back into mAddress, so this server never
		// clashes with the feed server's fixed port.
		mServer = FeedServer.start(0, mFolder.getRoot());
		mAddress = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	/**
	 * The SIZE extra is what the activity plans by: large.mp4 is never written to the folder, yet
	 * it is streamed because of the size given here.
	 */
	private static ActivityController<PlayerActivity_complex> player(String path, long size) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity_complex.class);
		intent.putExtra(PlayerActivity_complex.PATH, path);
		intent.putExtra(PlayerActivity_complex.SIZE, size);
		return Robolectric.buildActivity(PlayerActivity_complex.class, intent).setup();
	}

	private static ShadowVideoView video(PlayerActivity_complex player) {
		return shadowOf((VideoView) player.findViewById(R.id.video_view));
	}

	@Test
	public void downloadsASmallVideoInRangedChunksAndPlaysTheJoinedFile() throws Exception {
		byte[] served = new byte[2621443];
		// A seeded Random gives the same bytes on every run.
		new Random(7).nextBytes(served);
		Files.write(new File(mFolder.getRoot(), "episode.mp4").toPath(), served);

		PlayerActivity_complex player = player(mAddress + "episode.mp4", served.length).get();
		// The download counts as done once the video view has been given a path.
		Device.waitFor("the download", () -> video(player).getVideoPath() != null);

		File joined = new File(video(player).getVideoPath());
		assertEquals("loaded.mp4", joined.getName());
		// Byte-for-byte equality checks that the chunks were joined in order, with no gap or
		// overlap.
		assertArrayEquals(served, Files.readAllBytes(joined.toPath()));
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
		int chunks = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sprout")) {
			// Only single-digit chunk indexes match, e.g. "Chunk [0] content length: 1000".
			if (item.msg.matches("Chunk \\[\\d\\] content length: \\d+")) {
				chunks++;
			}
		}
		assertEquals(2, chunks);
	}

	@Test
	public void aVideoThatCannotBeDownloadedClosesThePlayer() throws Exception {
		// Nothing named missing.mp4 is in the folder, so the host refuses it and the player
		// closes.
		PlayerActivity_complex player = player(mAddress + "missing.mp4", 1000).get();
		Device.waitFor("the player to close", () -> player.isFinishing());

		// the host cuts every answer off halfway: nothing is joined and played
		mServer.createContext("/cut.mp4", exchange -> {
			// Status 206 with a declared length of 1000 but only 500 bytes written, so the client
			// reads a short body.
			exchange.sendResponseHeaders(206, 1000);
			exchange.getResponseBody().write(new byte[500]);
			exchange.close();
		});
		PlayerActivity_complex cut = player(mAddress + "cut.mp4", 1000).get();
		Device.waitFor("the player to close", () -> cut.isFinishing());
		// The real sleep lets download work still running elsewhere end, and the idle runs
		// whatever it posted, so a late join would show up as a video path.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(video(cut).getVideoPath());
	}

	@Test
	public void aTurnedPlayerDownloadsAgainOrGoesOnStreaming() throws Exception {
		byte[] served = new byte[1500000];
		new Random(11).nextBytes(served);
		CountDownLatch turned = new CountDownLatch(1);
		AtomicInteger asked = new AtomicInteger();
		mServer.createContext("/short.mp4", exchange -> {
			// the host is slow to answer the first ask, which the turn cancels
			if (asked.incrementAndGet() == 1) {
				// The first request is held until the latch opens and then closed without an
				// answer; every later request gets the whole file with status 206.
				try {
					turned.await();
				} catch (InterruptedException e) {
				}
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(206, served.length);
			exchange.getResponseBody().write(served);
			exchange.close();
		});
		// recreate() rebuilds the activity while the first request is held, and get() returns the
		// new instance; countDown then releases the old request.
		PlayerActivity_complex player = player(mAddress + "short.mp4", served.length).recreate().get();
		turned.countDown();
		// The rebuilt activity must start a download of its own, the second request, which
		// succeeds.
		Device.waitFor("the download", () -> video(player).getVideoPath() != null);
		assertArrayEquals(served, Files.readAllBytes(new File(video(player).getVideoPath()).toPath()));

		PlayerActivity_complex streamed = player(mAddress + "large.mp4", PlayerActivity_complex.MAX_DOWNLOAD_SIZE).recreate().get();
		// After two seconds of looper time the streamed player shows buffering progress, not the
		// load bar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, streamed.findViewById(R.id.load_bar).getVisibility());
		assertEquals(View.VISIBLE, streamed.findViewById(R.id.buffering_progress).getVisibility());
	}

	@Test
	public void aLargeVideoIsStreamed() {
		String path = mAddress + "large.mp4";
		PlayerActivity_complex player = player(path, PlayerActivity_complex.MAX_DOWNLOAD_SIZE).get();
		Device.waitFor("the stream", () -> path.equals(video(player).getVideoPath()));
		// The activity itself is registered as the prepared listener.
		assertSame(player, video(player).getOnPreparedListener());

		// 5 % buffered before preparation is enough for playback to start.
		PlayerActivityTest.buffered(player, 5);
		video(player).getOnPreparedListener().onPrepared(null);
		Device.waitFor("the start", () -> video(player).getCurrentVideoState() == ShadowVideoView.START);
	}
}
