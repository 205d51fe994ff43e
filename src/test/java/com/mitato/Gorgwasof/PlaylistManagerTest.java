/*
 * Exercises the per-screen PlaylistManager services through SAVE, LOAD, EXPAND and CANCEL intents,
 * with a local station on port 8000 per test. intent derives each action name from the manager's
 * class name. run clears the recorded broadcasts, starts the intent, runs the services and reduces
 * each broadcast to its last action segment and its STATUS extra. seed builds an empty ALL_TRACKS
 * playlist whose id is tied to the screen, used where only a current playlist is needed. The tests
 * cover a save and load round trip, the refused load cases, and cancelling an expansion held in
 * each manager's queue.
 */
package com.mitato.Gorgwasof;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String X = "com.mitato.Gorgwasof.PlaylistManager.extra.";
	private final Station station = Station.start(8000);
	private final Host host = new Host();

	@After
	public void stopStation()
	{
		station.stop();
	}

	private Intent intent(Class<?> manager, String action)
	{
		// Audio131013_PlaylistManager gives the screen Audio131013 and actions such as
		// com.mitato.Gorgwasof.Audio131013.PlaylistManager.action.SAVE.
		String screen = manager.getSimpleName().replace("_PlaylistManager", "");
		return new Intent("com.mitato.Gorgwasof." + screen + ".PlaylistManager.action." + action, null, host.app, manager);
	}

	/** Starts the manager as a screen does; returns the broadcasts it answers with ("X: STATUS"). */
	private List<String> run(Intent intent) throws Exception
	{
		shadowOf(host.app).clearBroadcastIntents();
		host.app.startService(intent);
		host.runServices();
		List<String> replies = new ArrayList<>();
		for (Intent b : shadowOf(host.app).getBroadcastIntents())
			replies.add(b.getAction().replaceAll(".*\\.", "") + ": " + b.getStringExtra(X + "STATUS"));
		return replies;
	}

	private Playlist seed(String screen)
	{
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(host.app);
		// substring(5) drops "Audio", so "Audio131019" gives the id
		// "Audio131019/playlist_590642_605300_131019".
		b.id = screen + "/playlist_590642_605300_" + screen.substring(5);
		b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		return b.build();
	}

	private static List<String> titles(Playlist p)
	{
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < p.size(); i++)
			titles.add(p.getItem(i).title);
		return titles;
	}

	@Test
	public void savesAndLoadsAPlaylist() throws Exception
	{
		Class<?> m = Audio131013_PlaylistManager.class;
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(host.app).fromResources(host.app, R.array.Audio131013_track_files,
			R.array.Audio131013_track_titles, R.array.Audio131013_track_descriptions, R.array.Audio131013_track_types);
		b.id = "Audio131013/playlist_590642_605300_131013";
		b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist saved = b.build();
		Audio131013_PlaylistManager.setCurrentPlaylist(saved);
		assertEquals(asList("PLAYLIST_SAVED: null"), run(intent(m, "SAVE").putExtra(X + "FILENAME", "Audio131013_playlist.json")));
		// Cleared so the playlist read back afterwards can only have come from the file.
		Audio131013_PlaylistManager.setCurrentPlaylist(null);
		// A one-day maximum age (86400000 ms) keeps the just-saved file fresh enough to load.
		assertEquals(asList("PLAYLIST_LOADED: null"), run(intent(m, "LOAD").putExtra(X + "FILENAME", "Audio131013_playlist.json")
			.putExtra(X + "MAX_AGE_MILLISECS", 86400000L)));
		Playlist loaded = Audio131013_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isEqualTo(saved));
		assertEquals(titles(saved), titles(loaded));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(PlaylistStatus.FRESH, Audio131013_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void missingStaleOrBrokenFilesAreNotLoaded() throws Exception
	{
		// None of the three has a none.json, so each answers NOT_FOUND.
		for (Class<?> m : asList(Audio131008_PlaylistManager.class, Audio131014_PlaylistManager.class, Audio131017_PlaylistManager.class))
			assertEquals(asList("PLAYLIST_NOT_LOADED: NOT_FOUND"), run(intent(m, "LOAD").putExtra(X + "FILENAME", "none.json")));

		Audio131019_PlaylistManager.setPlaylist(seed("Audio131019"));
		run(intent(Audio131019_PlaylistManager.class, "SAVE").putExtra(X + "FILENAME", "Audio131019_playlist.json"));
		// The 20 ms pause makes the saved file older than the 10 ms maximum age given to the load.
		Thread.sleep(20);
		assertEquals(asList("PLAYLIST_NOT_LOADED: STALE"), run(intent(Audio131019_PlaylistManager.class, "LOAD")
			.putExtra(X + "FILENAME", "Audio131019_playlist.json").putExtra(X + "MAX_AGE_MILLISECS", 10L)));

		// Writes a truncated JSON object into the app's file storage, so the load finds the file
		// but cannot parse it.
		try (OutputStream out = host.app.openFileOutput("Audio131022_playlist.json", 0)) {
			out.write("{\"version\":1".getBytes());
		}
		assertEquals(asList("PLAYLIST_NOT_LOADED: ERROR_LOADING"), run(intent(Audio131022_PlaylistManager.class, "LOAD")
			.putExtra(X + "FILENAME", "Audio131022_playlist.json")));
	}

	@Test
	public void cancelStopsAnExpansion() throws Exception
	{
		for (Class<?> m : asList(Audio131008_PlaylistManager.class, Audio131013_PlaylistManager.class, Audio131014_PlaylistManager.class,
				Audio131017_PlaylistManager.class, Audio131019_PlaylistManager.class, Audio131022_PlaylistManager.class)) {
			String screen = m.getSimpleName().replace("_PlaylistManager", "");
			// Each manager's static setter taking a Playlist is found by reflection and invoked
			// with no target.
			for (Method set : m.getDeclaredMethods())
				if (set.getName().startsWith("set") && Arrays.equals(set.getParameterTypes(), new Class<?>[] {Playlist.class}))
					set.invoke(null, seed(screen));
			IntentService manager = host.service(m.asSubclass(IntentService.class));
			// Pausing the worker looper keeps EXPAND queued while CANCEL is started; run then
			// delivers both.
			ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper"));
			worker.pause();
			// For example "array/Audio131008_track_files", which res resolves to a resource id.
			String array = "array/" + screen + "_track_";
			host.app.startService(intent(m, "EXPAND")
				.putExtra(X + "FILES_RES_ID", res(array + "files")).putExtra(X + "TITLES_RES_ID", res(array + "titles"))
				.putExtra(X + "DESCRIPTIONS_RES_ID", res(array + "descriptions")).putExtra(X + "TRACK_TYPES_RES_ID", res(array + "types")));
			// the manager reports the cancel once, and the expansion it skipped as nothing else
			assertEquals(m.getSimpleName(), asList("ERROR: CANCELLED_EXPANDING"), run(intent(m, "CANCEL")));
		}
	}

	private int res(String name)
	{
		// The type is part of the name, so no separate type is passed; an unknown name gives 0.
		return host.app.getResources().getIdentifier(name, null, host.app.getPackageName());
	}
}
