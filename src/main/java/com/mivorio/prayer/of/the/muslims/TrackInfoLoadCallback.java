/*
 * Passes stream-info results to the owner: a loaded ShoutcastInfo goes to showTrackInfoDialog
 * together with the item, while an error only stores its HTML.
 */
package com.mivorio.prayer.of.the.muslims;

final class TrackInfoLoadCallback implements StreamInfoTask.DialogCallback {
    final Audio360956 owner;
    private final AudioItem item;

    TrackInfoLoadCallback(final Audio360956 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfoDialog(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Codes -1 and -3 save the HTML in lastBadHtml and fall through to the same return. Code
        // -2 and any other code leave lastBadHtml unchanged.
        switch (code) {
            case -1:
            case -3: {
                this.owner.lastBadHtml = html;
                // fallthrough
            }
            case -2: {
                return;
            }
        }
    }
}
