/*
 * Track tag listener for either an Audio360946 or an Audio360963 screen; each constructor sets one
 * of owner and audio and leaves the other null. onTrackInfo picks the path from that, then closes
 * the loading dialog, clears the pending task and item, fills the screen's track fields from the
 * tags and the item, resets scroll to 0 and shows the track info dialog.
 */
package com.mivorio.prayer.of.the.muslims;

final class TrackInfoCallback implements TrackInfoTask.Listener 
{
    final Audio360946 owner;
    final Audio360963 audio;
    final AudioItem item;
    
    TrackInfoCallback (Audio360946 owner, AudioItem item)
    {
        this.owner = owner;
        this.audio = null;
        this.item = item;
    }

    TrackInfoCallback (Audio360963 audio, AudioItem item)
    {
        this.owner = null;
        this.audio = audio;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year)
	{
		// owner is null only after the Audio360963 constructor, so this branch never runs for an
		// Audio360946 screen.
		if (owner == null)
		{
			onTrackInfoForAudio(artist, album, year);
			return;
		}
		// get title info and make the title
		owner.removeDialog(Audio360946.DIALOG_LOAD_TRACK_INFO);
		owner.pendingTask = null;
		owner.pendingItem = null;
		// The title argument is ignored here and in onTrackInfoForAudio; the item's title is
		// shown.
		owner.trackTitle = item.title;
		// Tags are kept as given, nulls included, if any one is non-null; only all-null tags
		// become empty strings.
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

		// Scroll position reset to 0 for the new track.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio360946.DIALOG_TRACK_INFO);
	}    

	// The same for an Audio360963 owner, whose fields are named trackInfo*.
	private void onTrackInfoForAudio(String artist, String album, String year)
	{
		audio.removeDialog(Audio360963.DIALOG_PROGRESS);
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		if (artist != null || album != null || year != null)
		{
			audio.trackInfoArtist = artist;
			audio.trackInfoAlbum = album;
			audio.trackInfoYear = year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.scrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio360963.DIALOG_TRACK_INFO);
	}
}
