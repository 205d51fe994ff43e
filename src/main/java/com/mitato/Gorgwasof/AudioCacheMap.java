/*
 * Holds per-URL audio cache records in insertion order and moves them between three forms: JSON in
 * a private app file via load and save, a Parcel for passing between components, and the live map
 * behind the AudioCacheStore methods. Setters create a record on first use through item, while
 * getters fall back to a blank record without adding one. Only setStatus notifies the listener, so
 * progress, path and flag updates go unreported.
 */
package com.mitato.Gorgwasof;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps insertion order, so save, writeToParcel and getUrl walk records in the
	 * order their URLs were first set.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	private CacheStatusListener listener;

	/**
	 * Get-or-create: a URL seen for the first time gets a fresh CacheItem stored under it; every
	 * setter, load and createFromParcel build records this way.
	 */
	private CacheItem item(final String url)
	{
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem(url);
			items.put(url, item);
		}
		return item;
	}

	/**
	 * Read-only lookup: an unknown URL gets CacheItem.empty() and the map is left unchanged, so
	 * hasItem stays false for it.
	 */
	@Override
	public CacheItem getItem(final String url)
	{
		CacheItem item = items.get(url);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.mitato.Gorgwasof/cache/audio";
	}

	@Override
	public void setStatusListener(final CacheStatusListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setProgress(final String url, final int progress)
	{
		item(url).progress = progress;
	}

	@Override
	public void setProgressWithStatus(final String url, final int progress, final CacheItem.CacheState status)
	{
		setProgress(url, progress);
		setStatus(url, status);
	}

	@Override
	public void setStatus(final String url, final CacheItem.CacheState status)
	{
		item(url).state = status;
		if (listener != null)
			listener.onStatusChanged(url, status);
	}

	@Override
	public void setFilePath(final String url, final String filePath)
	{
		item(url).filePath = filePath;
	}

	@Override
	public void setFlag(final String url, final boolean cached)
	{
		item(url).cached = cached;
	}

	@Override
	public boolean hasItem(final String url)
	{
		return items.containsKey(url);
	}

	@Override
	public boolean isCached(final String url)
	{
		return getItem(url).cached;
	}

	@Override
	public CacheItem.CacheState getStatus(final String url)
	{
		return getItem(url).state;
	}

	@Override
	public String getFilePath(final String url)
	{
		return getItem(url).filePath;
	}

	/**
	 * Linear scan over all records; returns the URL of the first record with that path, or an
	 * empty string when none has it.
	 */
	@Override
	public String getUrl(final String filePath)
	{
		for (CacheItem item : items.values())
			if (item.filePath.equals(filePath))
				return item.url;
		return "";
	}

	/**
	 * Names the file with a name-based UUID of the URL's UTF-8 bytes, so the same URL gives the
	 * same name, and keeps the MimeTypeMap extension when there is one: a URL ending in song.mp3
	 * gives a uuid.mp3 name, one with no extension gives just the uuid.
	 */
	@Override
	public String createFilePath(final String url)
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		return getCacheDirectory() + "/" + UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8))
				+ (extension.length() > 0 ? "." + extension : "");
	}

	public static AudioCacheMap load(final Context c, final String fileName) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = c.openFileInput(fileName);
		try {
			byte[] buffer = new byte[8192];
			// Reads the whole file into memory until read signals the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, n);
		} finally {
			in.close();
		}
		AudioCacheMap map = new AudioCacheMap();
		try {
			// Expects an object whose items array holds url, filePath, state, cached and progress
			// for each record, the shape save writes.
			JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				// A repeated URL reuses the earlier record, so the last entry for it wins.
				CacheItem item = map.item(o.getString("url"));
				item.filePath = o.getString("filePath");
				item.state = CacheItem.CacheState.valueOf(o.getString("state"));
				item.cached = o.getBoolean("cached");
				item.progress = o.getInt("progress");
			}
		} catch (JSONException e) {
			throw new IOException("Bad cache file " + fileName, e);
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad cache file " + fileName, e);
		}
		return map;
	}

	public void save(final Context c, final String fileName) throws IOException
	{
		try {
			JSONArray array = new JSONArray();
			for (CacheItem item : items.values())
				array.put(new JSONObject().put("url", item.url).put("filePath", item.filePath)
						.put("state", item.state.name()).put("cached", item.cached).put("progress", item.progress));
			// MODE_PRIVATE replaces any existing file with this content.
			OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Field order must match createFromParcel exactly: the count, then for each record url,
	 * filePath, state name, cached as 1 or 0, and progress.
	 */
	@Override
	public void writeToParcel(final Parcel p, final int flags)
	{
		p.writeInt(items.size());
		for (CacheItem item : items.values()) {
			p.writeString(item.url);
			p.writeString(item.filePath);
			p.writeString(item.state.name());
			p.writeInt(item.cached ? 1 : 0);
			p.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel p)
		{
			AudioCacheMap map = new AudioCacheMap();
			for (int n = p.readInt(); n > 0; n--) {
				CacheItem item = map.item(p.readString());
				item.filePath = p.readString();
				item.state = CacheItem.CacheState.valueOf(p.readString());
				item.cached = p.readInt() != 0;
				item.progress = p.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
