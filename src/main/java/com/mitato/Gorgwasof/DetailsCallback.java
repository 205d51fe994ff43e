package com.mitato.Gorgwasof;

/**
 * Receives the tags read for one track.
 */
public interface DetailsCallback
{
	/** On the UI thread; null when the tags could not be read. */
	void onDetails(TrackDetails details);
}
