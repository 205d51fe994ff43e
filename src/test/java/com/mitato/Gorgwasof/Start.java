package com.mitato.Gorgwasof;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.Station;

/**
 * The start command (not a test): opens the screen named by -Dscreen (default: the first launcher activity) in its
 * host as a user does, lets its services run, and prints what it shows. README has the command line.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void open() throws Exception
	{
		// Stopped in finally, so port 8000 is freed even when the screen fails to open.
		Station station = Station.start(8000);
		try {
			Host host = new Host();
			Activity a = host.launch(System.getProperty("screen"));
			System.out.println("Screen: " + a.getTitle());
			// Host.row gives null past the last row, which ends the loop.
			for (int i = 0; Host.row(a, i) != null; i++) {
				TextView row = (TextView) Host.row(a, i).findViewById(R.id.row_title);
				Typeface face = row.getTypeface();
				// A bold title marks the current track, which is printed with "> ".
				System.out.println((face != null && face.getStyle() == Typeface.BOLD ? "  > " : "    ") + row.getText());
			}
			// Each shown name ends with a space; trim drops the last one.
			System.out.println("Controls: " + (shown(a, R.id.play, "play") + shown(a, R.id.pause, "pause") + shown(a, R.id.prev, "prev")
				+ shown(a, R.id.next, "next")).trim() + ", "
				+ text(a, R.id.time_current) + " / " + text(a, R.id.time_total));
			AudioService service = host.service(AudioService.class);
			System.out.println("Shuffle: " + service.getShuffleMode() + ", repeat: " + service.getRepeatMode());
			System.out.println("Now playing: " + text(a, R.id.track_title) + " (" + service.getPlaybackState() + ")");
		} finally {
			station.stop();
		}
	}

	private static String shown(Activity a, int id, String name)
	{
		return a.findViewById(id).getVisibility() == View.VISIBLE ? name + " " : "";
	}

	private static CharSequence text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText();
	}
}
