/*
 * Shows the track-info dialog for an item using only its title and description, after the progress
 * dialog is removed and the pending task and item are cleared.
 */
package com.mitato.Gorgwasof;

final class Audio131017TrackInfoWithoutTags implements Runnable {
   final Audio131017 audio;
   final AudioItem item;

   Audio131017TrackInfoWithoutTags(Audio131017 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final void run() {
      audio.removeDialog(Audio131017.DIALOG_GETTING_TRACK_INFO);
      Audio131017.clearTrackInfoTask(audio);
      Audio131017.clearTrackInfoItem(audio);
      audio.trackInfoTitle = item.title;
      // Artist, album, year and Shoutcast text are set to empty strings so no values from an
      // earlier track remain.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";

      audio.trackInfoDescription = item.description;

      Audio131017.resetTrackInfoScroll(audio);
      audio.showingTrackInfo = true;
      audio.showDialog(Audio131017.DIALOG_TRACK_INFO);
   }
}
