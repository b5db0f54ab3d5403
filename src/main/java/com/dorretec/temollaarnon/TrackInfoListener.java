/*
 * Has a single method, so a lambda can implement it.
 */
package com.dorretec.temollaarnon;

/**
 * Told the details of a track, or null when its file could not be read.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo trackInfo);
}
