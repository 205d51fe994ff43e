/*
 * IntentService that loads the audio cache file named in the FILENAME extra into an AudioCacheMap
 * and broadcasts the map to this package only, echoing the file name so replies can be matched.
 */
package com.mitato.Gorgwasof;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String fileName = intent.getStringExtra("com.mitato.Gorgwasof.extra.FILENAME");
		Intent reply = new Intent("com.mitato.Gorgwasof.AudioCacheLoader.broadcast.LOADED");
		try {
			AudioCacheMap map;
			try {
				map = AudioCacheMap.load(this, fileName);
			} catch (FileNotFoundException e) {
				map = new AudioCacheMap();
			}
			reply.putExtra("com.mitato.Gorgwasof.extra.AUDIO_CACHE", map);
		} catch (IOException e) {
			reply.setAction("com.mitato.Gorgwasof.AudioCacheLoader.broadcast.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.setPackage(getPackageName());
		reply.putExtra("com.mitato.Gorgwasof.extra.FILENAME", fileName);
		sendBroadcast(reply);
	}
}
