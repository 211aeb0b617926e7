/*
 * The service and AudioCacheUpdater both call writeFile and buildNotification, so their index
 * writes share one class-wide lock and their notifications look alike. The result action is PREFIX
 * + "AudioCacheSaver.broadcast." plus SAVED or ERROR.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that index file in the
 * app's files dir, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 * It is started as a foreground service and shows a silent notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Writes to a temporary file that then replaces the index, so a reader never sees half a
	 * file. Writers of the saver and the updater take turns.
	 */
	static synchronized void writeFile(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
		// getFileStreamPath gives the path in the files dir, while openFileOutput below takes only
		// a bare name, hence getName.
		File tempFile = context.getFileStreamPath(filename + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempFile.getName(), Context.MODE_PRIVATE)))) {
			// write holds the map's own lock, so the map cannot change while it is written out.
			cacheMap.write(out);
		}

		// The rename happens only after the stream is closed; if it fails, the temp file is
		// deleted and the caller gets IOException.
		if (!tempFile.renameTo(context.getFileStreamPath(filename))) {
			tempFile.delete();
			throw new IOException("cannot replace " + filename);
		}
	}

	/**
	 * The notification that a cache service shows while it is in the foreground.
	 */
	static Notification buildNotification(Context context, int titleId) {
		// Built from the application context on the audio_cache channel; setOnlyAlertOnce and
		// setShowWhen(false) make updates alert at most once and hide the time.
		return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache").setContentTitle(context.getString(titleId)).setSmallIcon(android.R.drawable.stat_sys_download).setOnlyAlertOnce(true).setShowWhen(false).build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on each start command, before the intent is queued, so the service is in the
		// foreground before its worker runs.
		this.startForeground(R.id.audio_cache_save_notification, buildNotification(this, R.string.status_saving_cache));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getMap(filename);
		// Stays ERROR when no map is registered under filename, since there is nothing to write.
		String result = "ERROR";
		if (cacheMap != null) {
			try {
				writeFile(this, filename, cacheMap);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}

		Intent resultIntent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(PREFIX + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	@Override
	public void onDestroy() {
		// Removes the notification when IntentService stops itself after its queue is empty.
		this.stopForeground(true);
		super.onDestroy();
	}
}
