/*
 * Ends a failed track info wait by closing the loading dialog and showing a long toast over the
 * screen; no track info field changes.
 */
package com.mivorio.prayer.of.the.muslims;

import android.widget.Toast;

final class Audio360945TrackInfoErrorRunnable
  implements Runnable
{
  final Audio360945 activity;

  Audio360945TrackInfoErrorRunnable(Audio360945 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio360945.AUDIO_LOAD_METADATA_DIALOG);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
