package com.mitato.Gorgwasof;

final class Audio131013Closure18 implements Runnable {
    final Audio131013 owner;
    final AudioItem item;

    Audio131013Closure18(final Audio131013 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void run() {
		owner.removeDialog(3);
		Audio131013.access$5000(owner);
		Audio131013.access$5200(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio131013.access$4800(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
