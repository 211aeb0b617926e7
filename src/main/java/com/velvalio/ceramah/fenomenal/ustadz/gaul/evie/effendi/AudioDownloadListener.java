package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class AudioDownloadListener
	implements ShoutcastInfoLoader.ResultListener
{
	final Audio218682 audio;
	final AudioItem item;

	AudioDownloadListener(Audio218682 radio, AudioItem albumHrefPair) 
	{
		audio = radio;
		item = albumHrefPair;
	}


	@Override
	public final void onResult(LoadResult result) {
		audio.handleLoadResult(item, result);
	}

	
	@Override
	public final void onError(String badPageHtml, int numBadPages) {
		// Only codes -3 and -1 keep the page HTML; other codes are ignored.
		if (numBadPages == -3 || numBadPages == -1) {
			audio.lastBadPageHtml = badPageHtml;
		}
	}
}
