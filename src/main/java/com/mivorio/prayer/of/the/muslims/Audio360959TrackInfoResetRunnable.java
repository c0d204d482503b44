/*
 * Opens dialog 2 for the item alone, with the same steps as Audio360959TrackInfoCallback when all
 * tags are null: the wait ends, the fields are set, the HTML is rebuilt, the old dialog is
 * dropped, and the dialog is shown.
 */
package com.mivorio.prayer.of.the.muslims;

final class Audio360959TrackInfoResetRunnable implements Runnable {
    final Audio360959 activity;
    final AudioItem item;

    Audio360959TrackInfoResetRunnable(Audio360959 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopWaitingForTrackInfo();
        activity.trackInfoTitle = item.title;
        // Only title and description are shown; the track fields are cleared so older values are
        // not shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The HTML must be rebuilt before prepareTrackInfoDialog, or the new dialog would show the
        // previous text.
        activity.updateTrackInfoHtml();
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio360959.DIALOG_TRACK_INFO);
    }
}
