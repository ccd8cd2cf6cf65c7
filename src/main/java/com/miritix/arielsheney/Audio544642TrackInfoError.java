/*
 * A Runnable that, when run, removes dialog 3 of its Audio544642 screen and shows a long toast
 * saying the track info could not be got.
 */
package com.miritix.arielsheney;

import android.widget.Toast;

final class Audio544642TrackInfoError
  implements Runnable
{
  final Audio544642 activity;

  Audio544642TrackInfoError(Audio544642 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
