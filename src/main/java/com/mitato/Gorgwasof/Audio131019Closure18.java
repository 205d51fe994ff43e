package com.mitato.Gorgwasof;

final class Audio131019Closure18 implements Runnable
{
	final /* synthetic */ Audio131019 audio;
	
	final /* synthetic */ AudioItem item;
	
	Audio131019Closure18(final Audio131019 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio131019.access$5000(audio);
		Audio131019.access$5200(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio131019.access$4800(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
