/*
 * A Runnable that fills the Audio544639 screen's track-info fields from an AudioItem alone and
 * then opens dialog 2 with them.
 */
package com.miritix.arielsheney;

final class Audio544639TrackInfoFallback
  implements Runnable
{
  final Audio544639 activity;
  final AudioItem item;

  Audio544639TrackInfoFallback(Audio544639 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Fallback without metadata: dialog 2 shows only title and description, with the other fields
    // blanked.
    activity.removeDialog(3);
    // Clearing infoTask and pendingInfoItem drops the screen's references to this lookup before
    // the dialog is shown.
    activity.infoTask = null;
    activity.pendingInfoItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
