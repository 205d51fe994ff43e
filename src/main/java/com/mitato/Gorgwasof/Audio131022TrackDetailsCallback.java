/*
 * Handles track details for one AudioItem: it closes dialog 3, clears the pending track-info task,
 * fills the activity's trackInfo fields and opens dialog 2.
 */
package com.mitato.Gorgwasof;

final class Audio131022TrackDetailsCallback
implements DetailsCallback
{
    final Audio131022 audio;
    final AudioItem item;

    Audio131022TrackDetailsCallback(Audio131022 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDetails(TrackDetails trackDetails) {
        this.audio.removeDialog(3);
        Audio131022.clearTrackInfoTask(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackDetails != null) {
            this.audio.trackInfoArtist = trackDetails.artist;
            this.audio.trackInfoAlbum = trackDetails.album;
            this.audio.trackInfoYear = trackDetails.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio131022.resetTrackInfoScroll(this.audio);
        // All fields are filled before showDialog(2) is called.
        this.audio.showingTrackInfo = true;
        Audio131022.clearTrackInfoItem(this.audio);
        this.audio.showDialog(2);
    }

}
