/*
 * Turns the tags read for a stored track into Audio360945's track info fields and opens
 * AUDIO_TRACK_INFO_DIALOG; the title and description always come from the item, not from the tags.
 */
package com.mivorio.prayer.of.the.muslims;

final class Audio360945TrackInfoCallback
  implements TrackInfoTask.Listener
{
  final Audio360945 activity;
  final AudioItem item;

  Audio360945TrackInfoCallback(Audio360945 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(String title, String album, String artist, String year)
  {
    // The progress dialog is removed before the track info dialog is shown, so both are never up
    // together.
    this.activity.removeDialog(Audio360945.AUDIO_LOAD_METADATA_DIALOG);
    // Clearing loadTask and pendingItem ends the wait for this load.
    this.activity.loadTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result clears artist, album and year so values from an earlier track are not shown.
    if (artist != null || album != null || year != null)
    {
      this.activity.trackInfoArtist = artist;
      this.activity.trackInfoAlbum = album;
      this.activity.trackInfoYear = year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // All fields are set before the dialog is shown, because the dialog reads them.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio360945.AUDIO_TRACK_INFO_DIALOG);
  }
}
