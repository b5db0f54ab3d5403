/*
 * Holds the cached file path that AudioService is started with.
 */
package com.dorretec.temollaarnon;

/**
 * A track whose file is in the cache, ready to play.
 */
public class LoadedTrack
{
	public final String path;

	public LoadedTrack(String path)
	{
		this.path = path;
	}
}
