package com.mivorio.prayer.of.the.muslims;

/**
 * Binds one AudioItem to its Audio360950 owner, so Shoutcast info results show that item's
 * track info.
 */
final class SecondAudioLoadListener implements StreamInfoTask.DialogCallback
{
    final Audio360950 owner;
    final AudioItem item;
    
    SecondAudioLoadListener (Audio360950 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is silently
		// ignored.
		switch (code)
		{
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
