/*
 * Fills the owner's track-info fields once the track details arrive, then removes dialog 3 and
 * shows dialog 2. Title and description always come from the item and the Shoutcast field is
 * cleared; with null details, artist, album and year become empty strings.
 */
package com.mitato.Gorgwasof;

final class Audio131013TrackDetailsCallback implements DetailsCallback {

	final Audio131013 owner;
	final AudioItem item;

    Audio131013TrackDetailsCallback(final Audio131013 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void onDetails(final TrackDetails trackDetails) {
		owner.removeDialog(3);
		Audio131013.clearTrackInfoTask(owner);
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
		Audio131013.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio131013.clearTrackInfoItem(owner);
		owner.showDialog(2);
	}
}
