/*
 * Fills the Audio131017 track-info fields from the fetched track details and the captured audio
 * item, then swaps the progress dialog for the track-info dialog.
 */
package com.mitato.Gorgwasof;

final class Audio131017TrackDetailsCallback implements DetailsCallback {
   final Audio131017 audio;
   final AudioItem item;

   Audio131017TrackDetailsCallback(Audio131017 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onDetails(TrackDetails trackDetails) {
      audio.removeDialog(Audio131017.DIALOG_GETTING_TRACK_INFO);
      Audio131017.clearTrackInfoTask(audio);
      audio.trackInfoTitle = item.title;
      // Might be null.
      if (trackDetails != null) {
         audio.trackInfoArtist = trackDetails.artist;
         audio.trackInfoAlbum = trackDetails.album;
         audio.trackInfoYear = trackDetails.year;
      } else {
         // With no details, artist, album and year are set to empty strings rather than left at
         // the previous track's values.
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      // The Shoutcast text is cleared whichever branch ran above.
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      Audio131017.resetTrackInfoScroll(audio);
      audio.showingTrackInfo = true;
      Audio131017.clearTrackInfoItem(audio);
      audio.showDialog(Audio131017.DIALOG_TRACK_INFO);
   }
}
