/*
 * Turns the tags read for a stored track into Audio360952's track info fields and opens dialog 2
 * once the retrieving dialog is removed; the title and description always come from the item,
 * never from the tags.
 */
package com.mivorio.prayer.of.the.muslims;

/** Fills in and shows the track info dialog. */
final class Audio360952TrackInfoCallback implements TrackInfoTask.Listener {
    final Audio360952 activity;
    final AudioItem item;

    Audio360952TrackInfoCallback(Audio360952 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // 3: retrieving track info dialog
        this.activity.removeDialog(3);
        // Clearing metadataTask and gettingTrackItem ends the wait for this track.
        this.activity.metadataTask = null;
        this.activity.gettingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, showing only the title and description with
        // blank artist, album and year.
        if (artist != null || album != null || year != null) {
            this.activity.trackInfoArtist = artist;
            this.activity.trackInfoAlbum = album;
            this.activity.trackInfoYear = year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for stored tracks.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The dialog opens scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        // This flag is set before showDialog so the dialog is built in track-info mode.
        this.activity.showingTrackInfo = true;
        // 2: track info dialog
        this.activity.showDialog(2);
    }
}
