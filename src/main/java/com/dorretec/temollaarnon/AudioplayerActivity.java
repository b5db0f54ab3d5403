package com.dorretec.temollaarnon;

import android.app.Activity;

/**
 * SKELETON: the screen helper fills this in.
 */
public class AudioplayerActivity extends Activity
{
	String trackErrorMessage;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackDetails, trackPath;
	boolean trackInfoReady;

	static void access$3300(AudioplayerActivity activity, AudioItem item, LoadedTrack loadedTrack) { }
	static void access$5100(AudioplayerActivity activity) { }
	static void access$5300(AudioplayerActivity activity) { }
	static void access$5500(AudioplayerActivity activity) { }
}
