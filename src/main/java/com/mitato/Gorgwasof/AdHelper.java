package com.mitato.Gorgwasof;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's helper: there is no ad network here, so no ad is loaded and the ad container is hidden.
 */
public final class AdHelper {
	public static void loadAd(Activity activity, LinearLayout container) {
		if (container != null)
			container.setVisibility(View.GONE);
	}

	public static void refresh() {
	}

	public static void onInterstitialHandled() {
	}
}
