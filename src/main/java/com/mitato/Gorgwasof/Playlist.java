/*
 * Keeps a list of AudioItems, a current index and an order list that navigation follows, so
 * shuffling permutes order and never moves the items. advance and previous step current along
 * order under the repeat and shuffle modes. PlaylistBuilder collects items from parallel string
 * arrays, optionally expanding M3U lists fetched over HTTP, and build turns them into a Playlist
 * with its order ready. PlaylistLoader saves a playlist to a JSON file in the app's private
 * storage and restores it from there.
 */
package com.mitato.Gorgwasof;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

public class Playlist
{
	public String id, title, folder, className;
	public PlaylistSource source;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final ArrayList<AudioItem> items = new ArrayList<>();
	/**
	 * Indexes into items in visiting order; shuffle rebuilds it, and build and load call shuffle,
	 * so it must be rebuilt whenever items change.
	 */
	private final ArrayList<Integer> order = new ArrayList<>();
	/**
	 * -1 means no current item, and getCurrentItem then returns null.
	 */
	private int current = -1;
	private long builtAt;

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum PlaylistSource { AUTOMATIC }

	public static boolean isExpandable(Context c, int typesRes, int filesRes) {
		// True when any entry of the file array is an http or https URL.
		for (String file : c.getResources().getStringArray(filesRes))
			if (URLUtil.isNetworkUrl(file))
				return true;
		return false;
	}

	public static void verifyState() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(current);
	}

	public int getCurrentIndex() {
		return current;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index))
			current = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even when current is -1.
		return index >= 0 && index == current;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).matches(item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/**
	 * In SEQUENTIAL mode order is 0 to size-1. In SHUFFLE mode it is a random permutation with the
	 * current index moved to the front, so advancing visits every other item once before the end:
	 * 4 items, current 2, shuffled [3,0,2,1] becomes [2,3,0,1].
	 */
	public void shuffle() {
		order.clear();
		for (int i = 0; i < items.size(); i++)
			order.add(i);
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			Collections.shuffle(order);
			if (current >= 0) {
				order.remove(Integer.valueOf(current));
				order.add(0, current);
			}
		}
	}

	public void previous() {
		// A sequential order is rebuilt on every step, so it always matches the item count; a
		// shuffled order is kept so the walk stays the same.
		if (shuffleMode != ShuffleMode.SHUFFLE)
			shuffle();
		int position = order.indexOf(current);
		// At the first position it wraps to the last only with ALL_TRACKS; if current is not in
		// order, as with -1, indexOf gives -1 and nothing changes.
		if (position > 0)
			current = order.get(position - 1);
		else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS)
			current = order.get(order.size() - 1);
	}

	public void advance(AdvanceReason reason) {
		if (shuffleMode != ShuffleMode.SHUFFLE)
			shuffle();
		// An empty list, or a finished track under ONE_TRACK, leaves current as it is, so the
		// caller replays that track.
		if (order.isEmpty() || (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK))
			return;
		// With current at -1 the walk starts at order[0]. Past the end a manual skip or ALL_TRACKS
		// wraps to order[0], otherwise current becomes -1: 3 sequential items with current 2 give
		// -1 on completion with repeat OFF, but 0 on a manual skip.
		int position = order.indexOf(current) + 1;
		if (position < order.size())
			current = order.get(position);
		else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS)
			current = order.get(0);
		else
			current = -1;
	}

	public boolean isSameAs(Playlist other) {
		// Identity is the id alone, compared null-safely, so two playlists with null ids match.
		return other != null && TextUtils.equals(id, other.id);
	}

	public boolean isEqualTo(Object other) {
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other))
			return false;
		Playlist p = (Playlist) other;
		// Equality also needs the same current index and the same URIs in the same order; titles,
		// modes and order are not compared.
		if (p.size() != size() || p.current != current)
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).uri.equals(p.items.get(i).uri))
				return false;
		return true;
	}

	public boolean isSameInstance(Playlist other) {
		return other == this;
	}

	/**
	 * Collects items until build creates the Playlist, and the public fields may be set at any
	 * time before build. state and cancelled are volatile so another thread can watch or cancel a
	 * build in progress.
	 */
	public static class PlaylistBuilder
	{
		public String id, className;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final String title;
		private final ArrayList<AudioItem> items = new ArrayList<>();
		private volatile PlaylistLoader.FileState state = PlaylistLoader.FileState.PENDING;
		private volatile boolean cancelled;

		/**
		 * id and title stay null, and className records the context's class.
		 */
		public PlaylistBuilder(Context c) {
			this(null, null);
			className = c.getClass().getName();
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * The four arrays are parallel: entry i of each describes one track, so titles,
		 * descriptions and types must be at least as long as files. PLAYLIST entries stay single
		 * items here, while addTracks expands them.
		 */
		public PlaylistBuilder fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources r = c.getResources();
			return add(r.getStringArray(filesRes), r.getStringArray(titlesRes), r.getStringArray(descriptionsRes), r.getStringArray(typesRes), false);
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			return add(files, titles, descriptions, types, true);
		}

		private PlaylistBuilder add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
			state = PlaylistLoader.FileState.RUNNING;
			// A cancel stops the loop before the next entry, and state still ends as DONE.
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.parse(types[i], files[i]);
				if (expand && type == AudioItem.TrackType.PLAYLIST) {
					// Expansion reads over the network on the calling thread; items read from a
					// list before an error stay in the builder.
					try {
						addM3u(files[i], descriptions[i]);
					} catch (IOException e) {
						// an unreadable list is left out
					}
				} else
					items.add(item(titles[i], descriptions[i], files[i], type));
			}
			state = PlaylistLoader.FileState.DONE;
			return this;
		}

		private void addM3u(String url, String description) throws IOException {
			URL base = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				String title = null;
				// Lines are read until the end or a cancel. An #EXTINF: line names the next entry
				// by the text after its first comma, so #EXTINF:123,Song A gives Song A; other #
				// lines and blank lines are skipped.
				for (String line; !cancelled && (line = in.readLine()) != null; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
						title = line.substring(line.indexOf(',') + 1).trim();
					else if (!line.isEmpty() && !line.startsWith("#")) {
						String uri = new URL(base, line).toString();
						items.add(item(title != null ? title : uri.substring(uri.lastIndexOf('/') + 1), description, uri, AudioItem.TrackType.FILE));
						// A title applies to one entry only.
						title = null;
					}
				}
			} finally {
				if (in != null)
					in.close();
				connection.disconnect();
			}
		}

		private static AudioItem item(String title, String description, String uri, AudioItem.TrackType type) {
			AudioItem item = new AudioItem();
			item.title = title;
			item.description = description;
			item.uri = uri;
			item.type = type;
			return item;
		}

		/**
		 * Returns null once cancelled. Otherwise the folder defaults to the id, the first item
		 * becomes current (-1 when there are none) and shuffle builds the navigation order.
		 */
		public Playlist build() {
			if (cancelled)
				return null;
			Playlist p = new Playlist();
			p.id = id;
			p.title = title;
			p.folder = id;
			p.className = className;
			p.source = source;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.items.addAll(items);
			p.current = items.isEmpty() ? -1 : 0;
			p.builtAt = System.currentTimeMillis();
			p.shuffle();
			return p;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return state == PlaylistLoader.FileState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.FileState.RUNNING;
		}
	}

	/**
	 * Moves a Playlist to and from a JSON file through Context file storage, recording RUNNING,
	 * DONE or FAILED in state unless state is already CANCELLED.
	 */
	public static class PlaylistLoader
	{
		public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile FileState state = FileState.PENDING;
		/**
		 * Holds builtAt of the playlist last loaded or saved.
		 */
		public long lastModified;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist p) {
			playlist = p;
		}

		public void load(Context c, String fileName) throws IOException {
			to(FileState.RUNNING);
			InputStream in = null;
			try {
				in = c.openFileInput(fileName);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				for (int n; (n = in.read(chunk)) > 0; )
					buffer.write(chunk, 0, n);
				// The whole file is buffered and then decoded as UTF-8, which is how save writes
				// it.
				JSONObject o = new JSONObject(buffer.toString("UTF-8"));
				PlaylistBuilder b = new PlaylistBuilder(o.getString("id"), o.optString("title", null));
				b.className = o.optString("className", null);
				// getString, getInt, getLong and valueOf make id, source, both modes, items, each
				// item type, currentIndex and builtAt required. A missing key throws JSONException
				// and an unknown enum name throws IllegalArgumentException, and both are rethrown
				// as IOException after FAILED.
				b.source = PlaylistSource.valueOf(o.getString("source"));
				b.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
				b.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
				JSONArray a = o.getJSONArray("items");
				for (int i = 0; i < a.length(); i++) {
					JSONObject j = a.getJSONObject(i);
					AudioItem item = PlaylistBuilder.item(j.optString("title"), j.optString("description"), j.optString("uri"),
							AudioItem.TrackType.valueOf(j.getString("type")));
					item.artist = j.optString("artist");
					item.album = j.optString("album");
					item.year = j.optString("year");
					b.items.add(item);
				}
				Playlist p = b.build();
				// org.json's put removes the key for a null value, so a null folder is never saved
				// and loading falls back to the id that build set.
				p.folder = o.optString("folder", p.folder);
				// An out-of-range saved index is ignored and the first item stays current; order
				// is then rebuilt so a shuffled playlist starts from the restored item.
				p.setCurrentIndex(o.getInt("currentIndex"));
				p.shuffle();
				// The saved build time replaces the one build set and also becomes lastModified.
				p.builtAt = lastModified = o.getLong("builtAt");
				playlist = p;
				to(FileState.DONE);
			} catch (IOException e) {
				to(FileState.FAILED);
				throw e;
			} catch (JSONException e) {
				to(FileState.FAILED);
				throw new IOException(e);
			} catch (IllegalArgumentException e) {
				to(FileState.FAILED);
				throw new IOException(e);
			} finally {
				if (in != null)
					in.close();
			}
		}

		public Playlist read(Context c) throws IOException {
			// Returns the constructed or last loaded playlist, or null after a cancel or a failed
			// load or save; it does not read the file.
			return isCancelled() || hasFailed() ? null : playlist;
		}

		public void save(Context c, String fileName) throws IOException {
			to(FileState.RUNNING);
			// Writes the playlist given to the constructor or read by the last load.
			Playlist p = playlist;
			OutputStream out = null;
			try {
				out = c.openFileOutput(fileName, Context.MODE_PRIVATE);
				JSONArray a = new JSONArray();
				for (AudioItem i : p.items)
					a.put(new JSONObject().put("title", i.title).put("description", i.description).put("uri", i.uri)
							.put("artist", i.artist).put("album", i.album).put("year", i.year).put("type", i.type.name()));
				JSONObject o = new JSONObject().put("version", 1).put("id", p.id).put("title", p.title).put("folder", p.folder)
						.put("className", p.className).put("source", p.source.name()).put("shuffleMode", p.shuffleMode.name())
						.put("repeatMode", p.repeatMode.name()).put("currentIndex", p.current).put("builtAt", p.builtAt).put("items", a);
				out.write(o.toString().getBytes(StandardCharsets.UTF_8));
				// lastModified equals the builtAt just written, which is what load would read
				// back.
				lastModified = p.builtAt;
				to(FileState.DONE);
			} catch (IOException e) {
				to(FileState.FAILED);
				throw e;
			} catch (JSONException e) {
				to(FileState.FAILED);
				throw new IOException(e);
			} finally {
				if (out != null)
					out.close();
			}
		}

		private void to(FileState s) {
			// CANCELLED is final: a later load or save result does not overwrite it, and read
			// keeps returning null.
			if (state != FileState.CANCELLED)
				state = s;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == FileState.FAILED;
		}

		public boolean isPending() {
			return state == FileState.PENDING;
		}

		public boolean isRunning() {
			return state == FileState.RUNNING;
		}
	}
}
