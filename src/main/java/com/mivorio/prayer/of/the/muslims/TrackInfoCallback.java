package com.mivorio.prayer.of.the.muslims;

final class TrackInfoCallback implements TrackInfoListener 
{
    final Audio360946 owner;
    final AudioItem item;
    
    TrackInfoCallback (Audio360946 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// get title info and make the title
		owner.removeDialog(3);
		owner.setClientTitleInternal();
		owner.trackTitle = item.title;
		// A null info still shows the dialog, with artist, album and year blanked rather than left
		// over from an earlier track.
		if (info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} 
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		// Build the message only after every track field above is set, since showDialog(2)
		// displays it.
		owner.getTrackInfoDialogMessageFromTrackData();
		owner.showingTrackInfo = true;
		owner.setPlayPauseButtonState();
		owner.showDialog(2);
	}    
}
