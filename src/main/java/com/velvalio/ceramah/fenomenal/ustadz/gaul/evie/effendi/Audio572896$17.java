package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class Audio572896$17
implements TrackInfoListener
{
	/**
	 * Track info callback for one item. It replaces all displayed track fields.
	 */
	final Audio572896	audio;
	final AudioItem	item;

	Audio572896$17(Audio572896 audio, AudioItem audioitem)
	{
		this.audio = audio;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.itemTitle = item.title;
		// A null trackInfo leaves empty strings rather than nulls in the track fields.
		if (trackInfo != null)
		{
			audio.trackName = trackInfo.artist;
			audio.trackArtist = trackInfo.album;
			audio.trackAlbum = trackInfo.year;
		}
		else
		{
			audio.trackName = "";
			audio.trackArtist = "";
			audio.trackAlbum = "";
		}
		audio.extraInfo = "";
		audio.itemUrl = item.description;
		audio.updateDisplay();
		// This is set only after the display update, and dialog 2 is shown last.
		audio.infoLoaded = true;
		audio.resetPlayback();
		audio.showDialog(2);
	}
}
