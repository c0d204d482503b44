/*
 * Routes a stream info load for one item back to Audio360945: a loaded result goes to
 * showTrackInfo with the captured item, and an error only touches lastBadHtml, never the dialogs.
 */
package com.mivorio.prayer.of.the.muslims;

/**
 * Load callback for one item's track info; it forwards the result and records the response text on
 * some failures.
 */
final class Audio360945StreamInfoCallback
  implements StreamInfoTask.DialogCallback
{
  final Audio360945 activity;
  final AudioItem item;

  Audio360945StreamInfoCallback(Audio360945 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(ShoutcastInfo result)
  {
    // The item is the one captured at construction, not read from the screen.
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String response, int errorCode)
  {
    // Only error codes -3 and -1 keep the response in lastBadHtml; other failures change nothing
    // here.
    if ((errorCode == -3) || (errorCode == -1))
      this.activity.lastBadHtml = response;
  }
}
