/*
 * Tests the two tasks that read track info: AssetInfoTask on a tagged asset, and MetadataTask
 * against a local HTTP server or a closed port. run starts a task with its params, blocks on get
 * for at most ten seconds, then idles the main looper so callbacks posted there run before the
 * assertions. fetch records onLoaded into loaded and each onError as "code url" in errors.
 */
package com.mitato.Gorgwasof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String TRACK = "Audio131008/playlist_590642_605300_131008/track1.wav";

	private final List<String> errors = new ArrayList<>();
	/**
	 * Set only by the listener, so it stays null if onLoaded is never called.
	 */
	private ShoutcastInfo loaded;

	@SafeVarargs
	private static <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
		task.execute(params).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShoutcastInfo fetch(String streamUrl) throws Exception {
		run(new MetadataTask(new MetadataTask.TrackListener() {
			@Override
			public void onLoaded(ShoutcastInfo info) {
				loaded = info;
			}

			@Override
			public void onError(String url, int code) {
				errors.add(code + " " + url);
			}
		}), streamUrl);
		return loaded;
	}

	@Test
	public void assetInfoTaskReadsTheTagsOfAnAssetAndClosesIt() throws Exception {
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		// the host's part: the shadow retriever knows the asset (by its place in the package) and its tags
		DataSource source = Host.assetSource(RuntimeEnvironment.getApplication(), TRACK);
		AssetFileDescriptor fd = assets.openFd(TRACK);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Gorgwasof");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");
		TrackDetails[] details = new TrackDetails[1];
		// The result goes into a one-element array because a lambda can only capture effectively
		// final locals.
		run(new AssetInfoTask(d -> details[0] = d), fd);
		// No album tag was added, and the expected text shows the album as an empty string, not
		// null.
		assertEquals("Low Tone|Gorgwasof||2013",
				details[0].title + "|" + details[0].artist + "|" + details[0].album + "|" + details[0].year);
		// The task must close the descriptor it was handed.
		assertFalse(fd.getFileDescriptor().valid());
	}

	@Test
	public void metadataTaskReportsAPageThatIsNotAStatusPageAndAMissingPage() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", ex -> {
			byte[] page = "<html><body>Welcome to our radio</body></html>".getBytes("UTF-8");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		server.start();
		// Only /7.html is served, so the task's request goes to that page on the stream's host and
		// port, not to /live.
		String url = "http://localhost:" + server.getAddress().getPort() + "/live";
		try {
			// The page answers 200 but lacks the comma-separated fields of Station's status page,
			// giving code -3; once the context is removed the server answers 404, giving -1; both
			// times the same empty() instance comes back.
			assertSame(ShoutcastInfo.empty(), fetch(url));
			server.removeContext("/7.html");
			assertSame(ShoutcastInfo.empty(), fetch(url));
			assertEquals(List.of("-3 " + url, "-1 " + url), errors);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void metadataTaskGivesTheErrorAndAnEmptyInfoWhenNothingListens() throws Exception {
		int port;
		// Binding port 0 and closing the socket yields a port that is most likely free, so the
		// connection is refused and the code is -2.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String url = "http://localhost:" + port + "/stream";
		assertSame(ShoutcastInfo.empty(), fetch(url));
		assertEquals(List.of("-2 " + url), errors);
	}
}
