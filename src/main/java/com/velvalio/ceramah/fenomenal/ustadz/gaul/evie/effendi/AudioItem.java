/*
 * The four final fields are set by the constructor; album, artist and year are filled in later and
 * may stay null. Whether two items are the same track is decided by matches, which ignores the
 * description and the three mutable fields. Items travel between components as Parcelables, with
 * writeToParcel and CREATOR handling the same seven strings in one order.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is a file name in the playlist's asset folder or a remote
 * URL.
 */
public class AudioItem
	implements Parcelable
{
	public final String		uri;
	public final String		title;
	public final String		description;
	public final StreamType	type;
	public String			album;
	public String			artist;
	public String			year;

	public AudioItem(String uri, String title, String description, StreamType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * Stands for no current item: it matches nothing.
	 */
	public static AudioItem empty()
	{
		// Its null uri makes isAsset, isRemote and matches all false.
		return new AudioItem(null, null, null, StreamType.FILE);
	}

	/**
	 * True for a track that ships in the assets, i.e. whose uri has no scheme.
	 */
	public boolean isAsset()
	{
		return uri != null && !uri.contains("://");
	}

	/**
	 * True for a track on a web server (http or https).
	 */
	public boolean isRemote()
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * Same track: same uri, title and type. An item without uri matches nothing.
	 */
	public boolean matches(AudioItem other)
	{
		// TextUtils.equals treats two null titles as equal.
		return other != null && uri != null && uri.equals(other.uri) &&
			TextUtils.equals(title, other.title) && type == other.type;
	}

	public static boolean isSame(AudioItem a, AudioItem b)
	{
		// Null-safe on both sides: a null a or b gives false.
		return a != null && a.matches(b);
	}

	@Override
	public int describeContents()
	{
		// Zero, since the parcel holds only strings and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// Stored by name, so valueOf in CREATOR must find the same constant; the seven writes must
		// keep the order of the reads there.
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so the three reads fill uri, title and
			// description in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
				StreamType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
