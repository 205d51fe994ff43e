/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mitato.Gorgwasof;

import android.widget.Toast;

final class Audio131022TrackInfoFailed
implements Runnable {
    final Audio131022 audio;

    Audio131022TrackInfoFailed(Audio131022 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
