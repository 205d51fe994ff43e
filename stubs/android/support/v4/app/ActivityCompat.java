// Stand-in for the Android support library (android.support.v4), which no registry here serves: only the members the app calls.
package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

public final class ActivityCompat {
	private ActivityCompat() {
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
		if (Build.VERSION.SDK_INT >= 23) {
			activity.requestPermissions(permissions, requestCode);
			return;
		}
		// Below API 23 every permission is reported granted, unlike the support library, which
		// checks each one with the package manager.
		final int[] results = new int[permissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				activity.onRequestPermissionsResult(requestCode, permissions, results);
			}
		});
	}
}
