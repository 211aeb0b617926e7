/*
 * Posted failure path for reading an item's details. It swaps owner's waiting dialog for the track
 * info dialog, filled from item alone, with every other field blank and the scroll reset.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class AssetFailureRunnable implements Runnable {
   final Audio572899 owner;
   final AudioItem item;

   AssetFailureRunnable(Audio572899 owner, AudioItem item) {
      // Both references are final and are read only when run executes.
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      // Same steps as a null result in TrackInfoCallback, except clearPendingTrackInfo runs before the fields
      // are set. Only title and description are kept.
      this.owner.removeDialog(Audio572899.DIALOG_WAITING_FOR_TRACK_INFO);
      this.owner.resetTrackInfo();
      this.owner.clearPendingTrackInfo();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.scrollTrackInfoToTop();
      // Set only after every field is filled, right before the info dialog is requested.
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(Audio572899.DIALOG_TRACK_INFO);
   }
}
