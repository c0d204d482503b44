/*
 * On an Audio360946 screen, closes the loading dialog and clears the pending task and item, then
 * shows the track info dialog for one item with only its title and description, empty tag fields
 * and scroll reset to 0.
 */
package com.mivorio.prayer.of.the.muslims;

final class TrackInfoResetRunnable implements Runnable
{
    final Audio360946 owner;
    final AudioItem item;
    
    TrackInfoResetRunnable (Audio360946 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run()
	{
		owner.removeDialog(Audio360946.DIALOG_LOAD_TRACK_INFO);
		owner.pendingTask = null;
		owner.pendingItem = null;
		
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";

		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio360946.DIALOG_TRACK_INFO);
	}    
}
