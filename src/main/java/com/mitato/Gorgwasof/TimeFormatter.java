/*
 * Formats milliseconds as m:ss, or as h:mm:ss from one hour up: 3725000 gives 1:02:05, and
 * negative values give 0:00.
 */
package com.mitato.Gorgwasof;

import java.util.Locale;

public final class TimeFormatter
{
	public static String format(int millis)
	{
		int s = Math.max(millis, 0) / 1000;
		return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
			: String.format(Locale.US, "%d:%02d", s / 60, s % 60);
	}
}
