/*
 * Removes dialog 3 from the given Audio218682 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.widget.Toast;

final class AudioInfoErrorRunnable implements Runnable
{
	final Audio218682 audio;

	AudioInfoErrorRunnable (Audio218682 audio) 
	{
		this.audio = audio;
	}
	
	
	@Override
	public final void run() 
	{
		audio.removeDialog(3);
		Toast.makeText(
			audio, 
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}	
}
