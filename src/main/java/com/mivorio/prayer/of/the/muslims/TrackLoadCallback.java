package com.mivorio.prayer.of.the.muslims;

final class TrackLoadCallback implements StreamInfoTask.DialogCallback {
    final Audio360963 audio;
    final AudioItem item;

    TrackLoadCallback(Audio360963 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = str;
        }
    }
}
