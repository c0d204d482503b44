/*
 * Fills Audio360959's track info fields from the tags read for a stored track and shows dialog 2;
 * the title and description come from the item, and the tags supply only artist, album and year.
 */
package com.mivorio.prayer.of.the.muslims;

/**
 * Callback to display track information that was found.
 */
final class Audio360959TrackInfoCallback implements TrackInfoTask.Listener {
    final Audio360959 activity;
    final AudioItem item;

    Audio360959TrackInfoCallback(Audio360959 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // Get rid of the waiting dialog
        activity.removeDialog(3);
        // The wait ends only after dialog 3 has been removed.
        activity.stopWaitingForTrackInfo();

        // Show the track info since we have something to show
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (artist != null || album != null || year != null) {
            // Any one tag present copies all three as given: year "2001" with the others null
            // stores null for artist and album, which updateTrackInfoHtml then skips.
            activity.trackInfoArtist = artist;
            activity.trackInfoAlbum = album;
            activity.trackInfoYear = year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // trackInfoShoutcast is cleared so that station lines from an earlier stream are not
        // shown.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The HTML is rebuilt only after every field is set, and before the dialog is prepared and
        // shown.
        activity.updateTrackInfoHtml();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(Audio360959.DIALOG_TRACK_INFO);
    }
}
