/*
 * Runnable that removes dialog 3 from the held Audio131019 and shows a long toast saying track
 * info could not be fetched.
 */
package com.mitato.Gorgwasof;

import android.widget.Toast;

final class Audio131019TrackInfoFailed implements Runnable
{
	final Audio131019 audio;
	
	Audio131019TrackInfoFailed(final Audio131019 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
