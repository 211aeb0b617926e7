/*
 * Receives the result of a track-info lookup for one AudioItem, copies its fields into the
 * Audio218682 track-info fields, then removes dialog 3 and opens dialog 2 to show them.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class AudioInfoCallback implements TrackInfoListener
{
	final Audio218682 audio;
	final AudioItem item;

	AudioInfoCallback (Audio218682 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	
	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			// A null result still opens the dialog, with blank artist, album and year but the
			// item's own title and description.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";			
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// All fields are set before scrollTrackInfoToTop and showDialog(2), so the dialog shows this
		// item's data.
		audio.scrollTrackInfoToTop();
		audio.showingTrackInfo = true;
		audio.clearPendingTrackInfo();
		audio.showDialog(2);
	}
}
