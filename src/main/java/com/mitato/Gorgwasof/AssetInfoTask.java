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
		AssetFileDescriptor fd = fds[0];
		TrackDetails details = null;
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				details = new TrackDetails(retriever);
			} finally {
				retriever.release();
			}
		} catch (RuntimeException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				fd.close();
			} catch (IOException e) {
				details = null;
			}
		}
		return details;
	}

	@Override
	protected void onPostExecute(final TrackDetails details)
	{
		callback.onDetails(details);
	}
}
