package com.mivorio.prayer.of.the.muslims;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio360963 audio;

    TrackInfoErrorRunnable(Audio360963 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the toast so the two never show together.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
