/*
 * The cache operations the screen relies on: choosing a cache file, starting a download by key,
 * and asking whether a key's file is cached and where it is.
 */
package com.dorretec.temollaarnon;

/**
 * What the screen asks of the audio cache. AudioCacheService implements it and hands itself out
 * through its ServiceBinder.
 */
public interface CacheController
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}

	void switchFile(String fileName);

	boolean download(String key);

	boolean isFileCached(String key);

	String getFilePath(String key);
}
