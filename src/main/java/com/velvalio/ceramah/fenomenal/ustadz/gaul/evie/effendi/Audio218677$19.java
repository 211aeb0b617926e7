package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.widget.Toast;

final class Audio218677$19 implements Runnable {
   final Audio218677 this$0;

   Audio218677$19(Audio218677 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
