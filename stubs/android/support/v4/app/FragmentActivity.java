// Stand-in for the Android support library (android.support.v4), which no registry here serves: only the members the app calls.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}
}
