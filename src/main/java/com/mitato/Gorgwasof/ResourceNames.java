/*
 * Finds the app's label resource and the app's name.
 */
package com.mitato.Gorgwasof;

import android.content.Context;

public final class ResourceNames
{
	public static int getDefaultId(Context c)
	{
		return c.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context c, int id)
	{
		// Id 0, which labelRes holds when the label is not a resource, loads the label through the
		// package manager instead.
		return id != 0 ? c.getString(id) : c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
	}
}
