/*
 * Fetches a live stream's status page in the background and hands the parsed ShoutcastInfo to a
 * listener. doInBackground records the stream URL and an error code in fields, and onPostExecute
 * reads them. On a failure the listener first gets onError with that code and then onLoaded with
 * the empty info, so onLoaded is called once per run.
 */
package com.mitato.Gorgwasof;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's status page, <scheme>://<host>:<port>/7.html of the stream URL. */
public class MetadataTask extends TrackInfoTask<String, ShoutcastInfo>
{
	public interface TrackListener
	{
		/** On the UI thread; ShoutcastInfo.empty() when nothing was read. */
		void onLoaded(ShoutcastInfo info);

		/** Codes: -1 status page unreadable, -2 network error, -3 page is not a status page. */
		default void onError(String streamUrl, int code)
		{
		}
	}

	private final TrackListener listener;
	private String streamUrl;
	private int error;

	public MetadataTask(final TrackListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(final String... urls)
	{
		streamUrl = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = -1;
					return null;
				}
				StringBuilder page = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				for (String line; (line = reader.readLine()) != null; )
					page.append(line).append('\n');
				ShoutcastInfo info = ShoutcastInfo.parse(page.toString());
				// A null result from parse is reported as a page that is not a status page, code
				// -3.
				if (info == null)
					error = -3;
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Malformed URLs and connection failures both end up here as -2.
			error = -2;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		if (info == null) {
			listener.onError(streamUrl, error);
			info = ShoutcastInfo.empty();
		}
		listener.onLoaded(info);
	}
}
