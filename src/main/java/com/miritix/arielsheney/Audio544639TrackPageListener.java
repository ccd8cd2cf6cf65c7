/*
 * Passes a parsed track page for one AudioItem to the Audio544639 screen's postTrackInfo, and
 * keeps the failing HTML for two of the parse error codes.
 */
package com.miritix.arielsheney;

final class Audio544639TrackPageListener
  implements TrackPageParser.Listener
{
  final Audio544639 activity;
  final AudioItem item;

  Audio544639TrackPageListener(Audio544639 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onParsed(ShoutcastInfo page)
  {
    activity.postTrackInfo(item, page);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the failing HTML on the activity; other errors are dropped.
    if (code == -3 || code == -1) {
      // A later error with one of these codes replaces the HTML stored before.
      activity.lastBadHtml = html;
    }
  }
}
