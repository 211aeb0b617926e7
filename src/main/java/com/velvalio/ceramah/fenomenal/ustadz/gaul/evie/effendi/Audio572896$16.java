package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class Audio572896$16
implements ShoutcastInfoLoader.ResultListener
{
	/**
	 * Result listener tied to one item. Results are passed on with that item.
	 */
	final Audio572896				audio;
	final com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioItem	item;

	Audio572896$16(Audio572896 audio, com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult loadResult)
	{
		audio.handleLoadResult(item, loadResult);
	}

	@Override
	public final void onError(String err, int code)
	{
		// Only codes -3 and -1 record the message. Other codes are ignored.
		if (code == -3 ||
			code == -1)
			audio.loadError = err;
	}
}
