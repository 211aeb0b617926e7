/*
 * Offers the screens an ad API whose two calls do nothing: loadAd leaves the container unchanged
 * and refresh has no effect, so both can be called in any order.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app has no ad SDK, so this shows nothing and leaves the ad
 * container empty.
 */
public final class ContentAds {

	private ContentAds() {
	}

	public static void loadAd(Activity activity, LinearLayout container) {
	}

	public static void refresh() {
	}
}
