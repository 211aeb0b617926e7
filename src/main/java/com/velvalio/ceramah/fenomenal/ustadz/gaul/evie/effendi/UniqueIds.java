/*
 * Hands out increasing ints from one shared atomic counter, so concurrent callers never get the
 * same value.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: every call returns a number not returned before in this
 * process, so no two PendingIntents match each other.
 */
public final class UniqueIds {
	/**
	 * Seeded from the clock's low 20 bits, so the first id falls between 1 and 1048576.
	 */
	private static final AtomicInteger lastId = new AtomicInteger((int)(System.currentTimeMillis() & 0xfffff));

	private UniqueIds() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
