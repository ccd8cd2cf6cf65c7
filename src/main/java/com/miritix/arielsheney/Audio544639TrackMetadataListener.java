/*
 * Receives the result of a metadata lookup for one AudioItem and shows it in dialog 2 of the
 * Audio544639 screen. The title and description always come from the item; artist, album and year
 * come from the metadata when it arrives.
 */
package com.miritix.arielsheney;

final class Audio544639TrackMetadataListener
  implements TrackMetadataListener
{
  final Audio544639 activity;
  final AudioItem item;

  Audio544639TrackMetadataListener(Audio544639 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    // Dialog 3 is removed first, and all track-info fields are set before showDialog(2).
    activity.removeDialog(3);
    activity.infoTask = null;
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
    // The shoutcast field is always blank on this path, since only file metadata is available
    // here.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    // pendingInfoItem is cleared before showDialog(2), so the screen no longer holds this item as
    // waiting when the dialog opens.
    activity.pendingInfoItem = null;
    activity.showDialog(2);
  }
}
