/*
 * Static lookups behind a private constructor. The id is the application info's labelRes, which is
 * 0 for a label that isn't a string resource, and getString can't resolve 0.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.content.Context;

/**
 * The name the app shows for itself, used as the fallback in share texts. getLabelRes gives the
 * string resource of the app's label; getSourceName turns it into text.
 */
public final class ActivityLabels {

	private ActivityLabels() {
	}

	public static int getLabelRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getSourceName(Context context, int labelRes) {
		return context.getString(labelRes);
	}
}
