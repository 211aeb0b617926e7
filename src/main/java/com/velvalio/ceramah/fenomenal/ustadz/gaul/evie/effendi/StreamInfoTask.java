/*
 * doInBackground opens the URL, lets TrackInfo.read parse the start of the stream and closes it;
 * onPostExecute hands the outcome to the listener.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the tags of a remote track from the start of its URL's stream.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public StreamInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		try (InputStream in = new URL(uris[0]).openStream()) {
			return TrackInfo.read(in);
		} catch (IOException e) {
			e.printStackTrace();
			// Any failure to open or read ends as a null TrackInfo, which the listener receives as
			// well.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		this.listener.onTrackInfo(info);
	}
}
