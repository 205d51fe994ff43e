/*
 * Drives AudioService and SoundboardService through started-service intents, with a Host whose
 * media players prepare every source with a fixed duration. setUp builds the Audio131008 playlist
 * from its resource arrays and hands it to the service. send routes actions under the audio prefix
 * to AudioService and the rest to SoundboardService, optionally adding a track index, then runs
 * the services. Outcomes are read from the broadcasts collected by sent, from the shadow
 * MediaPlayer's playing flag and from the service's getters, while idleFor advances the main
 * looper's clock so track completion and scheduled player errors fire.
 */
package com.mitato.Gorgwasof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * send picks the target service by which of these two prefixes the action starts with.
	 */
	private static final String AUDIO = "com.mitato.Gorgwasof.audio.action.", BOARD = "com.mitato.Gorgwasof.soundboard.action.";

	private Host host;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		host = new Host();
		service = host.service(AudioService.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.id = "Audio131008/playlist_590642_605300_131008";
		playlist = builder.fromResources(host.app, R.array.Audio131008_track_files, R.array.Audio131008_track_titles,
				R.array.Audio131008_track_descriptions, R.array.Audio131008_track_types).build();
		service.setPlaylist(playlist);
	}

	private void send(String action, Integer index) throws Exception {
		Intent intent = new Intent(action, null, host.app, action.startsWith(AUDIO) ? AudioService.class : SoundboardService.class);
		// An Integer so that null means the intent carries no track index.
		if (index != null)
			intent.putExtra("com.mitato.Gorgwasof.extra.TRACK_INDEX", index);
		host.app.startService(intent);
		host.runServices();
	}

	private void play(int index) throws Exception {
		send(AUDIO + "PLAY", index);
	}

	private List<String> sent(String broadcast, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent i : shadowOf(host.app).getBroadcastIntents())
			if (i.getAction().equals("com.mitato.Gorgwasof.broadcast." + broadcast))
				values.add(i.getStringExtra("com.mitato.Gorgwasof.extra." + extra));
		return values;
	}

	private void idleFor(int ms) {
		// Advances the main looper's clock; idling for Host.DURATION runs a prepared track to its
		// end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playPreparesAndPlaysThePlaylistTrack() throws Exception {
		play(1);
		// The broadcasts come back in the order sent: Preparing, then Playing.
		assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
		assertEquals(Arrays.asList("Middle Tone"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertTrue(shadowOf(service.localPlayer.mediaPlayer).isReallyPlaying());
		assertEquals(1, playlist.getCurrentIndex());
		// The duration the Host's media info provider gives every source.
		assertEquals(Host.DURATION, service.getDuration());
	}

	@Test
	public void pauseThenPlayResumesAndStopUnloads() throws Exception {
		play(0);
		send(AUDIO + "PAUSE", null);
		assertFalse(shadowOf(service.localPlayer.mediaPlayer).isReallyPlaying());
		play(0);
		assertTrue(shadowOf(service.localPlayer.mediaPlayer).isReallyPlaying());
		send(AUDIO + "STOP", null);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), sent("STATE_CHANGED", "STATE"));
		// After STOP the player is unloaded, so the position reads -1.
		assertEquals(-1, service.getCurrentPosition());
		assertNull(service.remotePlayer);
	}

	@Test
	public void skipAndRewindMoveByTheRepeatMode() throws Exception {
		// With no playlist, SKIP and REWIND leave the service stopped.
		service.setPlaylist(null);
		send(AUDIO + "SKIP", null);
		send(AUDIO + "REWIND", null);
		assertTrue(service.isStopped());
		service.setPlaylist(playlist);
		// Tracks 0, 1 and 2 are Low, Middle and High Tone. Without a repeat mode set, SKIP from
		// track 2 goes to 0 (Low Tone) and REWIND from 0 stays there; with ALL_TRACKS, REWIND from
		// 0 wraps to 2 (High Tone).
		play(2);
		send(AUDIO + "SKIP", null);
		assertEquals("Low Tone", service.getTrackTitle());
		send(AUDIO + "REWIND", null);
		assertEquals("Low Tone", service.getTrackTitle());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(AUDIO + "REWIND", null);
		assertEquals("High Tone", service.getTrackTitle());
		assertTrue(service.isPlaying());
	}

	@Test
	public void completionOfTheLastTrackStopsUnlessRepeatingAll() throws Exception {
		play(2);
		// Idling one whole duration completes the last track, which stops playback; under
		// ALL_TRACKS the same completion wraps to track 0 and keeps playing.
		idleFor(Host.DURATION);
		assertTrue(service.isStopped());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(2);
		idleFor(Host.DURATION);
		assertEquals("Low Tone", service.getTrackTitle());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aFailingSourceOrPlayerBroadcastsErrorAndStops() throws Exception {
		String url = "http://localhost:8000/files/gone.wav";
		// setDataSource for this URL now throws, and the URL action carries the URL as the
		// intent's data.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
		host.app.startService(new Intent(AUDIO + "URL", Uri.parse(url), host.app, AudioService.class));
		host.runServices();
		assertEquals(Arrays.asList("Cannot play " + url), sent("ERROR", "ERROR_MESSAGE"));
		assertTrue(service.isStopped());

		// Replaces the Host's provider so every source reports an error 1000 ms in; idleFor(1000)
		// reaches it, and the count of 2 includes the first error broadcast still recorded.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.DURATION, 0);
			info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return info;
		});
		play(0);
		idleFor(1000);
		assertEquals(2, sent("ERROR", "ERROR_MESSAGE").size());
		assertTrue(service.isStopped());
	}

	@Test
	public void soundboardServiceRunsItsActions() throws Exception {
		SoundboardService board = host.service(SoundboardService.class);
		board.setPlaylist(playlist);
		List<String> trail = new ArrayList<>();
		// PLAY starts Low Tone; the first PAUSE pauses and the second resumes; PAUSE_IF_PLAYING
		// pauses, PLAY_IF_PAUSED resumes; SKIP moves to Middle Tone, REWIND back to Low Tone, and
		// STOP keeps the title.
		for (String action : new String[] { "PLAY", "PAUSE", "PAUSE", "PAUSE_IF_PLAYING", "PLAY_IF_PAUSED", "SKIP", "REWIND", "STOP" }) {
			send(BOARD + action, null);
			trail.add(board.getPlaybackState() + " " + board.getTrackTitle());
		}
		assertEquals(Arrays.asList("Playing Low Tone", "Paused Low Tone", "Playing Low Tone", "Paused Low Tone",
				"Playing Low Tone", "Playing Middle Tone", "Playing Low Tone", "Stopped Low Tone"), trail);
	}
}
