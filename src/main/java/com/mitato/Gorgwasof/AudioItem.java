/*
 * Parcelable description of one playable track: string metadata that defaults to empty, a
 * TrackType, and checks on its URI and type for identity, downloading and sharing.
 */
package com.mitato.Gorgwasof;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

public class AudioItem implements Parcelable
{
	public String title = "", description = "", uri = "", artist = "", album = "", year = "";
	public TrackType type = TrackType.ASSET;

	private static final AudioItem EMPTY = new AudioItem();

	public enum TrackType
	{
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		public static TrackType parse(String type, String file) {
			for (TrackType t : values())
				if (t.name().equalsIgnoreCase(type))
					return t;
			return URLUtil.isNetworkUrl(file) ? FILE : ASSET;
		}
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Null-safe equality: two nulls are the same, while one null against an item is not.
	 */
	public static boolean same(AudioItem a, AudioItem b) {
		return a == null ? b == null : b != null && a.matches(b);
	}

	public boolean matches(AudioItem other) {
		// Identity is uri plus title only; the other metadata and the type are ignored.
		return other != null && uri.equals(other.uri) && title.equals(other.title);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isDownloadable() {
		return URLUtil.isNetworkUrl(uri) && !type.isLiveStream();
	}

	public boolean hasShareableUri() {
		return URLUtil.isNetworkUrl(uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		// The array order must match the indices read in createFromParcel.
		p.writeStringArray(new String[] { title, description, uri, artist, album, year, type.name() });
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel p) {
			String[] s = p.createStringArray();
			AudioItem item = new AudioItem();
			item.title = s[0];
			item.description = s[1];
			item.uri = s[2];
			item.artist = s[3];
			item.album = s[4];
			item.year = s[5];
			item.type = TrackType.valueOf(s[6]);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
