/*
 * Shows the track info dialog for one item on an Audio360950 screen without tag data: after
 * closing dialog 3 and ending the wait, it keeps only the item's title and description and blanks
 * artist, album, year and Shoutcast fields.
 */
package com.mivorio.prayer.of.the.muslims;

final class SecondTrackInfoResetRunnable implements Runnable
{
    final Audio360950 owner;
    final AudioItem item;
    
    SecondTrackInfoResetRunnable (Audio360950 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopWaitingForTrackInfo();
		owner.setPlayPauseButtonState();
		
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";

		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.getTrackInfoDialogMessageFromTrackData();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio360950.DIALOG_TRACK_INFO);
	}    
}
