package com.miritix.arielsheney;

import android.widget.Toast;

final class Audio544642$19
  implements Runnable
{
  final Audio544642 activity;

  Audio544642$19(Audio544642 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is removed first. The duration argument 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
