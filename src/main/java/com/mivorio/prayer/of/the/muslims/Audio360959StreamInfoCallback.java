/*
 * Sends a stream info load's outcome for one item to Audio360959: a result goes to
 * showShoutcastInfo with the captured item, and an error goes only to lastBadHtml, with no dialog
 * touched.
 */
package com.mivorio.prayer.of.the.muslims;

/**
 * Implement a StreamInfoTask.DialogCallback to handle getting the result from the task.
 */
final class Audio360959StreamInfoCallback implements StreamInfoTask.DialogCallback {
    final Audio360959 activity;
    final AudioItem item;

    Audio360959StreamInfoCallback(Audio360959 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        // The item is the one captured at construction.
        activity.showShoutcastInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML on the activity; other codes drop it.
        switch (code) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
                break;

            default:
                break;
        }
    }
}
