package com.mitato.Gorgwasof;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class AndromoActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar bar = getActionBar();
		if (bar != null && !isToolbarEnabled())
			bar.hide();
		if (bar != null && isParentReachable())
			bar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
	}

	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void onToolbarSwatchReady(int backgroundColor, int controlColor);

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != android.R.id.home)
			return super.onOptionsItemSelected(item);
		Class<?> parent = firstParent(getParentClassNamesArray());
		if (parent != null)
			startActivity(new Intent(this, parent));
		else
			finish();
		return true;
	}

	private static Class<?> firstParent(String[] classNames)
	{
		for (String name : classNames) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
			}
		}
		return null;
	}

	public static class ActivityHelper
	{
		public boolean isReachable(Activity a, String themeName)
		{
			return a instanceof AndromoActivity && firstParent(((AndromoActivity) a).getParentClassNamesArray()) != null;
		}
	}
}
