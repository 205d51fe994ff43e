/*
 * Reports the player type, which is STREAM for every context.
 */
package com.mitato.Gorgwasof;

import android.content.Context;

public final class PodcastPreferences
{
	public static PlayerType getPlayerType(Context c)
	{
		return PlayerType.STREAM;
	}
}
