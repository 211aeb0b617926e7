package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class Audio572896$18
implements Runnable
{
	/**
	 * Same sequence as the track info callback, used when no track info is available. Here
	 * resetPlayback runs before the fields are filled.
	 */
	final Audio572896				audio;
	final AudioItem	item;

	Audio572896$18(Audio572896 audio, AudioItem audioitem)
	{
		this.audio = audio;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.resetPlayback();
		audio.itemTitle = item.title;
		audio.trackName = "";
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.extraInfo = "";
		audio.itemUrl = item.description;
		audio.updateDisplay();
		audio.infoLoaded = true;
		audio.showDialog(2);
	}
}
