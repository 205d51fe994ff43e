package com.mitato.Gorgwasof;

final class Audio131013Closure17 implements DetailsCallback {

	final Audio131013 owner;
	final AudioItem item;

    Audio131013Closure17(final Audio131013 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void onDetails(final TrackDetails trackDetails) {
		owner.removeDialog(3);
		Audio131013.access$5000(owner);
		owner.trackInfoTitle = item.title;
		if (trackDetails != null) {
			owner.trackInfoArtist = trackDetails.artist;
			owner.trackInfoAlbum = trackDetails.album;
			owner.trackInfoYear = trackDetails.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio131013.access$4800(owner);
		owner.showingTrackInfo = true;
		Audio131013.access$5200(owner);
		owner.showDialog(2);
	}
}
