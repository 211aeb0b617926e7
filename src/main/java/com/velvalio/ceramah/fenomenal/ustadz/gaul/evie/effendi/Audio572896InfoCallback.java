/*
 * Shows the track info looked up for one item in dialog 2 of Audio572896: title and description
 * come from the item, while artist, album and year come from the result. Unlike the asset error
 * path, the pending track info is cleared after the fields are filled.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class Audio572896InfoCallback
implements TrackInfoListener
{
	/**
	 * Track info callback for one item. It replaces all displayed track fields.
	 */
	final Audio572896	audio;
	final AudioItem	item;

	Audio572896InfoCallback(Audio572896 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null trackInfo leaves empty strings rather than nulls in the track fields.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast and description never come from trackInfo: the first is always blanked, the
		// second taken from the item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.scrollTrackInfoToTop();
		// This is set only after the display update, and dialog 2 is shown last.
		audio.showingTrackInfo = true;
		audio.clearPendingTrackInfo();
		audio.showDialog(2);
	}
}
