/*
 * Receives tag data for one AudioItem and shows it on an Audio360950 screen: it closes dialog 3,
 * ends the wait, fills the owner's track fields from the tags and the item, and opens the track
 * info dialog.
 */
package com.mivorio.prayer.of.the.muslims;

final class SecondTrackInfoCallback implements TrackInfoTask.Listener 
{
    final Audio360950 owner;
    final AudioItem item;
    
    SecondTrackInfoCallback (Audio360950 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year)
	{
		// get title info and make the title
		owner.removeDialog(3);
		owner.stopWaitingForTrackInfo();
		// The title argument is not used; the dialog always shows the item's own title.
		owner.trackTitle = item.title;
		// If any tag is non-null all three are kept, nulls included; only all-null tags become
		// empty strings.
		if (artist != null || album != null || year != null)
		{
			owner.trackArtist = artist;
			owner.trackAlbum = album;
			owner.trackYear = year;
		} 
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.getTrackInfoDialogMessageFromTrackData();
		owner.showingTrackInfo = true;
		owner.setPlayPauseButtonState();
		owner.showDialog(Audio360950.DIALOG_TRACK_INFO);
	}    
}
