/*
 * Robolectric tests for the Audio131017 screen against a local Station on port 8000. They cover
 * the saved expanded playlist, refresh, track info for the live stream and for an asset, rotation
 * during a fetch, playing the remote row and the blinking of the elapsed time while paused. The
 * playlist has four rows and is read through getLoadedPlaylist.
 */
package com.mitato.Gorgwasof;

import static com.mitato.Gorgwasof.Audio131013Test.adapter;
import static com.mitato.Gorgwasof.Audio131013Test.liveTrackInfo;
import static com.mitato.Gorgwasof.Audio131013Test.trackInfoAfterARotation;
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
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import station.Station;

/** Audio131017 as a user meets it; the helpers are Audio131013Test's (same screen shape). */
@RunWith(RobolectricTestRunner.class)
public class Audio131017Test
{
	/**
	 * One station per test instance, stopped after each test, so port 8000 must be free.
	 */
	private final Station station = Station.start(8000);
	private final Host host = new Host();

	@After
	public void stopStation()
	{
		station.stop();
	}

	@Test
	public void opensWithItsExpandedPlaylistAndSavesIt() throws Exception
	{
		Activity a = host.launch("Audio131017");
		// Four rows; unlike Audio131013, there are no M3U rows.
		assertEquals(asList("Asset Tone 1", "Asset Tone 2", "Remote Tone", "Station Live"), titles(a));
		assertEquals(PlaylistStatus.SAVED, Audio131017_PlaylistManager.readStatus(a));
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.load(a, "Audio131017_playlist.json");
		assertTrue(saved.read(a).isEqualTo(Audio131017_PlaylistManager.getLoadedPlaylist()));
	}

	@Test
	public void refreshExpandsThePlaylistAgain() throws Exception
	{
		Activity a = host.launch("Audio131017");
		Playlist opened = Audio131017_PlaylistManager.getLoadedPlaylist();
		// Picks Refresh from the options menu; true means the item was handled.
		assertTrue(a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0));
		assertEquals("com.mitato.Gorgwasof.Audio131017.PlaylistManager.action.EXPAND", shadowOf(host.app).peekNextStartedService().getAction());
		host.runServices();
		Playlist expanded = Audio131017_PlaylistManager.getLoadedPlaylist();
		assertNotSame(opened, expanded);
		// The same item object sits at row 3, so the adapter shows the newly expanded playlist.
		assertSame(expanded.getItem(3), adapter(a).getItem(3));
	}

	@Test
	public void liveStreamInfoShowsTheStationStatus() throws Exception
	{
		// Row 3 is the live stream, and liveTrackInfo keeps one listener connected, hence
		// "Listeners: 1".
		Dialog info = liveTrackInfo(host, host.launch("Audio131017"), 3);
		assertEquals("Station Live\n\nStation Tone 440 Hz", text(info, R.id.title_text));
		assertEquals("Station online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps",
			text(info, R.id.shoutcast_text));
		assertEquals("Live station stream", text(info, R.id.description_text));
	}

	@Test
	public void anAssetsTrackInfoShowsItsTags() throws Exception
	{
		// The screen is launched before the tag is registered, because the tag only has to be in
		// place when Track info is picked.
		Activity a = host.launch("Audio131017");
		// the host's part: the shadow retriever knows the asset (by its place in the package) and its artist tag
		ShadowMediaMetadataRetriever.addMetadata(Host.assetSource(a, "Audio131017/playlist_590642_605300_131017/track2.wav"),
			MediaMetadataRetriever.METADATA_KEY_ARTIST, "Gorgwasof");
		host.choose(a, 1, "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Asset Tone 2", text(info, R.id.title_text));
		assertEquals("Gorgwasof", text(info, R.id.artist_text));
		assertEquals("Bundled tone", text(info, R.id.description_text));
		// The station status view stays hidden for a row that is not the live stream.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void aRotationWhileAnAssetsTrackInfoIsFetchedShowsTheInfo() throws Exception
	{
		assertEquals("Asset Tone 2", text(trackInfoAfterARotation(host, host.launch("Audio131017")), R.id.title_text));
	}

	@Test
	public void aRemoteTrackPlays() throws Exception
	{
		Activity a = host.launch("Audio131017");
		// Row 2 is Remote Tone, served by the local station.
		row(a, 2).performClick();
		host.runServices();
		AudioService service = host.service(AudioService.class);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		// The player's data source is the remote file's own URL.
		assertEquals(DataSource.toDataSource("http://localhost:8000/files/131017.wav"), shadowOf(service.localPlayer.mediaPlayer).getDataSource());
		assertEquals("Remote Tone", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void theElapsedTimeBlinksOnlyWhilePaused() throws Exception
	{
		Activity a = host.launch("Audio131017");
		// Play comes first, so that pause has a track to pause.
		a.findViewById(R.id.play).performClick();
		host.runServices();
		a.findViewById(R.id.pause).performClick();
		host.runServices();
		// Seeing both states over the ticks means the time blinks while paused.
		assertEquals(new HashSet<>(asList(View.VISIBLE, View.INVISIBLE)), timeVisibilityOverTicks(a));
		a.findViewById(R.id.play).performClick();
		host.runServices();
		// Only VISIBLE after resuming, so the blinking has stopped.
		assertEquals(new HashSet<>(asList(View.VISIBLE)), timeVisibilityOverTicks(a));
	}

	/**
	 * Advances the main looper four times by 500 ms, two seconds in all, and collects every
	 * visibility it sees, so a toggle inside that window yields both values.
	 */
	private static Set<Integer> timeVisibilityOverTicks(Activity a)
	{
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 4; i++) {
			// idleFor moves the clock forward and runs the main-thread tasks that fall due in that
			// time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(a.findViewById(R.id.time_current).getVisibility());
		}
		return seen;
	}
}
