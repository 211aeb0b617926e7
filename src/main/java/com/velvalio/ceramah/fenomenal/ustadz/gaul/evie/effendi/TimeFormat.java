/*
 * Keeps whole seconds only and leaves minutes unbounded: 65000 ms is 65 s, giving "1:05", and
 * 3600000 gives "60:00".
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

/**
 * Formats a playback time in milliseconds (the unit of AudioService) as "m:ss", for example "1:35".
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	public static String format(int millis) {
		int seconds = millis / 1000;
		int minutes = seconds / 60;
		seconds = seconds % 60;
		return minutes + (seconds < 10 ? ":0" : ":") + seconds;
	}
}
