package com.mitato.Gorgwasof;

/**
 * Listener for track metadata of an audio item.
 */
final class Audio131017ShoutcastListener implements MetadataTask.TrackListener {
   final Audio131017 audio;
   final AudioItem item;

   Audio131017ShoutcastListener(Audio131017 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Method invoked after metadata is received.
    * 
    * @param info
    * Received track information.
    */
   @Override
   public final void onLoaded(ShoutcastInfo info) {
      Audio131017.showTrackInfo(audio, item, info);
   }

   /**
    * Method invoked if the metadata task was unable to complete successfully.
    * 
    * @param station
    * Station whose metadata could not be retrieved.
    * @param statusCode
    * Error status code.
    */
   @Override
   public final void onError(String station, int statusCode) {
      switch (statusCode) {
      case -3:
      case -1:
         // Remember the station.
         audio.lastHtml = station;
         break;
      default:
         break;
      }
   }
}
