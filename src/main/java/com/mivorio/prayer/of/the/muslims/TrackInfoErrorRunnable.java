/*
 * Runnable for any MivorioActivity that closes dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.prayer.of.the.muslims;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable 
{
    final MivorioActivity owner;
    
    TrackInfoErrorRunnable (MivorioActivity owner)
    {
        this.owner = owner;
    }

	@Override
	public final void run()
	{
		// remove the pending dialog and report the failure
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
