package com.mivorio.prayer.of.the.muslims;

/** Shows the track info dialog without retrieved details. */
final class Audio360952$18 implements Runnable {
    final /* synthetic */ Audio360952 this$0;
    final /* synthetic */ AudioItem val$track;

    Audio360952$18(Audio360952 audio360952, AudioItem audioItem) {
        this.this$0 = audio360952;
        this.val$track = audioItem;
    }

    @Override
    public final void run() {
        // 3: retrieving track info dialog
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.gettingTrackItem = null;
        // This leaves the fields as the null-trackInfo path in the listener does, so dialog 2
        // shows only the title and description.
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        // 2: track info dialog
        this.this$0.showDialog(2);
    }
}
