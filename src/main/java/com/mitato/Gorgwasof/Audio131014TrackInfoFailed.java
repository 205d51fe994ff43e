/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast with the
 * failure message.
 */
package com.mitato.Gorgwasof;

import android.widget.Toast;

final class Audio131014TrackInfoFailed implements Runnable {
	Audio131014TrackInfoFailed(Audio131014 owner) {this.owner = owner;}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio131014 owner;
}
