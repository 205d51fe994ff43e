/*
 * Holds a track's title, artist, album and year as read from a MediaMetadataRetriever.
 */
package com.mitato.Gorgwasof;

import android.media.MediaMetadataRetriever;

import java.util.Objects;

public class TrackDetails
{
	public String title, artist, album, year;

	/** The tags of the retriever's data source, "" when unknown. */
	TrackDetails(final MediaMetadataRetriever retriever)
	{
		// extractMetadata yields null for a missing tag, and Objects.toString turns that into the
		// fallback; the retriever must not have been released yet.
		title = Objects.toString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), "");
		artist = Objects.toString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), "");
		album = Objects.toString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), "");
		year = Objects.toString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR), "");
	}
}
