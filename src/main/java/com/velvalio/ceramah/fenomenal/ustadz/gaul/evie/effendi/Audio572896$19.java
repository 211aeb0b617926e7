package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.widget.Toast;

final class Audio572896$19
implements Runnable
{
	/**
	 * Shown when track info cannot be fetched. 1 is Toast.LENGTH_LONG.
	 */
	final Audio572896	audio;

	Audio572896$19(Audio572896 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
