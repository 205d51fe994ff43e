/*
 * Robolectric checks of three screen helpers: TimeFormatter's text for millisecond durations,
 * ThemeUtils' colour lookups through a themed context, and the rows PlaylistAdapter builds for a
 * two-track playlist. Each test builds its input from the shared application context and compares
 * plain values.
 */
package com.mitato.Gorgwasof;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void timeFormatterWritesMinutesOrHoursAndNoNegativeTime()
	{
		// A negative duration comes out as 0:00, 65999 ms gives 1:05 because partial seconds are
		// dropped rather than rounded, and past an hour an hours field is added.
		assertEquals("0:00", TimeFormatter.format(-1000));
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("1:00:01", TimeFormatter.format(3601000));
	}

	@Test
	public void themeUtilsReadsTheToolbarColoursElseFallsBack()
	{
		ContextThemeWrapper screen = new ContextThemeWrapper(app, R.style.AppTheme);
		Resources.Theme toolbar = ThemeUtils.obtainTheme(screen, ThemeUtils.getAttrResourceId(screen, R.attr.toolbar_theme));
		assertEquals(0xffffffff, ThemeUtils.getTextColor(toolbar));
		// With the toolbar theme the fallback is not used and the result is white at alpha 0xb3
		// (179 of 255); with a fresh theme the fallback's colour comes back at alpha 0x80.
		assertEquals(0xb3ffffff, ThemeUtils.getDimmedColor(toolbar, 0xff123456));
		assertEquals(0x80123456, ThemeUtils.getDimmedColor(app.getResources().newTheme(), 0xff123456));
		assertEquals(0xff3f51b5, ThemeUtils.getAttrColor(screen, R.attr.colorPrimary));
	}

	@Test
	public void playlistRowsBoldenTheCurrentTrackAndFillInMissingText()
	{
		Playlist playlist = new Playlist.PlaylistBuilder("p", "P").addTracks(new String[] { "a.wav", "b.wav" },
			new String[] { "", "B" }, new String[] { "", "About B" }, new String[] { "asset", "asset" }).build();
		RecyclerView list = new RecyclerView(app);
		// The RecyclerView here builds every row as soon as the adapter is set, and its child 0 is
		// the vertical row container, so the rows are read from that.
		list.setAdapter(new PlaylistAdapter(app, null, null, playlist, R.layout.audio_list_row_audio131008));
		ViewGroup rows = (ViewGroup) list.getChildAt(0);
		assertEquals("Untitled track|" + View.GONE + "|true", describe(rows.getChildAt(0)));
		assertEquals("B|" + View.VISIBLE + "|false", describe(rows.getChildAt(1)));
	}

	/**
	 * Joins title text, description visibility and boldness so one assertion checks all three; a
	 * null typeface counts as not bold.
	 */
	private static String describe(View row)
	{
		TextView title = (TextView) row.findViewById(R.id.row_title);
		return title.getText() + "|" + row.findViewById(R.id.row_description).getVisibility() + "|"
			+ (title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD);
	}
}
