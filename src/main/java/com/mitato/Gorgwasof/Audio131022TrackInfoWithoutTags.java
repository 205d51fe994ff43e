/*
 * Runnable that opens dialog 2 without tag data. It closes dialog 3, clears the pending task and
 * item, and fills title and description from the item, leaving artist, album, year and Shoutcast
 * text empty.
 */
package com.mitato.Gorgwasof;

final class Audio131022TrackInfoWithoutTags
implements Runnable {
    final Audio131022 audio;
    final AudioItem item;

    Audio131022TrackInfoWithoutTags(Audio131022 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio131022.clearTrackInfoTask(this.audio);
        Audio131022.clearTrackInfoItem(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio131022.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

}
