package com.mitato.Gorgwasof;

import android.widget.Toast;

final class Audio131013TrackInfoFailed implements Runnable {

	final Audio131013 owner;
	
	Audio131013TrackInfoFailed(final Audio131013 owner) {
        this.owner = owner;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
