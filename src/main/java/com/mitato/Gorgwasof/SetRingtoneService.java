/*
 * On its worker thread, takes an AudioItem and a sound type from the intent extras and inserts a
 * media store row flagged for that type. It streams the track's bytes into that row, makes the row
 * the default for the type and broadcasts the outcome back to this app.
 */
package com.mitato.Gorgwasof;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the media store and makes it the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra and reply action is this prefix plus a name, such as PREFIX + "AUDIO_ITEM";
	 * senders and receivers must use the same strings.
	 */
	private static final String PREFIX = "com.mitato.Gorgwasof.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String reply = "RINGTONE_SET";
		try {
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			// A uri ending in /track2.wav gives the name track2.wav, and the MIME type is guessed
			// from its extension.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// Asset items are read from AUDIO_FOLDER/uri inside the app's assets; the uri of any
			// other item is opened as a URL.
			InputStream in = item.isAsset() ? getAssets().open(intent.getStringExtra(PREFIX + "AUDIO_FOLDER") + "/" + item.uri) : new URL(item.uri).openStream();
			try {
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				OutputStream out = getContentResolver().openOutputStream(uri);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; )
						out.write(buffer, 0, n);
				} finally {
					out.close();
				}
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			reply = "ERROR";
		}
		// setPackage keeps the reply inside this app, and a receiver's filter must list the
		// default category to match; the sound type is echoed back.
		sendBroadcast(new Intent(PREFIX + reply).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()).putExtra(PREFIX + "RINGTONE_TYPE", type));
	}
}
