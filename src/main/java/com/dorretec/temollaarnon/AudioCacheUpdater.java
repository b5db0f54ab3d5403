/*
 * Marks one key as downloaded in a cache map and writes the map back, on the IntentService worker.
 * It uses the registered map when there is one, so that map's statusListener hears of the change.
 */
package com.dorretec.temollaarnon;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for (SET_DOWNLOADED): KEY is
 * marked cached and DOWNLOADED at PATH in the map registered under AUDIO_CACHE_FILENAME, else the
 * one read from that file, and the map is written back. Runs in the foreground like the saver and
 * broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.showForeground(this);
		return (super.onStartCommand(intent, flags, startId));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.dorretec.temollaarnon.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dorretec.temollaarnon.extra.KEY");
		String result = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			// A map read here is not registered, so the change lives only in the file. A missing
			// file throws and ends as ERROR.
			if (map == null)
				map = AudioCacheMap.load(this, fileName);

			map.setItemPath(key, intent.getStringExtra("com.dorretec.temollaarnon.extra.PATH"));
			map.setItemFlag(key, true);
			map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
			// Saving comes after all three setters, so the file holds path, flag and status
			// together.
			map.save(this, fileName);
			result = "SAVED";
		}
		catch (IOException | RuntimeException e)
		{
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dorretec.temollaarnon.AudioCacheUpdater.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
