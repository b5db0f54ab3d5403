/*
 * Asks a CacheController for one key and waits on local broadcasts for the outcome. A DOWNLOADED
 * or ALREADY_IN_CACHE whose FROM_URI matches the key gives a LoadedTrack built from TO_PATH. An
 * ERROR status for the key, or a refused request, gives a message and a code instead. The receiver
 * registers before making the request, so no answer is missed, and unregisters on either outcome.
 * Each instance tracks one key and one listener at a time.
 */
package com.dorretec.temollaarnon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track's file through the audio cache, downloading it when it is not cached yet, and
 * tells its listener the path or why it failed.
 */
class TrackLoader extends BroadcastReceiver
{
	interface TrackLoadListener
	{
		void onTrackLoaded(LoadedTrack loadedTrack);

		void onLoadStatus(String message, int code);
	}

	private static final String BROADCAST = "com.dorretec.temollaarnon.AudioCache.broadcast.", EXTRA = "com.dorretec.temollaarnon.extra.";

	private final Context context;
	private final CacheController cache;
	private String key;
	private TrackLoadListener listener;

	TrackLoader(Context context, CacheController cache)
	{
		this.context = context;
		this.cache = cache;
	}

	/** Listens for the cache's answer about the key, then asks the cache for it. */
	void load(String key, TrackLoadListener listener)
	{
		this.key = key;
		this.listener = listener;
		IntentFilter filter = new IntentFilter(BROADCAST + "ALREADY_IN_CACHE");
		filter.addAction(BROADCAST + "DOWNLOADED");
		filter.addAction(BROADCAST + "STATUS_CHANGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
		// The code is -3 when the cache refuses the request and -1 when the download later ends in
		// ERROR. The message is formatted with the key.
		if (!cache.download(key))
			fail(R.string.unable_to_download_track, -3);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().endsWith("STATUS_CHANGE"))
		{
			// Status changes for other keys, or other statuses, are ignored and the receiver stays
			// registered.
			if (key.equals(intent.getStringExtra(EXTRA + "FILE")) && CacheItem.Status.ERROR.name().equals(intent.getStringExtra(EXTRA + "STATUS")))
				fail(R.string.error_downloading_track, -1);
		}
		else if (key.equals(intent.getStringExtra(EXTRA + "FROM_URI")))
		{
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			listener.onTrackLoaded(new LoadedTrack(intent.getStringExtra(EXTRA + "TO_PATH")));
		}
	}

	private void fail(int message, int code)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		listener.onLoadStatus(context.getString(message, key), code);
	}
}
