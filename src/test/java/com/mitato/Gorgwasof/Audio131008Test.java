/*
 * Robolectric tests that drive the Audio131008 screen as a user would and check what the
 * AudioService and the views show. Each test gets a freshly launched screen and its service from
 * open(). Every tap or menu pick is followed by host.runServices(), so the service's response is
 * in place before the assertions. Launching alone leaves the first track, Low Tone, playing.
 */
package com.mitato.Gorgwasof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio131008Test
{
	private Host host;
	private Audio131008 screen;
	private AudioService service;

	@Before
	public void open() throws Exception
	{
		host = new Host();
		screen = host.launch("Audio131008");
		service = host.service(AudioService.class);
	}

	/**
	 * Runs the services after the tap, so the next assertion sees the service's answer to it.
	 */
	private void click(int id) throws Exception
	{
		screen.findViewById(id).performClick();
		host.runServices();
	}

	/**
	 * Checks the service and the window's track_title together, so a track that plays without its
	 * title being shown also fails the check.
	 */
	private void assertPlaying(String title)
	{
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(title, Host.text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void listsThePlaylistTitles()
	{
		assertEquals(Arrays.asList("Low Tone", "Middle Tone", "High Tone"), Host.titles(screen));
	}

	@Test
	public void tappingARowPlaysThatTrack() throws Exception
	{
		// Rows count from 0, so row 1 is the second track.
		Host.row(screen, 1).performClick();
		host.runServices();
		assertPlaying("Middle Tone");
	}

	@Test
	public void controlBarPausesSkipsAndRewinds() throws Exception
	{
		assertPlaying("Low Tone");
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		// Pausing brings the play button back.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertPlaying("Middle Tone");
		click(R.id.prev);
		assertPlaying("Low Tone");
	}

	@Test
	public void repeatIndicatorCyclesAndIsKeptInThePreferences() throws Exception
	{
		// Three taps walk the whole cycle and end at OFF.
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
			click(R.id.indicator_repeat);
			assertEquals(mode, service.getRepeatMode());
			// The mode is stored by its enum name under REPEAT_MODE, and it is checked after every
			// tap, not only after the last.
			assertEquals(mode.name(), screen.getSharedPreferences("com.mitato.Gorgwasof.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		}
	}

	@Test
	public void trackInfoItemShowsTheTitleAndTags() throws Exception
	{
		// the host's part: the shadow retriever knows the asset (by its place in the package) and its tags
		DataSource source = Host.assetSource(screen, "Audio131008/playlist_590642_605300_131008/track2.wav");
		// Only artist and year are registered, so the album view is expected to be GONE below, and
		// the title shown is the row's own.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");
		// Picks Track info for row 1, Middle Tone.
		host.choose(screen, 1, "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		View shown = info.getWindow().getDecorView();
		assertTrue(info.isShowing());
		assertEquals("Middle Tone|Tone Maker|2013|440 Hz, 1 s", Host.text(info, R.id.title_text) + "|" + Host.text(info, R.id.artist_text) + "|"
			+ Host.text(info, R.id.year_text) + "|" + Host.text(info, R.id.description_text));
		assertEquals(View.GONE, shown.findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void alarmSoundWithThePermissionsReachesSetRingtoneService() throws Exception
	{
		// Both permissions and mounted external storage are in place, so the pick can reach
		// SetRingtoneService.
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.choose(screen, 2, "Set as alarm sound");
		List<Intent> sent = shadowOf(screen.getApplication()).getBroadcastIntents();
		// The service's reply is the last broadcast sent.
		Intent reply = sent.get(sent.size() - 1);
		// RINGTONE_SET rather than ERROR shows that the copy and the default update ran without an
		// exception.
		assertEquals("com.mitato.Gorgwasof.SetRingtoneService.RINGTONE_SET", reply.getAction());
		assertEquals(RingtoneManager.TYPE_ALARM, reply.getIntExtra("com.mitato.Gorgwasof.SetRingtoneService.RINGTONE_TYPE", 0));
		// The alarm default now points at the inserted row.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void shareSendsTheListeningText() throws Exception
	{
		host.choose(screen, 2, "Share");
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the row's title after "Listening to ".
		assertEquals("Listening to High Tone", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
