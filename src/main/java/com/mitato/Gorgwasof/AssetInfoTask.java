package com.mitato.Gorgwasof;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file; closes its descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails>
{
	private final DetailsCallback callback;

	public AssetInfoTask(final DetailsCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(final AssetFileDescriptor... fds)
	{
		try (AssetFileDescriptor fd = fds[0]) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				return new TrackDetails(retriever);
			} finally {
				retriever.release();
			}
		} catch (RuntimeException | IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(final TrackDetails details)
	{
		callback.onDetails(details);
	}
}
