/*
 * Carries the seven values ShoutcastInfoLoader splits out of a status page, as fields fixed at
 * construction, with the constructor taking them in the page's own order.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

/**
 * Figures of a Shoutcast server's status page (/7.html). empty() stands for "no figures" and is
 * compared by reference.
 */
public class LoadResult {
	/**
	 * One shared instance with zero figures and an empty title, so a check against empty() by ==
	 * tells it apart even from a real page that reports only zeros.
	 */
	private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** stream status: non-zero while a source is on air */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	/** Arguments in the order of the page's values. */
	public LoadResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static LoadResult empty() {
		return EMPTY;
	}

	/** Never null; empty when the server names no song. */
	public String getSongTitle() {
		return this.songTitle;
	}
}
