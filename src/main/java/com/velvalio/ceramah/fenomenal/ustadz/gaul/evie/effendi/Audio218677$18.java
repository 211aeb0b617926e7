package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class Audio218677$18 implements Runnable {
   final Audio218677 this$0;
   final AudioItem val$item;

   Audio218677$18(Audio218677 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
