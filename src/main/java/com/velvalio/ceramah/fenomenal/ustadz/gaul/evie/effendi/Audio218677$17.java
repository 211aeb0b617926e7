package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

final class Audio218677$17 implements TrackInfoListener {
   final Audio218677 this$0;
   final AudioItem val$item;

   Audio218677$17(Audio218677 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      // With no info, artist, album and year become empty strings rather than null. Title and
      // description always come from the item.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfo();
      // showingTrackInfo is set before dialog 2 is shown.
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
