package com.mivorio.prayer.of.the.muslims;

/**
 * Fills the owner's track info fields for one item and switches from dialog 3 to dialog 2.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio360956 owner;
    private final AudioItem val$item;

    TrackInfoReadyListener(final Audio360956 owner, final AudioItem val$item) {
        this.owner = owner;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio360956.access$5300(this.owner);
        this.owner.trackInfoTitle = this.val$item.title;
        // A null result leaves artist, album and year as empty strings, not null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        Audio360956.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio360956.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
