/*
 * Ends a failed track info wait by removing dialog 3 and showing a long toast; trackInfoTask,
 * trackInfoItem and the fields are left as they were.
 */
package com.mivorio.prayer.of.the.muslims;

import android.widget.Toast;

final class Audio360959TrackInfoErrorRunnable implements Runnable {
    final Audio360959 activity;

    Audio360959TrackInfoErrorRunnable(Audio360959 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast is shown.
        activity.removeDialog(3);
        Toast.makeText(
                activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
