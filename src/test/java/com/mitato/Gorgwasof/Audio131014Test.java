/*
 * Robolectric tests for the Audio131014 screen and its three-track bundled playlist. They cover
 * tapping a row, launching again while a track plays, the stored repeat mode and the track info
 * dialog, and each test uses a new Host.
 */
package com.mitato.Gorgwasof;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Audio131014Test
{
	private final Host host = new Host();

	@Test
	public void listsItsTracksAndPlaysATappedOne() throws Exception
	{
		Audio131014 screen = host.launch("Audio131014");
		assertEquals(asList("Soft Tone", "Clear Tone", "Bright Tone"), Host.titles(screen));
		Host.row(screen, 2).performClick();
		host.runServices();
		AudioService service = host.service(AudioService.class);
		// The service's own current item is checked, as well as the title on the screen.
		assertEquals("Bright Tone", service.getCurrentItem().title);
		assertSame(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Bright Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// The adapter bolds the current row's title, so the tapped row turns bold.
		assertEquals(Typeface.BOLD, ((TextView) Host.row(screen, 2).findViewById(R.id.row_title)).getTypeface().getStyle());
	}

	@Test
	public void openingTheScreenAgainKeepsTheTrackPlaying() throws Exception
	{
		Host.row(host.launch("Audio131014"), 2).performClick();
		host.runServices();
		// Launching a second time must neither restart the track nor switch it.
		host.launch("Audio131014");
		AudioService service = host.service(AudioService.class);
		assertEquals("Bright Tone", service.getCurrentItem().title);
		// assertSame works here because PlaybackState values are enum constants.
		assertSame(AudioService.PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void theServiceReportsTheRepeatModeKeptInThePreferences() throws Exception
	{
		// commit writes synchronously, so the value is stored before the screen and its service
		// start.
		host.app.getSharedPreferences("com.mitato.Gorgwasof.AudioActivity", Context.MODE_PRIVATE).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
		host.launch("Audio131014");
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
	}

	@Test
	public void theTrackInfoItemOfARowOpensTheDialogThroughItsCallbacks() throws Exception
	{
		// the host's part: the shadow retriever knows the asset (by its place in the package) and its tags
		ShadowMediaMetadataRetriever.addMetadata(Host.assetSource(host.app, "Audio131014/playlist_590642_605300_131014/track2.wav"),
			MediaMetadataRetriever.METADATA_KEY_ARTIST, "Gorgwasof");
		// Row 1 is Clear Tone, the asset whose artist tag was just registered.
		Audio131014 screen = host.launch("Audio131014");
		host.choose(screen, 1, "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Clear Tone", Host.text(info, R.id.title_text));
		assertEquals("Gorgwasof", Host.text(info, R.id.artist_text));
		// The description is not among the registered tags.
		assertEquals("392 Hz, 1 s", Host.text(info, R.id.description_text));
	}
}
