/*
 * A plain mutable record that AudioCacheMap writes and saves. A new item has an empty path, size
 * 0, is not cached and is READY.
 */
package com.dorretec.temollaarnon;

/**
 * One entry of an AudioCacheMap: where its file is, how big it is, whether the file is cached,
 * and the status of its download.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public int size;
	public boolean cached;
	public Status status = Status.READY;

	public static CacheItem empty()
	{
		return (new CacheItem());
	}
}
