/*
 * Robolectric tests for the Audio131013 screen, whose playlist mixes bundled assets, remote files,
 * M3U entries and a live stream served by a local Station on port 8000. A new Station starts with
 * each test instance and stops after it. The package-visible helpers adapter, liveTrackInfo and
 * trackInfoAfterARotation are shared with tests of screens built the same way.
 */
package com.mitato.Gorgwasof;

import static com.mitato.Gorgwasof.Host.row;
import static com.mitato.Gorgwasof.Host.text;
import static com.mitato.Gorgwasof.Host.titles;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.Window;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class Audio131013Test
{
	/**
	 * Started in a field initializer, so each test has its own station; port 8000 must be free,
	 * since the playlist's URLs point at it.
	 */
	private final Station station = Station.start(8000);
	private final Host host = new Host();

	@After
	public void stopStation()
	{
		station.stop();
	}

	static PlaylistAdapter adapter(Activity a)
	{
		// The cast assumes the recycler's adapter is a PlaylistAdapter.
		return (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
	}

	/** Opens the track info of the screen's live stream while one listener is tuned in; returns the info dialog. */
	static Dialog liveTrackInfo(Host host, Activity a, int position) throws Exception
	{
		// A connection to the stream is held open while the info is requested, so the station
		// counts one listener.
		try (InputStream listener = new URL("http://localhost:8000/stream").openStream()) {
			// Reading one byte waits until the station is actually sending to this listener.
			listener.read();
			host.choose(a, position, "Track info");
		}
		// The newest dialog is the one the pick opened.
		return ShadowDialog.getLatestDialog();
	}

	/** Asks for the track info of the screen's second (asset) row and turns the screen before it is fetched; returns the dialog. */
	static Dialog trackInfoAfterARotation(Host host, Activity a) throws Exception
	{
		Host.pick(a, 1, "Track info");
		// the info dialog comes back before the new screen's playlist has loaded
		Host.rotate(a);
		// The services run only after the rotation, so the fetched info has to reach the recreated
		// screen.
		host.runServices();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void opensWithItsExpandedPlaylistAndSavesIt() throws Exception
	{
		Activity a = host.launch("Audio131013");
		// Six rows after expansion, with M3U Tone 1 and M3U Tone 2 at positions 4 and 5.
		assertEquals(asList("Asset Tone 1", "Asset Tone 2", "Remote Tone", "Station Live", "M3U Tone 1", "M3U Tone 2"), titles(a));
		assertEquals(PlaylistStatus.SAVED, Audio131013_PlaylistManager.readStatus(a));
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.load(a, "Audio131013_playlist.json");
		// isEqualTo compares content, so the file read back must match the playlist held in
		// memory.
		assertTrue(saved.read(a).isEqualTo(Audio131013_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void refreshExpandsThePlaylistAgain() throws Exception
	{
		Activity a = host.launch("Audio131013");
		Playlist opened = Audio131013_PlaylistManager.getCurrentPlaylist();
		// the Refresh item (in the overflow), picked as from the menu
		assertTrue(a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0));
		// Here the EXPAND intent has only been started; it takes effect after host.runServices().
		assertEquals("com.mitato.Gorgwasof.Audio131013.PlaylistManager.action.EXPAND", shadowOf(host.app).peekNextStartedService().getAction());
		host.runServices();
		Playlist expanded = Audio131013_PlaylistManager.getCurrentPlaylist();
		assertNotSame(opened, expanded);
		// assertSame proves the adapter was handed the new playlist and not a copy.
		assertSame(expanded.getItem(5), adapter(a).getItem(5));
	}

	@Test
	public void liveStreamInfoShowsTheStationStatus() throws Exception
	{
		Dialog info = liveTrackInfo(host, host.launch("Audio131013"), 3);
		// The row title, then a blank line, then the stream's song title.
		assertEquals("Station Live\n\nStation Tone 440 Hz", text(info, R.id.title_text));
		// The one listener comes from the connection that liveTrackInfo holds open.
		assertEquals("Station online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps",
			text(info, R.id.shoutcast_text));
		assertEquals("Live station stream", text(info, R.id.description_text));
	}

	@Test
	public void aRotationWhileAnAssetsTrackInfoIsFetchedShowsTheInfo() throws Exception
	{
		assertEquals("Asset Tone 2", text(trackInfoAfterARotation(host, host.launch("Audio131013")), R.id.title_text));
	}

	@Test
	public void aRemoteTrackPlays() throws Exception
	{
		Activity a = host.launch("Audio131013");
		row(a, 5).performClick();
		host.runServices();
		AudioService service = host.service(AudioService.class);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		// The player is fed the remote URL of the M3U entry on the local station.
		assertEquals(DataSource.toDataSource("http://localhost:8000/files/m3u2.wav"), shadowOf(service.localPlayer.mediaPlayer).getDataSource());
		assertEquals("M3U Tone 2", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
	}
}
