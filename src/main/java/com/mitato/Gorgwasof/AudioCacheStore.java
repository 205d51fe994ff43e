/*
 * Contract for per-URL audio cache bookkeeping: status, download progress, cached flag and local
 * file path, plus reverse lookup from path to URL and creation of a path; AudioCacheMap implements
 * it.
 */
package com.mitato.Gorgwasof;

public interface AudioCacheStore
{
	CacheItem getItem(String url);
	String getCacheDirectory();
	void setStatusListener(CacheStatusListener listener);
	void setProgress(String url, int progress);
	void setProgressWithStatus(String url, int progress, CacheItem.CacheState status);
	void setStatus(String url, CacheItem.CacheState status);
	void setFilePath(String url, String filePath);
	void setFlag(String url, boolean cached);
	boolean hasItem(String url);
	boolean isCached(String url);
	CacheItem.CacheState getStatus(String url);
	String getFilePath(String url);
	String getUrl(String filePath);
	String createFilePath(String url);
}
