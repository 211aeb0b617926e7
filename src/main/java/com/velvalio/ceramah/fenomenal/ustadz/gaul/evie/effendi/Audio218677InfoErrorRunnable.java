/*
 * Removes dialog 3 from the owning activity, then shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.widget.Toast;

final class Audio218677InfoErrorRunnable implements Runnable {
   final Audio218677 audio;

   Audio218677InfoErrorRunnable(Audio218677 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
