/*
 * Fills the owner's track-info fields when track details arrive and then shows dialog 2. It
 * removes dialog 3 and clears the pending task first; null details leave artist, album and year
 * blank, while title and description always come from the item.
 */
package com.mitato.Gorgwasof;

final class Audio131014TrackDetailsCallback implements DetailsCallback {

	Audio131014TrackDetailsCallback(Audio131014 owner, AudioItem item) {this.owner = owner; this.item = item;}
	
	@Override
	public void onDetails(TrackDetails details) {
		owner.removeDialog(3);
		Audio131014.clearTrackInfoTask(owner);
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
		// The stream field is always cleared, since this path has no stream metadata.
		owner.trackInfoShoutcast     = "";
		owner.trackInfoDescription = item.description;
		Audio131014.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio131014.clearTrackInfoItem(owner);
		owner.showDialog(2);		
	}

	final Audio131014 owner;
	final AudioItem item;	
}
