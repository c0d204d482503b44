/*
 * Fills the owner's track-info fields from the item's title and description alone, with empty
 * artist, album, year and shoutcast text, clears the owner's pending task and item, and then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.prayer.of.the.muslims;

/**
 * Same result as TrackInfoReadyListener given no tags.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio360956 owner;
    private final AudioItem item;

    TrackInfoFallbackRunnable(final Audio360956 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Resets the scroll position so the dialog opens at its top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
