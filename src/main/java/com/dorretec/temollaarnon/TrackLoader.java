package com.dorretec.temollaarnon;

/**
 * SKELETON: the screen helper fills this in.
 */
class TrackLoader
{
	interface TrackLoadListener
	{
		void onTrackLoaded(LoadedTrack loadedTrack);

		void onLoadStatus(String message, int code);
	}
}
