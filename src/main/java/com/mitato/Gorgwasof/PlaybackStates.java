package com.mitato.Gorgwasof;

/**
 * Playback states reported to the interstitial helpers.
 */
public final class PlaybackStates {
	/**
	 * Plain int codes 0 to 3; compare against these constants.
	 */
	public static final int PLAYBACK_STATE_IDLE = 0;
	public static final int PLAYBACK_STATE_PLAYING = 1;
	public static final int PLAYBACK_STATE_STOPPED = 2;
	public static final int PLAYBACK_STATE_COMPLETED = 3;
}
