/*
 * Tells the user that no track info came: closes the owner's waiting dialog, then shows the
 * unable-to-get-track-info message as a long toast.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
   final Audio572899 owner;

   NoItemRunnable(Audio572899 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(Audio572899.DIALOG_WAITING_FOR_TRACK_INFO);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
