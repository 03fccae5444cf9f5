package com.zalnodor.sprout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		mServer = FeedServer.start(0, mFolder.getRoot());
		mAddress = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	private static PlayerActivity_complex player(String path, long size) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity_complex.class);
		intent.putExtra(PlayerActivity_complex.PATH, path);
		intent.putExtra(PlayerActivity_complex.SIZE, size);
		return Robolectric.buildActivity(PlayerActivity_complex.class, intent).setup().get();
	}

	private static ShadowVideoView video(PlayerActivity_complex player) {
		return shadowOf((VideoView) player.findViewById(R.id.video_view));
	}

	@Test
	public void downloadsASmallVideoInRangedChunksAndPlaysTheJoinedFile() throws Exception {
		byte[] served = new byte[2621443];
		new Random(7).nextBytes(served);
		Files.write(new File(mFolder.getRoot(), "episode.mp4").toPath(), served);

		PlayerActivity_complex player = player(mAddress + "episode.mp4", served.length);
		Device.waitFor("the download", () -> video(player).getVideoPath() != null);

		File joined = new File(video(player).getVideoPath());
		assertEquals("loaded.mp4", joined.getName());
		assertArrayEquals(served, Files.readAllBytes(joined.toPath()));
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
		int chunks = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sprout")) {
			if (item.msg.matches("Chunk \\[\\d\\] content length: \\d+")) {
				chunks++;
			}
		}
		assertEquals(2, chunks);
	}

	@Test
	public void aVideoThatCannotBeDownloadedClosesThePlayer() {
		PlayerActivity_complex player = player(mAddress + "missing.mp4", 1000);
		Device.waitFor("the player to close", () -> player.isFinishing());
	}

	@Test
	public void aLargeVideoIsStreamed() {
		String path = mAddress + "large.mp4";
		PlayerActivity_complex player = player(path, PlayerActivity_complex.MAX_DOWNLOAD_SIZE);
		Device.waitFor("the stream", () -> path.equals(video(player).getVideoPath()));
		assertSame(player, video(player).getOnPreparedListener());

		PlayerActivityTest.buffered(player, 5);
		video(player).getOnPreparedListener().onPrepared(null);
		Device.waitFor("the start", () -> video(player).getCurrentVideoState() == ShadowVideoView.START);
	}
}
