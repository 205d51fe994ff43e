package com.mitato.Gorgwasof;

import android.widget.Toast;

final class Audio131013Closure19 implements Runnable {

	final Audio131013 owner;
	
	Audio131013Closure19(final Audio131013 owner) {
        this.owner = owner;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
