/*
 * Checks that the Market classes start a viewer activity for their link and that TintableImageView
 * turns its tint attribute into a colour filter. setUp builds a plain Activity and has the
 * application check activities, so a start succeeds only when a registered activity resolves the
 * intent; installViewer registers one that views a given URI scheme.
 */
package com.mitato.Gorgwasof;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With activity checking on, startActivity fails unless some registered activity resolves
		// the intent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	private void installViewer(String pkg, String scheme) {
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	@Test
	public void marketLinkOpensTheStoreAppAndFallsBackToTheWeb() {
		// Only an http viewer is installed here, so the web link is what starts; the market-scheme
		// viewer is added only before the second case.
		installViewer("com.browser", "http");
		new Market96834().runIntent(activity);
		assertEquals("http://play.google.com/store/apps/developer?id=Mitato", shadowOf(activity).getNextStartedActivity().getDataString());

		installViewer("com.store", "market");
		new Market96833().runIntent(activity);
		assertEquals("market://details?id=com.mitato.Gorgwasof", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void tintableImageViewAppliesItsTintAttribute() {
		TintableImageView view = new TintableImageView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "@color/accent").build());
		// The @color/accent reference resolves to 0xFFFF4081, applied in SRC_IN mode.
		assertEquals(new PorterDuffColorFilter(0xFFFF4081, PorterDuff.Mode.SRC_IN), view.getColorFilter());
	}
}
