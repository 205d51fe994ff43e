// Stand-in for the Android support library (android.support.v7 appcompat), which no registry here serves: only the members
// the app calls, under the short names its callers use, wrapping the platform AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class AlertDialog {
	private AlertDialog() {
	}

	public static class Builder {
		private final android.app.AlertDialog.Builder builder;

		public Builder(Context context) {
			builder = new android.app.AlertDialog.Builder(context);
		}

		/** A cancelable dialog without a title. */
		public Builder a() {
			builder.setCancelable(true).setTitle(null);
			return this;
		}

		public Builder a(View view) {
			builder.setView(view);
			return this;
		}

		public Builder b(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		public Builder a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		public Builder b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public Builder a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		public android.app.AlertDialog b() {
			return builder.create();
		}
	}
}
