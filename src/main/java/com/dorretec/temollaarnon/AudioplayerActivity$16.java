package com.dorretec.temollaarnon;

final class AudioplayerActivity$16
  implements TrackLoader.TrackLoadListener
{
  final AudioplayerActivity activity;
  final AudioItem item;
  
  AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackLoaded(LoadedTrack loadedTrack)
  {
    AudioplayerActivity.access$3300(activity, item, loadedTrack);
  }
  
  @Override
  public final void onLoadStatus(String message, int code)
  {
    // Only codes -3 and -1 record the message; all other codes are ignored.
    if ((code == -3) || (code == -1)) {
      activity.trackErrorMessage = message;
    }
  }
}
