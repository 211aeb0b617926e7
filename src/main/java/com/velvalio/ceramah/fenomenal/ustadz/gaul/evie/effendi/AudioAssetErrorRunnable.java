/*
 * Runs on Audio218682 the same steps as the Audio572896 asset error runnable, including clearing
 * pending track info before the fields are set and setting showingTrackInfo just before dialog 2.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class AudioAssetErrorRunnable implements Runnable
{
	final Audio218682 audio;
	final AudioItem item;
	
	AudioAssetErrorRunnable (Audio218682 audio, AudioItem item) 
	{
		this.audio = audio;
		this.item = item;
	}
	
	
	@Override
	public final void run () 
	{
		// Shows only the item's own title and description; the other fields are blanked before
		// dialog 2 opens.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.clearPendingTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.scrollTrackInfoToTop();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
