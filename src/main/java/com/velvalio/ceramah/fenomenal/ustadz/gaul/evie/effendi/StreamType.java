/*
 * Names the three ways a track is played; only STREAM counts as a live stream.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

/**
 * How a track is played. The names are the values of the AudioNNNNNN_track_types arrays.
 * FILE is a whole audio file (an asset, or a remote file that can be downloaded), STREAM a live
 * stream with no end, and PLAYLIST a remote playlist file (M3U) that the playlist manager expands
 * into its tracks.
 */
public enum StreamType
{
	FILE,
	STREAM,
	PLAYLIST;

	/**
	 * FILE and PLAYLIST both answer false, since neither is endless.
	 */
	public boolean isLiveStream()
	{
		return this == STREAM;
	}
}
