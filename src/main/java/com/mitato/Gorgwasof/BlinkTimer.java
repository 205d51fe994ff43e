/*
 * Calls a given Runnable on the main thread every 500 ms between start and stop.
 */
package com.mitato.Gorgwasof;

import android.os.Handler;
import android.os.Looper;

public class BlinkTimer
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed(this, 500);
		}
	};

	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		// Repeated starts do not queue a second loop, and the first tick comes 500 ms after start,
		// not at once.
		if (!running)
			handler.postDelayed(loop, 500);
		running = true;
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(loop);
	}
}
