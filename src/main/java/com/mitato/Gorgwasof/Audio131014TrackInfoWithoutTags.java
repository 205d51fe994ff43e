/*
 * Shows track info taken from the item alone: dialog 3 is removed, the pending task and item
 * cleared, artist, album, year and stream fields blanked, title and description copied from the
 * item, then dialog 2 shown.
 */
package com.mitato.Gorgwasof;

final class Audio131014TrackInfoWithoutTags implements Runnable {
	Audio131014TrackInfoWithoutTags(Audio131014 owner, AudioItem item) {this.owner = owner;this.item = item;}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Audio131014.clearTrackInfoTask(owner);
		Audio131014.clearTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio131014.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	final Audio131014 owner;
	final AudioItem item;
}
