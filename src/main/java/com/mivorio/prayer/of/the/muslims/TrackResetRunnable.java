/*
 * Runnable that closes the progress dialog, clears the pending track-info lookup on the
 * Audio360963 screen, and shows the track-info dialog built from the item's title and description
 * alone.
 */
package com.mivorio.prayer.of.the.muslims;

final class TrackResetRunnable implements Runnable {
    final Audio360963 audio;
    final AudioItem item;

    TrackResetRunnable(Audio360963 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills dialog 2 from the item alone and blanks every metadata field.
        audio.removeDialog(Audio360963.DIALOG_PROGRESS);
        // Clearing both fields marks that no track-info lookup is in progress for any item.
        audio.trackInfoTask = null;
        audio.gettingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset is reset to 0 so the dialog opens at its top.
        audio.scrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio360963.DIALOG_TRACK_INFO);
    }
}
