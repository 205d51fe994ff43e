/*
 * Shows track info for one item without tag data: the artist, album, year and shoutcast fields are
 * blanked, the title and description are taken from the item, and dialog 3 is then replaced by
 * dialog 2.
 */
package com.mitato.Gorgwasof;

final class Audio131019TrackInfoWithoutTags implements Runnable
{
	final Audio131019 audio;
	
	final AudioItem item;
	
	Audio131019TrackInfoWithoutTags(final Audio131019 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio131019.clearTrackInfoTask(audio);
		Audio131019.clearTrackInfoItem(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio131019.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
