/*
 * Runnable that removes the DIALOG_GETTING_TRACK_INFO dialog from the Audio131017 it holds and
 * shows a long toast saying track info could not be fetched; it touches UI, so it must run on the
 * main thread.
 */
package com.mitato.Gorgwasof;

import android.widget.Toast;

final class Audio131017TrackInfoFailed implements Runnable {
   final Audio131017 audio;

   Audio131017TrackInfoFailed(Audio131017 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      audio.removeDialog(Audio131017.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
