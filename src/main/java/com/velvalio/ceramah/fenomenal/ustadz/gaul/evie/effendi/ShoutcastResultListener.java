/*
 * Passes a ShoutcastInfoLoader's answers for one track to the Audio572899 screen: each result goes
 * to showTrackInfo together with the track it was asked for, and a failing stream URL is kept in
 * the screen's lastFailedUrl.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class ShoutcastResultListener implements ShoutcastInfoLoader.ResultListener {
   final Audio572899 owner;
   final AudioItem item;

   ShoutcastResultListener(Audio572899 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(LoadResult result) {
      this.owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int code) {
      // Only these two codes store the URL in lastFailedUrl; any other code is ignored.
      if(code == ShoutcastInfoLoader.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoLoader.ERROR_NO_ANSWER) {
         this.owner.lastFailedUrl = url;
      }

   }
}
