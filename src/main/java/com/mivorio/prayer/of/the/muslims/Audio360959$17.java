package com.mivorio.prayer.of.the.muslims;

/**
 * Callback to display track information that was found.
 */
final class Audio360959$17 implements TrackInfoListener {
    final Audio360959 activity;
    final AudioItem item;

    Audio360959$17(Audio360959 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Get rid of the waiting dialog
        activity.removeDialog(3);
        // The wait ends only after dialog 3 has been removed.
        activity.stopWaitingForTrackInfo();

        // Show the track info since we have something to show
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (ti != null) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The HTML is rebuilt only after every field is set, and before the dialog is prepared and
        // shown.
        activity.updateTrackInfoHtml();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
