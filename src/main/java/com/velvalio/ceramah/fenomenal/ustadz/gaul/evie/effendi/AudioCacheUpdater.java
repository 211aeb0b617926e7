/*
 * Works on the map AudioCacheService has registered, so the live map and the file both gain the
 * entry; without one it loads a private copy through AudioCacheLoader.readFile.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index file that is not the service's current one
 * (SET_DOWNLOADED): the entry KEY gets the file at PATH, pinned and DOWNLOADED, in the map
 * registered for AUDIO_CACHE_FILENAME or else in the file itself, which is then saved. The result
 * is broadcast as SAVED with the request's extras (AUTOPLAY and AUTOPLAY_INTENT among them), or
 * ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this, R.string.status_saving_cache));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String path = intent.getStringExtra(PREFIX + "extra.PATH");
		Intent resultIntent;
		try {
			AudioCacheMap cacheMap = AudioCacheService.getMap(filename);
			if (cacheMap == null) {
				try {
					// Any other IOException from reading, such as an unknown version, skips the
					// update and ends in ERROR.
					cacheMap = AudioCacheLoader.readFile(this, filename);
				} catch (FileNotFoundException e) {
					// A missing index file starts a fresh map, so the first finished download
					// creates the file.
					cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}

			// Only the file's name is stored; getFilePath joins it with the cache dir, so the
			// download must sit in that folder to be found.
			cacheMap.setFileName(key, new File(path).getName());
			cacheMap.setPinned(key, true);
			// By the time this may notify a registered map's listener, the entry already has its
			// file name and pin.
			cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.writeFile(this, filename, cacheMap);
			resultIntent = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
			// Everything the request carried is copied, so a receiver gets KEY, PATH and the
			// autoplay extras back unchanged; the error broadcast carries only KEY.
			resultIntent.putExtras(intent);
		} catch (IOException e) {
			resultIntent = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
			resultIntent.putExtra(PREFIX + "extra.KEY", key);
		}

		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	@Override
	public void onDestroy() {
		this.stopForeground(true);
		super.onDestroy();
	}
}
