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
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
