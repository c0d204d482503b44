/*
 * Ends the wait for track info as Audio360952TrackInfoCallback does, then opens dialog 2 for the
 * item alone. The steps follow that callback's order: the retrieving dialog goes first, then the
 * wait ends, then the fields are set.
 */
package com.mivorio.prayer.of.the.muslims;

/** Shows the track info dialog without retrieved details. */
final class Audio360952TrackInfoResetRunnable implements Runnable {
    final Audio360952 activity;
    final AudioItem item;

    Audio360952TrackInfoResetRunnable(Audio360952 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: retrieving track info dialog
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.gettingTrackItem = null;
        // This leaves the fields as the null-trackInfo path in the listener does, so dialog 2
        // shows only the title and description.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The dialog opens scrolled to the top, and showingTrackInfo is set just before
        // showDialog.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // 2: track info dialog
        this.activity.showDialog(2);
    }
}
