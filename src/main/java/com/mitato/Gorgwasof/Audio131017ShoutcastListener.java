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
      // Rendering is delegated to Audio131017.showTrackInfo with the item bound at construction.
      Audio131017.showTrackInfo(audio, item, info);
   }

   /**
    * Method invoked if the metadata task was unable to complete successfully.
    * 
    * @param streamUrl
    * Stream whose status page could not be read.
    * @param code
    * Error status code.
    */
   @Override
   public final void onError(String streamUrl, int code) {
      // Codes -3 and -1 store the URL in lastHtml; every other code falls to default and changes
      // nothing.
      switch (code) {
      case -3:
      case -1:
         // Remember the stream URL.
         audio.lastHtml = streamUrl;
         break;
      default:
         break;
      }
   }
}
