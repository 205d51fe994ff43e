/*
 * Handles metadata results for one item: a loaded result is passed to Audio131019.showTrackInfo,
 * and error codes -3 and -1 store the stream URL in audio.lastBadHtml, while other codes are
 * ignored.
 */
package com.mitato.Gorgwasof;

final class Audio131019ShoutcastListener implements MetadataTask.TrackListener
{
	final Audio131019 audio;
	
	final AudioItem item;
	
	Audio131019ShoutcastListener(final Audio131019 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final ShoutcastInfo result)
	{
		Audio131019.showTrackInfo(audio, item, result);
	}
	
	@Override
	public final void onError(final String streamUrl, final int code)
	{
		switch (code)
		{
			case -3:
			case -1:
			{
				audio.lastBadHtml = streamUrl;
				break;
			}
			default:
			{
				break;
			}
		}
	}
}
