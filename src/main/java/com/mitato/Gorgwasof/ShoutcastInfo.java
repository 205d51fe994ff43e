package com.mitato.Gorgwasof;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A live stream's status, as its status page (7.html) gives it. */
public class ShoutcastInfo
{
	/**
	 * Shared: all numbers 0 and songTitle null.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
	// CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE (rest of the line)
	private static final Pattern PAGE = Pattern.compile(
		"<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),([^\\r\\n]*?)\\s*</body>", Pattern.CASE_INSENSITIVE);

	public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	public String songTitle;

	/**
	 * Never null; "" when no title was read.
	 */
	public String getSongTitle()
	{
		return songTitle != null ? songTitle : "";
	}

	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	/** The info of a status page, null when the page is not in that format. */
	public static ShoutcastInfo parse(final String page)
	{
		// "<body>1,1,1,32,1,128,Station Tone 440 Hz</body>" gives 1 current, status 1, peak 1, max
		// 32, unique 1, bitrate 128 and that title. Trailing spaces before </body> are dropped.
		Matcher m = PAGE.matcher(page);
		// find(), not matches(), so text around the body is allowed.
		if (!m.find())
			return null;
		ShoutcastInfo info = new ShoutcastInfo();
		info.currentListeners = Integer.parseInt(m.group(1));
		info.streamStatus = Integer.parseInt(m.group(2));
		info.peakListeners = Integer.parseInt(m.group(3));
		info.maxListeners = Integer.parseInt(m.group(4));
		info.uniqueListeners = Integer.parseInt(m.group(5));
		info.bitrate = Integer.parseInt(m.group(6));
		info.songTitle = m.group(7);
		return info;
	}
}
