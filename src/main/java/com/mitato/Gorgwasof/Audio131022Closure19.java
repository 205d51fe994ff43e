package com.mitato.Gorgwasof;

import android.widget.Toast;

final class Audio131022Closure19
implements Runnable {
    final Audio131022 audio;

    Audio131022Closure19(Audio131022 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }

}
