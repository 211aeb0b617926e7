/*
 * Drives a repeating tick on the main looper: start() schedules a Runnable that runs the tick and
 * posts itself again every 500 ms until stop() removes it.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick repeatedly on the main thread at a fixed period between start() and stop().
 * Both may be called any number of times.
 */
public class BlinkTimer {
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			BlinkTimer.this.tick.run();
			BlinkTimer.this.handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// Removing first keeps a single chain of posts, so repeated starts do not speed up the
		// tick; the first tick comes one period after start, not at once.
		this.handler.removeCallbacks(this.repeater);
		this.handler.postDelayed(this.repeater, PERIOD_MILLIS);
	}

	public void stop() {
		this.handler.removeCallbacks(this.repeater);
	}
}
