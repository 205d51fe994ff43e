/*
 * Runs SetRingtoneService under Robolectric against a fake media store and checks its two outcomes
 * from outside: the last broadcast action, the default notification sound and the stored bytes.
 * MediaProvider is registered under MediaStore.AUTHORITY before each test, so the service's
 * inserts land in it. setAsNotification starts the service with an AudioItem, folder and ringtone
 * type, lets Host run the queued services, then returns the newest broadcast's action.
 */
package com.mitato.Gorgwasof;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.mitato.Gorgwasof.SetRingtoneService.";
	private static final String FOLDER = "Audio131008/playlist_590642_605300_131008";

	/** The host's media store: keeps each inserted sound's MIME type and bytes. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Maps each inserted item's URI path to the MIME type given on insert; its size also
		 * numbers new rows, so the first insert gets id 1.
		 */
		final Map<String, String> types = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			Uri item = ContentUris.withAppendedId(uri, types.size() + 1);
			types.put(item.getPath(), values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
			return item;
		}

		@Override
		public String getType(Uri uri) {
			return types.get(uri.getPath());
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// MODE_CREATE is added so the writer can open an item whose file does not exist yet;
			// for a URI ending in 1 the file is media1 in the cache dir.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
		}

		File file(Uri uri) {
			return new File(getContext().getCacheDir(), "media" + uri.getLastPathSegment());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Queries give no cursor; the tests read the store only through getType and file.
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	private Host host;
	private MediaProvider media;

	@Before
	public void setUp() {
		host = new Host();
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	private String setAsNotification(String file) throws Exception {
		AudioItem item = new AudioItem();
		item.title = "Low Tone";
		item.uri = file;
		host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER).putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
		host.runServices();
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		// Only the last broadcast counts; if the service sent none, get(-1) throws.
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void anAssetTrackBecomesTheDefaultNotificationSound() throws Exception {
		assertEquals(PREFIX + "RINGTONE_SET", setAsNotification("track1.wav"));
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
		// Id 1 means the default sound is the first item inserted into the external audio table.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), sound);
		assertEquals("audio/x-wav", media.getType(sound));
		try (InputStream asset = host.app.getAssets().open(FOLDER + "/track1.wav")) {
			// The bytes written through openFile must equal the asset in the playlist folder.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(media.file(sound).toPath()));
		}
	}

	@Test
	public void aMissingAssetBroadcastsError() throws Exception {
		assertEquals(PREFIX + "ERROR", setAsNotification("missing.wav"));
		// On failure no default notification sound is recorded at all.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
