/*
 * Passes Shoutcast loader callbacks for one item to the owning activity. A result goes to
 * showTrackInfo together with the item. The no-status-page and no-answer errors record the failing
 * url in the activity's lastFailedUrl field; other error codes are dropped.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class Audio218677ShoutcastListener implements ShoutcastInfoLoader.ResultListener {
   final Audio218677 audio;
   final AudioItem item;

   Audio218677ShoutcastListener(Audio218677 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(LoadResult result) {
      // Passes the item this listener was created for along with the result.
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int code) {
      // Only these two codes replace lastFailedUrl. Other codes leave the previous url in place.
      if(code == ShoutcastInfoLoader.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoLoader.ERROR_NO_ANSWER) {
         this.audio.lastFailedUrl = url;
      }

   }
}
