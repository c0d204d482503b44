/*
 * Fills the same fields as Audio360945TrackInfoCallback does when all its tags are null, and ends
 * the wait the same way, so both paths leave the screen in one state.
 */
package com.mivorio.prayer.of.the.muslims;

/**
 * Shows the track info dialog with only the item's title and description; every other field is
 * cleared.
 */
final class Audio360945TrackInfoResetRunnable
  implements Runnable
{
  final Audio360945 activity;
  final AudioItem item;

  Audio360945TrackInfoResetRunnable(Audio360945 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio360945.AUDIO_LOAD_METADATA_DIALOG);
    this.activity.loadTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    // showingTrackInfo and showDialog come last, after every field the dialog reads has been set.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio360945.AUDIO_TRACK_INFO_DIALOG);
  }
}
