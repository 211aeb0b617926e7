/*
 * Closes dialog 3 and shows a long toast that the track info could not be got; the track fields
 * and dialog 2 are left as they are.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.widget.Toast;

final class Audio572896InfoErrorRunnable
implements Runnable
{
	/**
	 * Shown when track info cannot be fetched.
	 */
	final Audio572896	audio;

	Audio572896InfoErrorRunnable(Audio572896 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
