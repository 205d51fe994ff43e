/*
 * Store link helpers with fixed answers for the build checks, plus an opener that tries an app
 * intent before a web link.
 */
package com.mitato.Gorgwasof;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links of the Google Play build.
 */
public final class MarketUtils {
	private MarketUtils() {
	}

	public static boolean isAmazonBuild() {
		return false;
	}

	public static String getAmazonPackageName(String link) {
		// Rewrites a details?id= link to the android?p= form with the same package, so
		// details?id=com.example.app becomes android?p=com.example.app; null or any other link
		// gives an empty string.
		return (link != null && link.startsWith("details?id=")) ? "android?p=" + link.substring("details?id=".length()) : "";
	}

	public static boolean usesCustomMarketLink() {
		return false;
	}

	public static String getCustomMarketLink(Context context, String link) {
		return null;
	}

	public static void openLink(Context context, String appUri, String webUrl) {
		// If no installed activity handles the app URI, the web URL is opened instead.
		try {
			context.startActivity(viewIntent(context, appUri));
		} catch (ActivityNotFoundException e) {
			context.startActivity(viewIntent(context, webUrl));
		}
	}

	private static Intent viewIntent(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Starting an activity from a context that is not an activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
