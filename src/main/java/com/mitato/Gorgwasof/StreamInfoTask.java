/*
 * Reads the tags of the first URL off the main thread and hands the details, or null when reading
 * fails, to the callback on the main thread.
 */
package com.mitato.Gorgwasof;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file. */
public class StreamInfoTask extends TrackInfoTask<String, TrackDetails>
{
	private final DetailsCallback callback;

	public StreamInfoTask(final DetailsCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(final String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			try {
				retriever.setDataSource(urls[0], new HashMap<String, String>());
				return new TrackDetails(retriever);
			} finally {
				// Runs after the constructor has copied every tag, so releasing the retriever
				// cannot empty the returned details.
				retriever.release();
			}
		} catch (RuntimeException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(final TrackDetails details)
	{
		callback.onDetails(details);
	}
}
