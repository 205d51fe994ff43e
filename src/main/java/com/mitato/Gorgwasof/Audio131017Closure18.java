package com.mitato.Gorgwasof;

final class Audio131017Closure18 implements Runnable {
   final Audio131017 audio;
   final AudioItem item;

   Audio131017Closure18(Audio131017 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final void run() {
      audio.removeDialog(3);
      Audio131017.access$5000(audio);
      Audio131017.access$5200(audio);
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";

      audio.trackInfoDescription = item.description;

      Audio131017.access$4800(audio);
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
