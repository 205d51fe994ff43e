/*
 * Downloads URLs to local files one intent at a time on the IntentService worker thread, reporting
 * DOWNLOADING, DOWNLOADED, ERROR and CANCELLED through package-local broadcasts. Cancellation
 * spans threads through the synchronized cancelledUrls set. onStartCommand runs on the main thread
 * as each intent arrives and marks the URL at once, so an active copy loop stops and queued starts
 * are skipped. The cancel intent itself passes through the queue and unmarks the URL when handled.
 */
package com.mitato.Gorgwasof;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService
{
	private static final String CANCEL = "com.mitato.Gorgwasof.FileDownloader.action.CANCEL";

	// cancelled URLs, downloading or still queued; each is dropped when its cancel comes up in the queue
	private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// For example, with start A, start A and cancel A: the first copy stops, the second start
		// is skipped, and then the cancel unmarks A so a later start downloads again.
		if (CANCEL.equals(intent.getAction())) {
			String url = intent.getStringExtra("com.mitato.Gorgwasof.extra.FROM_URI");
			cancelledUrls.add(url);
			sendBroadcast(broadcast("CANCELLED", url));
		}
		// a cancel is queued too (there it ends the skipping of its URL) so that the service stops after its last start
		return super.onStartCommand(intent, flags, startId);
	}

	private Intent broadcast(final String name, final String url)
	{
		Intent i = new Intent("com.mitato.Gorgwasof.FileDownloader.broadcast." + name);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setPackage(getPackageName());
		i.putExtra("com.mitato.Gorgwasof.extra.FROM_URI", url);
		return i;
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String url = intent.getStringExtra("com.mitato.Gorgwasof.extra.FROM_URI");
		// A cancel that reaches the worker comes after every start queued before it, so the URL is
		// unmarked for later starts.
		if (CANCEL.equals(intent.getAction())) {
			cancelledUrls.remove(url);
			return;
		}
		if (cancelledUrls.contains(url))
			return;
		String path = intent.getStringExtra("com.mitato.Gorgwasof.extra.TO_PATH");
		File file = new File(path);
		Intent done = broadcast("DOWNLOADED", url);
		done.putExtra("com.mitato.Gorgwasof.extra.TO_PATH", path);
		done.putExtra("com.mitato.Gorgwasof.extra.AUTOPLAY", intent.getBooleanExtra("com.mitato.Gorgwasof.extra.AUTOPLAY", false));
		// Without OVERWRITE an existing file counts as downloaded and no request is made; the
		// AUTOPLAY extra is passed on with the DOWNLOADED broadcast.
		if (!intent.getBooleanExtra("com.mitato.Gorgwasof.extra.OVERWRITE", false) && file.exists()) {
			sendBroadcast(done);
			return;
		}

		Intent downloading = broadcast("DOWNLOADING", url);
		downloading.putExtra("com.mitato.Gorgwasof.extra.TO_PATH", path);
		sendBroadcast(downloading);
		HttpURLConnection connection = null;
		boolean written = false;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			String accept = intent.getStringExtra("com.mitato.Gorgwasof.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// Any status other than 200 becomes an IOException and so an ERROR broadcast.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.mitato.Gorgwasof.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the lowercased media type before any parameters is compared, so Audio/MPEG;
			// charset=x becomes audio/mpeg, and the refused list needs lowercase entries to match.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException("Unacceptable content type " + type + " for " + url);
			InputStream in = connection.getInputStream();
			try {
				// Set before the file is opened, so an IOException while creating or writing it
				// deletes the partial file.
				written = true;
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					// The cancel mark is checked before each 8 KB read, so a cancel stops the copy
					// within one chunk; the loop also ends when read returns 0 or -1.
					for (int n; !cancelledUrls.contains(url) && (n = in.read(buffer)) > 0; )
						out.write(buffer, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			// A cancelled download leaves no file and no DOWNLOADED broadcast; onStartCommand has
			// already sent CANCELLED.
			if (cancelledUrls.contains(url))
				file.delete();
			else
				sendBroadcast(done);
		} catch (IOException e) {
			if (written)
				file.delete();
			// Errors after a cancel stay silent because the cancel was already reported.
			if (!cancelledUrls.contains(url)) {
				Intent error = broadcast("ERROR", url);
				error.putExtra("com.mitato.Gorgwasof.extra.ERROR_MESSAGE", e.getMessage());
				sendBroadcast(error);
			}
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
