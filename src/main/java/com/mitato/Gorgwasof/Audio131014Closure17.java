package com.mitato.Gorgwasof;

final class Audio131014Closure17 implements DetailsCallback {

	Audio131014Closure17(Audio131014 outer, AudioItem item) {owner = outer; this.item = item;}
	
	@Override
	public void onDetails(TrackDetails details) {
		owner.removeDialog(3);
		Audio131014.access$5000(owner);
		owner.trackInfoTitle = item.title;
		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast     = "";
		owner.trackInfoDescription = item.description;
		Audio131014.access$4800(owner);
		owner.showingTrackInfo = true;
		Audio131014.access$5200(owner);
		owner.showDialog(2);		
	}

	final Audio131014 owner;
	final AudioItem item;	
}
