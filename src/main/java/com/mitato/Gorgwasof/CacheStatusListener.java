/*
 * Callback that receives a URL and the cache state it moved to.
 */
package com.mitato.Gorgwasof;

public interface CacheStatusListener
{
	void onStatusChanged(String url, CacheItem.CacheState status);
}
