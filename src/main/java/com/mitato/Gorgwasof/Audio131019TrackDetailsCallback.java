/*
 * Copies fetched track details for one item into the audio object's track-info fields, then
 * removes dialog 3 and shows dialog 2; null details give empty artist, album and year.
 */
package com.mitato.Gorgwasof;

final class Audio131019TrackDetailsCallback implements DetailsCallback
{
	final Audio131019 audio;
	
	final AudioItem item;
	
	Audio131019TrackDetailsCallback(final Audio131019 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDetails(final TrackDetails trackDetails)
	{
		audio.removeDialog(3);
		Audio131019.clearTrackInfoTask(audio);
		// The title and description always come from the item, not from the details.
		audio.trackInfoTitle = item.title;
		
		if (trackDetails != null)
		{
			audio.trackInfoArtist = trackDetails.artist;
			audio.trackInfoAlbum = trackDetails.album;
			audio.trackInfoYear = trackDetails.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio131019.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio131019.clearTrackInfoItem(audio);
		audio.showDialog(2);
	}
}
