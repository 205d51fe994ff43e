/*
 * Fills the owner's track-info fields from the item alone, with title and description taken from
 * it and artist, album, year and Shoutcast left empty. It first removes dialog 3 and clears the
 * task and item, then shows dialog 2.
 */
package com.mitato.Gorgwasof;

final class Audio131013TrackInfoWithoutTags implements Runnable {
    final Audio131013 owner;
    final AudioItem item;

    Audio131013TrackInfoWithoutTags(final Audio131013 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void run() {
		owner.removeDialog(3);
		Audio131013.clearTrackInfoTask(owner);
		Audio131013.clearTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio131013.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
