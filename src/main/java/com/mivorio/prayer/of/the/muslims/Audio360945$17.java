package com.mivorio.prayer.of.the.muslims;

final class Audio360945$17
  implements TrackInfoListener
{
  final Audio360945 activity;
  final AudioItem item;

  Audio360945$17(Audio360945 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
    this.activity.removeDialog(3);
    Audio360945.clearLoadingState(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result clears artist, album and year so values from an earlier track are not shown.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // All fields are set before the dialog is prepared, because the dialog reads them.
    Audio360945.prepareTrackInfoDialog(this.activity);
    this.activity.showingTrackInfo = true;
    Audio360945.refreshTrackInfoViews(this.activity);
    this.activity.showDialog(2);
  }
}
