/*
 * Passes a stream info load's outcome for one item to Audio360952: a result goes to showTrackInfo
 * with the captured item, and an error only sets lastBadHtml, leaving every dialog as it is.
 */
package com.mivorio.prayer.of.the.muslims;

/** Shows the retrieved track info, or remembers the failing response. */
final class Audio360952StreamInfoCallback implements StreamInfoTask.DialogCallback {
    final Audio360952 activity;
    final AudioItem item;

    Audio360952StreamInfoCallback(Audio360952 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only codes -1 and -3 keep the response HTML in lastBadHtml. Any other error is ignored
        // here.
        if ((statusCode == -1) || (statusCode == -3)) {
            this.activity.lastBadHtml = html;
        }
    }
}
