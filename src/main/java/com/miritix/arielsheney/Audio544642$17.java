package com.miritix.arielsheney;

final class Audio544642$17
  implements TrackMetadataListener
{
  final Audio544642 activity;
  final AudioItem item;

  Audio544642$17(Audio544642 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    // Dialog 3 is removed first, and all track-info fields are set before showDialog(2).
    activity.removeDialog(3);
    Audio544642.access$5300(activity);
    activity.trackInfoTitle = item.title;
    if (metadata != null)
    {
      activity.trackInfoArtist = metadata.artist;
      activity.trackInfoAlbum = metadata.album;
      activity.trackInfoYear = metadata.year;
    }
    else
    {
      // Missing metadata blanks artist, album and year so earlier values don't linger.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio544642.access$5100(activity);
    activity.showingTrackInfo = true;
    Audio544642.access$5500(activity);
    activity.showDialog(2);
  }
}
