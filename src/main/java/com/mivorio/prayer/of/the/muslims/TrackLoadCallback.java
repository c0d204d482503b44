/*
 * Callback for a stream-info lookup: shows the loaded info for the item on the Audio360963 screen,
 * and on error keeps the returned HTML only for codes -3 and -1.
 */
package com.mivorio.prayer.of.the.muslims;

final class TrackLoadCallback implements StreamInfoTask.DialogCallback {
    final Audio360963 audio;
    final AudioItem item;

    TrackLoadCallback(Audio360963 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Any other error code is ignored and leaves lastBadHtml as it was.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = html;
        }
    }
}
