package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask, on the UI thread.
 */
public interface TrackInfoListener {
	/** info is null when the track has no tags or could not be read. */
	void onTrackInfo(TrackInfo info);
}
