// Stand-in for the Android support library (android.support.v7 appcompat), which no registry here serves: only the members the app calls.
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources {
	private AppCompatResources() {
	}

	public static ColorStateList getColorStateList(Context context, int resId) {
		// Context.getColorStateList needs API 23; the support library also serves older levels.
		return context.getColorStateList(resId);
	}
}
