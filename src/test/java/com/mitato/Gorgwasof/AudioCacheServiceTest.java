/*
 * Exercises AudioCacheService under Robolectric against a local HTTP station on port 8000, which
 * each test starts with its instance and tearDown stops. Requests go in as started-service intents
 * through send, which lets a Host deliver them to its one instance per service class and run
 * whatever services they start until quiet. Results are read back from the broadcasts the
 * application recorded, through sent, and from the service's own lookups. cachedFile puts an empty
 * file in place and marks it cached without any download, so the delete, already-in-cache and
 * save/load cases start from a known item.
 */
package com.mitato.Gorgwasof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PREFIX = "com.mitato.Gorgwasof.";
	/**
	 * JUnit makes a new instance for each test, so each test starts its own station here and
	 * tearDown stops it before the next one binds the port.
	 */
	private final Station station = Station.start(8000);
	private final Host host = new Host();
	/**
	 * Taken from host, so it is the same instance that send's intents reach when runServices
	 * delivers them.
	 */
	private final AudioCacheService service = host.service(AudioCacheService.class);

	@Before
	public void setUp() {
		// Set before each test so any check of the external storage state sees it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		station.stop();
	}

	/** Starts AudioCacheService as the app does and lets the host run it and the services it starts. */
	private static void send(Host h, String action, String extra, String value) throws Exception {
		// Names are built from PREFIX; for example send(host, "DOWNLOAD", "FROM_URI", url) starts
		// com.mitato.Gorgwasof.AudioCache.action.DOWNLOAD with the URL under
		// com.mitato.Gorgwasof.extra.FROM_URI.
		h.app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, h.app, AudioCacheService.class)
				.putExtra(PREFIX + "extra." + extra, value));
		// startService only records the intent under Robolectric; nothing runs until runServices
		// delivers it.
		h.runServices();
	}

	/** The broadcast AudioCache.broadcast.<name> that AudioCacheService has sent. */
	private Intent sent(String name) {
		// Returns the first matching broadcast; earlier ones stay recorded until cleared, which is
		// why the looping test clears them per case.
		for (Intent i : shadowOf(host.app).getBroadcastIntents())
			if (i.getAction().equals(PREFIX + "AudioCache.broadcast." + name))
				return i;
		throw new AssertionError("no " + name);
	}

	private String cachedFile(String url) throws Exception {
		// The order matters: the path comes from the service, its parent directories are made so
		// the empty file can be created, and only then are path and cached flag registered.
		String path = service.createFilePath(url);
		new File(path).getParentFile().mkdirs();
		new FileOutputStream(path).close();
		service.setFilePath(url, path);
		service.setFlag(url, true);
		return path;
	}

	@Test
	public void downloadFetchesTheFileIntoTheCache() throws Exception {
		String url = "http://localhost:8000/files/tone.wav";
		send(host, "DOWNLOAD", "FROM_URI", url);
		assertEquals(url, sent("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
		File file = new File(service.getFilePath(url));
		assertTrue(file.getPath().startsWith(service.getCacheDirectory()) && file.getName().endsWith(".wav"));
		// More than 44 bytes, so the fetched file holds data beyond a bare WAV header.
		assertTrue(file.length() > 44);
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));
		assertTrue(service.isCached(url));
	}

	@Test
	public void aQueuedDownloadCanBeCancelled() throws Exception {
		String first = "http://localhost:8000/files/first.wav", queued = "http://localhost:8000/files/queued.wav";
		// Pausing FileDownloader's worker looper holds both downloads in its queue, so the cancel
		// reaches the second one before it starts; runServices idles that looper afterwards.
		shadowOf((Looper) ReflectionHelpers.getField(host.service(FileDownloader.class), "mServiceLooper")).pause();
		service.startDownload(first, false, false);
		service.startDownload(queued, false, false);
		service.cancelDownload(queued);
		host.runServices();
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(first));
		assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(queued));
		assertFalse(service.isCached(queued) || new File(service.getFilePath(queued)).exists());
	}

	@Test
	public void refusedTypeAndMissingPageEndInError() throws Exception {
		// Each case pairs a URL with text the error message must contain: a served HTML page is
		// refused by its content type, and a missing file by its 404 status.
		String[][] cases = { { "http://localhost:8000/7.html", "text/html" }, { "http://localhost:8000/missing.wav", "404" } };
		for (String[] c : cases) {
			String url = c[0];
			// Cleared per case so sent("ERROR") finds this case's broadcast rather than the
			// previous one.
			shadowOf(host.app).clearBroadcastIntents();
			send(host, "DOWNLOAD", "FROM_URI", url);
			assertTrue(sent("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains(c[1]));
			assertEquals(url, sent("ERROR").getStringExtra(PREFIX + "extra.FILE"));
			assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url));
			assertFalse(service.isCached(url) || new File(service.getFilePath(url)).exists());
		}
	}

	@Test
	public void downloadOfACachedItemAnswersAlreadyInCache() throws Exception {
		String url = "http://localhost:8000/files/kept.wav";
		String path = cachedFile(url);
		send(host, "DOWNLOAD", "FROM_URI", url);
		assertEquals(path, sent("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
		// The item was registered by cachedFile, not downloaded, so the status is READY rather
		// than DOWNLOADED.
		assertEquals(CacheItem.CacheState.READY, service.getStatus(url));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = "http://localhost:8000/files/gone.wav";
		String path = cachedFile(url);
		send(host, "DELETE", "FROM_URI", url);
		assertEquals(path, sent("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
		assertFalse(new File(path).exists() || service.isCached(url));
	}

	@Test
	public void savedCacheLoadsBackInANewService_missingFileLoadsEmpty() throws Exception {
		String url = "http://localhost:8000/files/saved.wav";
		String path = cachedFile(url);
		// A progress of 1500 and the PAUSED state are set so the reload can be checked to carry
		// more than the path and the flag.
		service.setProgressWithStatus(url, 1500, CacheItem.CacheState.PAUSED);
		send(host, "SAVE_CACHE", "FILENAME", "test_cache.dat");
		sent("SAVED");

		// A second Host has its own service instances but the same application, so the new
		// AudioCacheService reads the file the first one saved.
		Host other = new Host();
		send(other, "LOAD_CACHE", "FILENAME", "test_cache.dat");
		sent("LOADED");
		CacheItem item = other.service(AudioCacheService.class).getItem(url);
		assertEquals(path, item.filePath);
		assertEquals(CacheItem.CacheState.PAUSED, item.state);
		assertTrue(item.cached);
		assertEquals(1500, item.progress);

		// Both hosts share the application, so this clears the earlier LOADED broadcast before the
		// absent-file case is checked.
		shadowOf(host.app).clearBroadcastIntents();
		Host fresh = new Host();
		// A missing cache file still answers LOADED, with no items.
		send(fresh, "LOAD_CACHE", "FILENAME", "absent.dat");
		sent("LOADED");
		assertFalse(fresh.service(AudioCacheService.class).hasItem(url));
	}
}
