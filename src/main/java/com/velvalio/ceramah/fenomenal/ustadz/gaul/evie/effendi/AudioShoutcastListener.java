/*
 * Passes a ShoutcastInfoLoader's answer for one AudioItem back to Audio218682: a result goes to
 * its handleLoadResult together with the item, and a failed URL is stored in its lastFailedUrl.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class AudioShoutcastListener
	implements ShoutcastInfoLoader.ResultListener
{
	final Audio218682 audio;
	final AudioItem item;

	AudioShoutcastListener(Audio218682 audio, AudioItem item) 
	{
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onResult(LoadResult result) {
		audio.handleLoadResult(item, result);
	}

	
	@Override
	public final void onError(String url, int code) {
		// Only these two codes keep the url; other codes are ignored.
		if (code == ShoutcastInfoLoader.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoLoader.ERROR_NO_ANSWER) {
			audio.lastFailedUrl = url;
		}
	}
}
