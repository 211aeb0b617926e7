/*
 * Fills the Audio572896 track fields from the item alone and then swaps dialog 3 for dialog 2;
 * artist, album, year and shoutcast are blanked rather than looked up.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class Audio572896AssetErrorRunnable
implements Runnable
{
	/**
	 * Same sequence as the track info callback, used when no track info is available. Here
	 * clearPendingTrackInfo runs before the fields are filled.
	 */
	final Audio572896				audio;
	final AudioItem	item;

	Audio572896AssetErrorRunnable(Audio572896 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 closes first, and dialog 2 opens last, once every field holds its new value.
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
