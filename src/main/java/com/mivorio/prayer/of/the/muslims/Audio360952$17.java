package com.mivorio.prayer.of.the.muslims;

/** Fills in and shows the track info dialog. */
final class Audio360952$17 implements TrackInfoTask.Listener {
    final /* synthetic */ Audio360952 this$0;
    final /* synthetic */ AudioItem val$track;

    Audio360952$17(Audio360952 audio360952, AudioItem audioItem) {
        this.this$0 = audio360952;
        this.val$track = audioItem;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // 3: retrieving track info dialog
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.gettingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$track.title;
        // A null trackInfo still opens the dialog, showing only the title and description with
        // blank artist, album and year.
        if (artist != null || album != null || year != null) {
            this.this$0.trackInfoArtist = artist;
            this.this$0.trackInfoAlbum = album;
            this.this$0.trackInfoYear = year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for stored tracks.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        // This flag is set before showDialog so the dialog is built in track-info mode.
        this.this$0.showingTrackInfo = true;
        // 2: track info dialog
        this.this$0.showDialog(2);
    }
}
