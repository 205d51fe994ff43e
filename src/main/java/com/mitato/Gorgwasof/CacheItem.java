/*
 * Holds the download and cache status of one URL: local file path, state, cached flag and
 * progress.
 */
package com.mitato.Gorgwasof;

public class CacheItem
{
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * empty() returns this single shared instance, with an empty url, on every call.
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	public String url, filePath = "";
	public CacheState state = CacheState.NONE;
	public boolean cached;
	public int progress;

	CacheItem(final String url)
	{
		this.url = url;
	}

	public static CacheItem empty()
	{
		return EMPTY;
	}
}
