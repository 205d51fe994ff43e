package com.mitato.Gorgwasof;

final class Audio131019Closure17 implements DetailsCallback
{
	final /* synthetic */ Audio131019 audio;
	
	final /* synthetic */ AudioItem item;
	
	Audio131019Closure17(final Audio131019 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDetails(final TrackDetails trackDetails)
	{
		audio.removeDialog(3);
		Audio131019.access$5000(audio);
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
		Audio131019.access$4800(audio);
		audio.showingTrackInfo = true;
		Audio131019.access$5200(audio);
		audio.showDialog(2);
	}
}
