package com.mitato.Gorgwasof;

final class Audio131014Closure18 implements Runnable {
	Audio131014Closure18(Audio131014 outer, AudioItem audioItem) {owner = outer;this.item = audioItem;}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Audio131014.access$5000(owner);
		Audio131014.access$5200(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio131014.access$4800(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	final Audio131014 owner;
	final AudioItem item;
}
