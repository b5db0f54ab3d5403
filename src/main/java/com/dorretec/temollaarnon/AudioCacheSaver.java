/*
 * Writes an in-memory cache map back to its file on the IntentService worker. onStartCommand runs
 * on the main thread for each request before it is queued, so the foreground notification is up
 * before any work starts. AudioCacheUpdater uses the same showForeground. Only FILENAME travels
 * with the result broadcast.
 */
package com.dorretec.temollaarnon;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file, in the foreground since it is
 * started with startForegroundService, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Puts the service in the foreground on the audio_cache channel, made if missing.
	 */
	static void showForeground(Service service)
	{
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = service.getString(R.string.audio_manager_notification_channel);
		// Notification channels exist from Android O on. The channel is made once and found again
		// on later calls.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (manager.getNotificationChannel("audio_cache") == null))
			manager.createNotificationChannel(new NotificationChannel("audio_cache", title, NotificationManager.IMPORTANCE_LOW));

		// A service started with startForegroundService must call startForeground soon afterwards,
		// or the system stops it.
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(title).build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		showForeground(this);
		return (super.onStartCommand(intent, flags, startId));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.dorretec.temollaarnon.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		try
		{
			// When no map is registered under the name, the result is ERROR and the file is left
			// untouched.
			if (map != null)
			{
				map.save(this, fileName);
				result = "SAVED";
			}
		}
		catch (IOException e)
		{
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dorretec.temollaarnon.AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.dorretec.temollaarnon.extra.FILENAME", fileName));
	}
}
