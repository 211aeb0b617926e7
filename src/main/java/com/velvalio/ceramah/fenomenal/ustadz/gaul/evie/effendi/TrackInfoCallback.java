/*
 * Listener that, for one list item, moves the loaded tags into the owner's track-info fields and
 * swaps the waiting dialog for the info dialog.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class TrackInfoCallback implements TrackInfoListener {
   final Audio572899 owner;
   final AudioItem item;

   TrackInfoCallback(Audio572899 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Closes the waiting dialog and fills every track field before the info dialog is shown.
      this.owner.removeDialog(Audio572899.DIALOG_WAITING_FOR_TRACK_INFO);
      this.owner.resetTrackInfo();
      this.owner.trackInfoTitle = this.item.title;
      // A null info still shows the info dialog, with artist, album and year set to empty strings rather
      // than null.
      if(info != null) {
         // A non-null info can still carry null fields when a frame was missing, unlike the empty
         // strings below.
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.scrollTrackInfoToTop();
      this.owner.showingTrackInfo = true;
      // After this the owner holds no pending item; only the filled fields remain for the dialog
      // to show.
      this.owner.clearPendingTrackInfo();
      this.owner.showDialog(Audio572899.DIALOG_TRACK_INFO);
   }
}
