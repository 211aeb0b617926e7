/*
 * Static helpers that read values from a Context's theme: a referenced resource id, a themed
 * wrapper, and colours with a fallback for when the attribute is unset.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource id an attribute points at (for example a style), or 0 when the theme does not
	 * set it.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so resourceId is the final resource rather than another
		// attribute.
		if(!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}

		return value.resourceId;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/**
	 * The theme's secondary text colour, or fallback when the theme has none.
	 */
	public static int getSecondaryColor(Context context, int fallback) {
		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * The colour a theme attribute holds, or -1 when the theme does not set it.
	 */
	public static int getAttributeColor(Context context, int attr) {
		return getColor(context, attr, -1);
	}

	private static int getColor(Context context, int attr, int fallback) {
		// The attribute array has one element, so the colour sits at index 0 of the result.
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, fallback);
		} finally {
			// Recycled in finally so the TypedArray is returned even when getColor throws.
			a.recycle();
		}
	}
}
