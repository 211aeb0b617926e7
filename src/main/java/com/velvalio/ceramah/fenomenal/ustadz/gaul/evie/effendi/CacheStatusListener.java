/*
 * Declares the callback shape for cache status changes: a file and its new CacheItem.CacheState,
 * with no return value.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

/**
 * Marks a party that follows the cache status of tracks. The status changes themselves arrive
 * through CacheStatusCallback, which AudioCacheMap calls for every change.
 */
public interface CacheStatusListener {

	interface CacheStatusCallback {
		void onStatusChanged(String file, CacheItem.CacheState status);
	}
}
