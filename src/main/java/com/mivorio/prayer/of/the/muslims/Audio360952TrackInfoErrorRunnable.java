/*
 * Only the retrieving dialog is removed; metadataTask, gettingTrackItem and the track info fields
 * keep their values, and the long toast is shown over the screen itself.
 */
package com.mivorio.prayer.of.the.muslims;

import android.widget.Toast;

/** Closes the retrieving dialog and reports that no track info is available. */
final class Audio360952TrackInfoErrorRunnable implements Runnable {
    final Audio360952 activity;

    Audio360952TrackInfoErrorRunnable(Audio360952 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // 3: retrieving track info dialog
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
