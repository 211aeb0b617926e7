/*
 * Holds the per-track cache fields as public, mutable data with defaults: state NONE, not pinned,
 * an empty file name and position 0.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

/**
 * One entry of the audio cache, kept by AudioCacheMap under the track URI: the name of the
 * downloaded file in the cache dir, its state, whether the file is pinned (kept for offline use)
 * and the saved playback position of the track.
 */
public class CacheItem {
	/**
	 * Every lookup of an unknown URI gets this same object, so any write to it would show up for
	 * all of them.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	public boolean pinned;
	public String fileName = "";
	public int progress;

	/**
	 * The shared entry handed out for a URI the cache does not know; never changed.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}

	/**
	 * State names are broadcast and stored in the index files, so they must not change.
	 */
	public enum CacheState {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}
}
