package com.mitato.Gorgwasof;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Abstract base class for communicating interstitial ad state to the activity.
 */
public abstract class InterstitialHelperBase {
	private static AudioServiceReceiver receiver;
	static boolean pendingReset;
	static AudioItem currentItem;
	static boolean awaitingItem;
	static Context appContext;

	private Runnable pendingAction;
	boolean enabled = true;

	static void registerReceiver(Context context) {
		// Set up the audio state broadcast receiver
		if (receiver == null) {
			IntentFilter filter = new IntentFilter("com.mitato.Gorgwasof.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			context.registerReceiver(receiver, filter);
		}
	}

	static void unregisterReceiver(Context context) {
		// Tear down the audio state broadcast receiver
		if (receiver != null) {
			// Unregistering with a context that never registered it throws; the field is cleared
			// either way so registration can start again.
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			receiver = null;
		}
	}

	/**
	 * @return true if the ad is ready to be shown
	 */
	protected abstract boolean isLoaded();

	/**
	 * @return true if this ad currently meets the criteria for showing
	 */
	protected abstract boolean shouldShow(Activity activity);

	/**
	 * Optional hook for subclasses; does nothing by default.
	 */
	protected void onActivityReady(Activity activity) {
	}

	protected abstract boolean isReady(Activity activity);

	protected abstract int getPlaybackState();

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			// Cleared after running so each action runs at most once.
			pendingAction = null;
		}
	}

	/**
	 * Tell the activity to show an ad if it is ready.
	 *
	 * @return true if the ad was ready and is to be shown (never while playing)
	 */
	public final boolean show(Activity activity, Runnable action) {
		// Replaces any earlier action that has not run yet.
		pendingAction = action;
		// While playing no ad is shown; the action runs at once.
		if (getPlaybackState() == PlaybackStates.PLAYBACK_STATE_PLAYING) {
			runPendingAction();
			AdHelper.onInterstitialHandled();
			return false;
		}
		boolean ready = isReady(activity);
		// When stopped the action runs now, yet the ready value is still returned.
		if (!ready || getPlaybackState() == PlaybackStates.PLAYBACK_STATE_STOPPED) {
			// If the ad won't be shown at all, run the pending
			// action immediately.
			runPendingAction();
			AdHelper.onInterstitialHandled();
		}

		return ready;
	}

	// Run the pending action in the idle or completed state
	protected final void releaseIfIdle() {
		if (getPlaybackState() == PlaybackStates.PLAYBACK_STATE_IDLE || getPlaybackState() == PlaybackStates.PLAYBACK_STATE_COMPLETED) {
			runPendingAction();
		}
		// Reported as handled in every state, even if the action stays pending.
		AdHelper.onInterstitialHandled();
	}

	// Run the pending action in the completed state
	protected final void releaseIfCompleted() {
		if (getPlaybackState() == PlaybackStates.PLAYBACK_STATE_COMPLETED) {
			runPendingAction();
		}
		AdHelper.onInterstitialHandled();
	}

	// Audio service broadcast receiver. Records the current item when playback pauses
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((intent != null) && "com.mitato.Gorgwasof.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String state = intent.getStringExtra("com.mitato.Gorgwasof.extra.STATE");
				// valueOf throws if the state extra is missing or not a known name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Paused:
						if (awaitingItem) {
							currentItem = intent.getParcelableExtra("com.mitato.Gorgwasof.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
						break;
				}
			}
		}
	}
}
