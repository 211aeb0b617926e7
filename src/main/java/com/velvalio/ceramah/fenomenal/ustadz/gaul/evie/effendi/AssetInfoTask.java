/*
 * Background reader for a packaged track's tags. doInBackground parses TrackInfo from the first
 * descriptor's stream, and onPostExecute hands the result, which is null after an I/O error, to
 * the listener.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a packaged asset track from its file descriptor, which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		// Only descriptors[0] is read, so callers must pass at least one descriptor, and any extra
		// ones are ignored.
		try (InputStream in = descriptors[0].createInputStream()) {
			return TrackInfo.read(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		this.listener.onTrackInfo(info);
	}
}
