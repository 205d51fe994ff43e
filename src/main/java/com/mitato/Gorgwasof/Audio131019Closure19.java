package com.mitato.Gorgwasof;

import android.widget.Toast;

final class Audio131019Closure19 implements Runnable
{
	final /* synthetic */ Audio131019 audio;
	
	Audio131019Closure19(final Audio131019 audio)
	{
		super();
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		final Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, 1);
		toast.show();
	}
}
