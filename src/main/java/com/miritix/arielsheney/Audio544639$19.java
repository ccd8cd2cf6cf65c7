package com.miritix.arielsheney;

import android.widget.Toast;

final class Audio544639$19
  implements Runnable
{
  final Audio544639 activity;

  Audio544639$19(Audio544639 activity)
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
