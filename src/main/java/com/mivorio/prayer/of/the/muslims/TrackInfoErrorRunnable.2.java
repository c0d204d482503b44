package com.mivorio.prayer.of.the.muslims;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio360956 owner;

    TrackInfoErrorRunnable(final Audio360956 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
