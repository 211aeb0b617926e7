package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class Audio218677$16 implements ShoutcastInfoLoader.ResultListener {
   final Audio218677 this$0;
   final AudioItem val$item;

   Audio218677$16(Audio218677 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onResult(LoadResult result) {
      // Passes the item this listener was created for along with the result.
      this.this$0.showTrackInfo(this.val$item, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 replace lastBadPageHtml. Other codes leave the previous page in
      // place.
      if(code == -3 || code == -1) {
         this.this$0.lastBadPageHtml = html;
      }

   }
}
