package com.mivorio.prayer.of.the.muslims;

import android.widget.Toast;

/** Closes the retrieving dialog and reports that no track info is available. */
final class Audio360952$19 implements Runnable {
    final /* synthetic */ Audio360952 this$0;

    Audio360952$19(Audio360952 audio360952) {
        this.this$0 = audio360952;
    }

    @Override
    public final void run() {
        // 3: retrieving track info dialog
        this.this$0.removeDialog(3);
        // Duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
