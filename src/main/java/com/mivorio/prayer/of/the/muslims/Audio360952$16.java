package com.mivorio.prayer.of.the.muslims;

/** Shows the retrieved track info, or remembers the failing response. */
final class Audio360952$16 implements StreamInfoTask.DialogCallback {
    final /* synthetic */ Audio360952 this$0;
    final /* synthetic */ AudioItem val$track;

    Audio360952$16(Audio360952 audio360952, AudioItem audioItem) {
        this.this$0 = audio360952;
        this.val$track = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$track, info);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only codes -1 and -3 keep the response HTML in lastBadHtml. Any other error is ignored
        // here.
        if ((statusCode == -1) || (statusCode == -3)) {
            this.this$0.lastBadHtml = html;
        }
    }
}
