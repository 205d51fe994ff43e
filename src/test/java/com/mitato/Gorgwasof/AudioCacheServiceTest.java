package com.mitato.Gorgwasof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PREFIX = "com.mitato.Gorgwasof.";
	private Station station;
	private AudioCacheService service;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		station = Station.start(8000);
		service = newService();
	}

	@After
	public void tearDown() {
		station.stop();
	}

	private static AudioCacheService newService() {
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	private static void send(AudioCacheService s, String action, String extra, String value) {
		s.onStartCommand(new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value), 0, 1);
	}

	// Runs the service AudioCacheService started (startService only records it under Robolectric).
	@SuppressWarnings("unchecked")
	private static void runStartedService() throws Exception {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService((Class<Service>) Class.forName(i.getComponent().getClassName()), i).create().startCommand(0, 1);
	}

	// Delivers broadcasts on the main looper until AudioCacheService has sent AudioCache.broadcast.<name>.
	private static Intent await(String name) throws InterruptedException {
		for (int n = 0; n < 500; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0]))
				if (i.getAction().equals(PREFIX + "AudioCache.broadcast." + name))
					return i;
			Thread.sleep(20);
		}
		throw new AssertionError("no " + name);
	}

	private String cachedFile(String url) throws Exception {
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
		send(service, "DOWNLOAD", "FROM_URI", url);
		runStartedService();
		assertEquals(url, await("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
		File file = new File(service.getFilePath(url));
		assertTrue(file.getPath().startsWith(service.getCacheDirectory()) && file.getName().endsWith(".wav"));
		assertTrue(file.length() > 44);
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));
		assertTrue(service.isCached(url));
	}

	@Test
	public void refusedTypeAndMissingPageEndInError() throws Exception {
		String[][] cases = { { "http://localhost:8000/7.html", "text/html" }, { "http://localhost:8000/missing.wav", "404" } };
		for (String[] c : cases) {
			String url = c[0];
			shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
			send(service, "DOWNLOAD", "FROM_URI", url);
			runStartedService();
			assertTrue(await("ERROR").getStringExtra(PREFIX + "extra.FILE").contains(c[1]));
			assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url));
			assertFalse(service.isCached(url) || new File(service.getFilePath(url)).exists());
		}
	}

	@Test
	public void downloadOfACachedItemAnswersAlreadyInCache() throws Exception {
		String url = "http://localhost:8000/files/kept.wav";
		String path = cachedFile(url);
		send(service, "DOWNLOAD", "FROM_URI", url);
		assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(CacheItem.CacheState.READY, service.getStatus(url));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = "http://localhost:8000/files/gone.wav";
		String path = cachedFile(url);
		send(service, "DELETE", "FROM_URI", url);
		assertEquals(path, await("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
		assertFalse(new File(path).exists() || service.isCached(url));
	}

	@Test
	public void savedCacheLoadsBackInANewService_missingFileLoadsEmpty() throws Exception {
		String url = "http://localhost:8000/files/saved.wav";
		String path = cachedFile(url);
		service.setProgressWithStatus(url, 1500, CacheItem.CacheState.PAUSED);
		send(service, "SAVE_CACHE", "FILENAME", "test_cache.dat");
		runStartedService();
		await("SAVED");

		AudioCacheService other = newService();
		send(other, "LOAD_CACHE", "FILENAME", "test_cache.dat");
		runStartedService();
		await("LOADED");
		CacheItem item = other.getItem(url);
		assertEquals(path, item.filePath);
		assertEquals(CacheItem.CacheState.PAUSED, item.state);
		assertTrue(item.cached);
		assertEquals(1500, item.progress);

		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		AudioCacheService fresh = newService();
		send(fresh, "LOAD_CACHE", "FILENAME", "absent.dat");
		runStartedService();
		await("LOADED");
		assertFalse(fresh.hasItem(url));
	}
}
