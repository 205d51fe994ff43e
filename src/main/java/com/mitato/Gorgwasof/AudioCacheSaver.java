/*
 * IntentService that writes the AudioCacheMap from the AUDIO_CACHE extra to the file named in
 * FILENAME, then broadcasts SAVED or ERROR to this package with the file name echoed back.
 */
package com.mitato.Gorgwasof;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String fileName = intent.getStringExtra("com.mitato.Gorgwasof.extra.FILENAME");
		String result = "SAVED";
		// Any exception, including an absent map extra, ends in ERROR instead of escaping the
		// service.
		try {
			((AudioCacheMap) intent.getParcelableExtra("com.mitato.Gorgwasof.extra.AUDIO_CACHE")).save(this, fileName);
		} catch (Exception e) {
			result = "ERROR"; // the service waits for exactly one reply
		}
		Intent reply = new Intent("com.mitato.Gorgwasof.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.setPackage(getPackageName());
		reply.putExtra("com.mitato.Gorgwasof.extra.FILENAME", fileName);
		sendBroadcast(reply);
	}
}
