package com.mitato.Gorgwasof;

import android.os.Environment;

public final class CacheSettings
{
	/**
	 * True only when external storage is mounted read-write.
	 */
	public static boolean isStorageWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// the cached flag is kept while the file exists
	public static boolean isCachingEnabled()
	{
		return true;
	}

	// QUEUED items are not started by the sync tasks
	public static boolean isAutoDownloadEnabled()
	{
		return false;
	}
}
