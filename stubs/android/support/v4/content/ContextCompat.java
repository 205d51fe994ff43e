// Stand-in for the Android support library (android.support.v4), which no registry here serves: only the members the app calls.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public final class ContextCompat {
	private ContextCompat() {
	}

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
