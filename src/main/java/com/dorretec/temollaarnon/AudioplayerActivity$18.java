package com.dorretec.temollaarnon;

final class AudioplayerActivity$18
  implements Runnable
{
  final AudioplayerActivity activity;
  final AudioItem item;
  
  AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Fallback that shows the details dialog with only title and path when track info cannot be
   * obtained.
   */
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    AudioplayerActivity.access$5300(activity);
    AudioplayerActivity.access$5500(activity);
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackDetails = "";
    activity.trackPath = item.path;
    AudioplayerActivity.access$5100(activity);
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
