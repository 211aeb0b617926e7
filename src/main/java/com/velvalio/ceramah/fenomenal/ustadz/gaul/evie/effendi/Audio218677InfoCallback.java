/*
 * Receives the result of a track-info lookup for one item, copies it into the owning activity's
 * fields, and then swaps dialog 3 for dialog 2. The item always supplies title and description.
 * The result, when present, supplies artist, album and year.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class Audio218677InfoCallback implements TrackInfoListener {
   final Audio218677 audio;
   final AudioItem item;

   Audio218677InfoCallback(Audio218677 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
      this.audio.removeDialog(3);
      // Every field is cleared before the new values go in, so nothing from an earlier lookup
      // carries over into this one.
      this.audio.resetTrackInfo();
      this.audio.trackInfoTitle = this.item.title;
      // With no info, artist, album and year become empty strings rather than null. Title and
      // description always come from the item.
      if(info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.scrollTrackInfoToTop();
      // showingTrackInfo is set before dialog 2 is shown.
      this.audio.showingTrackInfo = true;
      // The task reference and pending item are dropped after the fields are filled and just
      // before the dialog opens.
      this.audio.clearPendingTrackInfo();
      this.audio.showDialog(2);
   }
}
