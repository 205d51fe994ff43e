/*
 * Resolves theme attributes into resource ids and colors, using a fallback when a theme lacks the
 * attribute.
 */
package com.mitato.Gorgwasof;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils
{
	public static int getAttrResourceId(Context c, int attr)
	{
		TypedValue value = new TypedValue();
		// Returns 0 when the theme does not define the attribute; references are followed through
		// to the final resource.
		return c.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Resources.Theme obtainTheme(Context c, int themeResId)
	{
		Resources.Theme theme = c.getResources().newTheme();
		theme.applyStyle(themeResId, true);
		return theme;
	}

	public static int getTextColor(Resources.Theme t)
	{
		return color(t, android.R.attr.textColorPrimary, Color.WHITE);
	}

	public static int getDimmedColor(Resources.Theme t, int color)
	{
		// The fallback keeps the RGB and sets alpha to 0x80, so 0xFF336699 becomes 0x80336699.
		return color(t, android.R.attr.textColorSecondary, color & 0xffffff | 0x80000000);
	}

	public static int getAttrColor(Context c, int attr)
	{
		return color(c.getTheme(), attr, 0);
	}

	private static int color(Resources.Theme t, int attr, int fallback)
	{
		TypedArray a = t.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, fallback);
		// Recycling hands the array back for reuse, so the color is read out first.
		a.recycle();
		return color;
	}
}
