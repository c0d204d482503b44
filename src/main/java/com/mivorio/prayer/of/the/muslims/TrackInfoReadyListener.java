/*
 * Takes tag data found for an item and fills the owner's track-info fields. It then clears the
 * owner's pending task and item and replaces dialog 3 with dialog 2, the same steps the no-tag
 * fallback takes.
 */
package com.mivorio.prayer.of.the.muslims;

final class TrackInfoReadyListener implements TrackInfoTask.Listener {
    final Audio360956 owner;
    private final AudioItem item;

    TrackInfoReadyListener(final Audio360956 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        // The title always comes from the item; the title argument from the tags is not used.
        this.owner.trackInfoTitle = this.item.title;
        // If any one tag is non-null, all three are copied as given, so artist "A" with null album
        // and year leaves those two null. Only when all three are null do they become empty
        // strings.
        if (artist != null || album != null || year != null) {
            this.owner.trackInfoArtist = artist;
            this.owner.trackInfoAlbum = album;
            this.owner.trackInfoYear = year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
