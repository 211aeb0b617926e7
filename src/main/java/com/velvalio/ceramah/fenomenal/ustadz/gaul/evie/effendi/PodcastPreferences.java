/*
 * Reads settings from the app's default shared preferences.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings.
 */
public final class PodcastPreferences {

	private static final String KEY_STREAM_TYPE = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.pref.STREAM_TYPE";

	private PodcastPreferences() {
	}

	/**
	 * The stream type chosen in the settings; STREAM when none was chosen.
	 */
	public static StreamType getStreamType(Context context) {
		// The stored text must be a StreamType constant name; anything else makes valueOf throw
		// IllegalArgumentException.
		return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_STREAM_TYPE, StreamType.STREAM.name()));
	}
}
