/*
 * Fills the owning activity's track-info fields from one item when that item's details can't be
 * read, then removes dialog 3 and shows dialog 2. Only the item's title and description carry
 * text; every other section is set to an empty string.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class Audio218677AssetErrorRunnable implements Runnable {
   final Audio218677 audio;
   final AudioItem item;

   Audio218677AssetErrorRunnable(Audio218677 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.resetTrackInfo();
      this.audio.clearPendingTrackInfo();
      this.audio.trackInfoTitle = this.item.title;
      // These are empty strings rather than null, so length checks on the fields see an empty
      // value.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.scrollTrackInfoToTop();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
