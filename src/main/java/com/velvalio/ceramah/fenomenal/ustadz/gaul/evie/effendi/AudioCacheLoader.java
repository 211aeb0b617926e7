/*
 * Each request runs on the IntentService worker thread, one at a time. readFile is also called
 * directly by AudioCacheUpdater.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file (FILENAME, in the app's files dir) into a new AudioCacheMap, registers
 * it with AudioCacheService under that name and then broadcasts LOADED; a missing file gives
 * FILE_NOT_FOUND and an unreadable one ERROR. MERGE_AND_DELETE is passed back in every result.
 */
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	static AudioCacheMap readFile(Context context, String filename) throws IOException {
		// No removal listener is given, so any eviction while the file is read goes unreported.
		AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		// try-with-resources closes the stream even when read throws partway.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			cacheMap.read(in);
		}

		return cacheMap;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result;
		try {
			// The map is registered before LOADED is sent, so a receiver can fetch it as soon as
			// it hears the broadcast.
			AudioCacheService.registerMap(filename, readFile(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}

		// For example PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND".
		Intent resultIntent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(PREFIX + "extra.FILENAME", filename);
		// False when the request did not carry it.
		resultIntent.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
