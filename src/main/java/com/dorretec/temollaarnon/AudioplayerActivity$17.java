package com.dorretec.temollaarnon;

final class AudioplayerActivity$17
  implements TrackInfoListener
{
  final AudioplayerActivity activity;
  final AudioItem item;
  
  AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes dialog 3 before showing the details in dialog 2.
    activity.removeDialog(3);
    AudioplayerActivity.access$5300(activity);
    activity.trackTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackGenre = trackInfo.genre;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    activity.trackDetails = "";
    activity.trackPath = item.path;
    AudioplayerActivity.access$5100(activity);
    // Set before dialog 2 opens so it finds the fields already filled.
    activity.trackInfoReady = true;
    AudioplayerActivity.access$5500(activity);
    activity.showDialog(2);
  }
}
