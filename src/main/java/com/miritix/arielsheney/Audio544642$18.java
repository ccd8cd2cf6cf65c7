package com.miritix.arielsheney;

final class Audio544642$18
  implements Runnable
{
  final Audio544642 activity;
  final AudioItem item;

  Audio544642$18(Audio544642 activity, AudioItem item)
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
    Audio544642.access$5300(activity);
    Audio544642.access$5500(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio544642.access$5100(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
