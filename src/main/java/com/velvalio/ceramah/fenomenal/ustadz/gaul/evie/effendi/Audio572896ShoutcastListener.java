/*
 * Routes a status loader's answer for one item back to Audio572896: a result goes to
 * handleLoadResult together with that item, while a failure can only note its url in
 * lastFailedUrl.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class Audio572896ShoutcastListener
implements ShoutcastInfoLoader.ResultListener
{
	/**
	 * Result listener tied to one item. Results are passed on with that item.
	 */
	final Audio572896				audio;
	final AudioItem	item;

	Audio572896ShoutcastListener(Audio572896 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		audio.handleLoadResult(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only these two codes record the url. Other codes are ignored.
		if (code == ShoutcastInfoLoader.ERROR_NO_STATUS_PAGE ||
			code == ShoutcastInfoLoader.ERROR_NO_ANSWER)
			audio.lastFailedUrl = url;
	}
}
