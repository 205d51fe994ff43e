/*
 * Robolectric tests for a screen with remote entries, launched by name so that a subclass can run
 * the same tests on another screen. Each test opens the screen, takes its AudioService and starts
 * a local Station on port 8000, which is stopped afterwards. The name also forms the saved
 * playlist's file name and the EXPAND action.
 */
package com.mitato.Gorgwasof;

import static com.mitato.Gorgwasof.Audio131013Test.trackInfoAfterARotation;
import static com.mitato.Gorgwasof.Host.row;
import static com.mitato.Gorgwasof.Host.text;
import static com.mitato.Gorgwasof.Host.titles;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import station.Station;

/** A screen with remote entries, through its PlaylistManager; Audio131022Test runs the same set on its sibling. */
@RunWith(RobolectricTestRunner.class)
public class Audio131019Test
{
	private final String name;
	private final Station station = Station.start(8000);
	private final Host host = new Host();
	private Activity screen;
	private AudioService service;

	/**
	 * JUnit needs this public no-argument constructor, which tests Audio131019.
	 */
	public Audio131019Test()
	{
		this("Audio131019");
	}

	/**
	 * Package-visible so that a subclass can pass its own screen's name.
	 */
	Audio131019Test(String name)
	{
		this.name = name;
	}

	@Before
	public void open() throws Exception
	{
		screen = host.launch(name);
		service = host.service(AudioService.class);
	}

	@After
	public void stopStation()
	{
		station.stop();
	}

	/** The play order, walked from the current track. */
	private static List<Integer> order(Playlist playlist)
	{
		int current = playlist.getCurrentIndex();
		List<Integer> order = new ArrayList<>();
		// advance runs in the update clause, after each add, so the first entry is the current
		// track.
		for (int i = 0; i < playlist.size(); i++, playlist.advance(Playlist.AdvanceReason.MANUAL))
			order.add(playlist.getCurrentIndex());
		// The walk moved the current index; putting it back lets the test call order repeatedly
		// and leaves the service's current track as it was.
		playlist.setCurrentIndex(current);
		return order;
	}

	@Test
	public void opensWithItsExpandedPlaylistAndSavesIt() throws Exception
	{
		assertEquals(asList("Asset Tone 1", "Asset Tone 2", "Remote Tone", "Station Live"), titles(screen));
		assertEquals("http://localhost:8000/stream", service.getPlaylist().getItemUri(3));
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.load(host.app, name + "_playlist.json");
		assertTrue(saved.read(host.app).isEqualTo(service.getPlaylist()));
	}

	@Test
	public void theRefreshItemExpandsItAgain() throws Exception
	{
		Playlist opened = service.getPlaylist();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertEquals("com.mitato.Gorgwasof." + name + ".PlaylistManager.action.EXPAND", shadowOf(host.app).peekNextStartedService().getAction());
		host.runServices();
		assertNotSame(opened, service.getPlaylist());
		// A new object with the same content, so refreshing these entries changes nothing.
		assertTrue(service.getPlaylist().isEqualTo(opened));
		assertEquals(4, titles(screen).size());
	}

	@Test
	public void theLiveStreamsTrackInfoShowsTheStationsStatus() throws Exception
	{
		// No listener is connected here, so the station reports 0 listeners.
		host.choose(screen, 3, "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Station Live\n\nStation Tone 440 Hz", text(info, R.id.title_text));
		assertEquals("Station online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps",
			text(info, R.id.shoutcast_text));
	}

	@Test
	public void aRotationWhileAnAssetsTrackInfoIsFetchedShowsTheInfo() throws Exception
	{
		assertEquals("Asset Tone 2", text(trackInfoAfterARotation(host, screen), R.id.title_text));
	}

	@Test
	public void shuffleFromTheMenuChangesThePlayOrderAndKeepsTheCurrentTrack() throws Exception
	{
		row(screen, 1).performClick();
		host.runServices();
		Playlist playlist = service.getPlaylist();
		List<Integer> sequential = order(playlist);
		// From track 1, the sequential order wraps past the end back to 0.
		assertEquals(asList(1, 2, 3, 0), sequential);
		// a shuffle may happen to keep the order; each pick of "On" shuffles anew
		for (int i = 0; i < 20 && order(playlist).equals(sequential); i++)
			shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertNotEquals(sequential, order(playlist));
		// Shuffling keeps the current track first in the order.
		assertEquals(1, (int) order(playlist).get(0));
		assertEquals("Asset Tone 2", service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		// Turning shuffle off brings the sequential order back.
		assertEquals(sequential, order(playlist));
	}
}
