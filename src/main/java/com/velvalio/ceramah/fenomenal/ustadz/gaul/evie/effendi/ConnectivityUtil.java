/*
 * Answers two yes-or-no questions from a static application Context: whether a network is
 * connected now, and whether the app's files directory can be read. Each check reads the volatile
 * field once into a local, so a concurrent setContext cannot change it partway.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Conditions for the audio cache, asked without a Context from the cache service and the
 * screens' sync tasks. The application Context is set once when AudioCacheService is created;
 * before that no network is reported and cached files are not counted as usable.
 */
public final class ConnectivityUtil {
	private static volatile Context appContext;

	private ConnectivityUtil() {
	}

	public static void setContext(Context context) {
		// The application Context is kept rather than the caller's, so no service or screen is
		// held past its life.
		appContext = context.getApplicationContext();
	}

	/**
	 * Downloads (and deletions) may run only while a network is connected.
	 */
	public static boolean isDownloadAllowed() {
		Context context = appContext;
		if (context == null) {
			return false;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both count as not connected.
		NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Cached files count as usable offline while the app storage that holds them can be read.
	 */
	public static boolean isOfflineUseAllowed() {
		Context context = appContext;
		return context != null && context.getFilesDir().canRead();
	}
}
