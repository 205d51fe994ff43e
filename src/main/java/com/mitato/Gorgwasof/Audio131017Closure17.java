package com.mitato.Gorgwasof;

final class Audio131017Closure17 implements DetailsCallback {
   final Audio131017 audio;
   final AudioItem item;

   Audio131017Closure17(Audio131017 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onDetails(TrackDetails trackDetails) {
      audio.removeDialog(3);
      Audio131017.access$5000(audio);
      audio.detailTitle = item.title;
      // Might be null.
      if (trackDetails != null) {
         audio.detailArtist = trackDetails.artist;
         audio.detailAlbum = trackDetails.album;
         audio.detailGenre = trackDetails.genre;
      } else {
         audio.detailArtist = "";
         audio.detailAlbum = "";
         audio.detailGenre = "";
      }
      audio.detailComment = "";
      audio.detailLocation = item.location;
      Audio131017.access$4800(audio);
      audio.showingTrackDetails = true;
      Audio131017.access$5200(audio);
      audio.showDialog(2);
   }
}
