/*
 * Unit checks of Playlist navigation, shuffling, AudioItem parcelling and the builder's expansion
 * of remote playlist entries. The playlist helper builds a list of asset tracks named track0.wav,
 * track1.wav and so on, with the chosen shuffle and repeat modes. Navigation cases trace advance
 * and previous across the ends of a three-track list in each repeat mode.
 */
package com.mitato.Gorgwasof;

import static com.mitato.Gorgwasof.Playlist.AdvanceReason.COMPLETED;
import static com.mitato.Gorgwasof.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static Playlist playlist(int size, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat)
	{
		String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "track" + i + ".wav";
			titles[i] = "Track " + i;
			descriptions[i] = "";
			types[i] = "asset";
		}
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "title");
		b.shuffleMode = shuffle;
		b.repeatMode = repeat;
		return b.addTracks(files, titles, descriptions, types).build();
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode()
	{
		// OFF: previous at 0 stays at 0, a manual advance from the last track wraps to 0, and
		// completing the last track ends the list at -1.
		Playlist off = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		off.previous();
		assertEquals(0, off.getCurrentIndex());
		off.setCurrentIndex(2);
		off.advance(MANUAL);
		assertEquals(0, off.getCurrentIndex());
		off.setCurrentIndex(2);
		off.advance(COMPLETED);
		assertEquals(-1, off.getCurrentIndex());

		// ONE_TRACK: completion stays on track 0, a manual advance still moves to 1, and two
		// previous calls from 1 stop at 0.
		Playlist one = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		one.advance(COMPLETED);
		assertEquals(0, one.getCurrentIndex());
		one.advance(MANUAL);
		assertEquals(1, one.getCurrentIndex());
		one.previous();
		one.previous();
		assertEquals(0, one.getCurrentIndex());

		// ALL_TRACKS: previous from 0 wraps to 2, and completing 2 wraps to 0.
		Playlist all = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		all.previous();
		assertEquals(2, all.getCurrentIndex());
		all.advance(COMPLETED);
		assertEquals(0, all.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentItemAndPlaysEachOnce()
	{
		Playlist p = playlist(10, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		p.setCurrentIndex(4);
		// Shuffling keeps index 4 current; ten completed advances then visit ten distinct indices
		// before the list ends at -1.
		p.shuffle();
		assertEquals(4, p.getCurrentIndex());
		Set<Integer> played = new HashSet<>();
		for (int i = 0; i < 10; i++, p.advance(COMPLETED))
			played.add(p.getCurrentIndex());
		assertEquals(10, played.size());
		assertEquals(-1, p.getCurrentIndex());
	}

	@Test
	public void turningShuffleOffWalksTheListOrder()
	{
		Playlist p = playlist(10, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		// Switched to SEQUENTIAL after a shuffled build: advancing from 0 walks 0 to 9, and
		// previous from 9 walks down to 1.
		p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		StringBuilder walk = new StringBuilder();
		for (int i = 0; i < 10; i++, p.advance(COMPLETED))
			walk.append(p.getCurrentIndex());
		p.setCurrentIndex(9);
		for (int i = 0; i < 9; i++, p.previous())
			walk.append(p.getCurrentIndex());
		assertEquals("0123456789987654321", walk.toString());
	}

	@Test
	public void itemSurvivesAParcel()
	{
		AudioItem item = playlist(1, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF).getItem(0);
		item.artist = "Artist";
		item.year = "2024";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		// The two spaces are the unset album, and the type "asset" comes back as ASSET.
		assertEquals("Track 0 track0.wav Artist  2024 ASSET",
			copy.title + " " + copy.uri + " " + copy.artist + " " + copy.album + " " + copy.year + " " + copy.type);
	}

	@Test
	public void expansionLeavesOutUnreadableListsAndStopsWhenCancelled()
	{
		Station station = Station.start(8000);
		try {
			String[] files = { "http://localhost:8000/missing.m3u", "http://localhost:8000/playlist.m3u" };
			String[] titles = { "Gone", "List" }, descriptions = { "", "Two tones" }, types = { "playlist", "playlist" };
			Playlist p = new Playlist.PlaylistBuilder("id", "title").addTracks(files, titles, descriptions, types).build();
			// The first item already comes from playlist.m3u, taking that entry's description, so
			// the missing list adds nothing ahead of it.
			assertEquals(2, p.size());
			assertEquals("M3U Tone 1 Two tones http://localhost:8000/files/m3u1.wav FILE",
				p.getItem(0).title + " " + p.getItem(0).description + " " + p.getItem(0).uri + " " + p.getItem(0).type);

			Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "title");
			// Cancelling before addTracks makes build return null.
			cancelled.cancel();
			assertNull(cancelled.addTracks(files, titles, descriptions, types).build());
		} finally {
			station.stop();
		}
	}
}
