/*
 * Loads a saved audio cache map on the IntentService worker thread and registers it with
 * AudioCacheService under its file name. The outcome goes out as a local broadcast whose action
 * ends in the result and which carries every extra of the request.
 */
package com.dorretec.temollaarnon;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from its file in the app's files directory, registers it with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, with
 * FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.dorretec.temollaarnon.extra.FILENAME");
		String result = "LOADED";
		try
		{
			AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
		}
		catch (FileNotFoundException e)
		{
			// openFileInput throws FileNotFoundException for an absent file. Catching it before
			// its superclass IOException tells a missing map apart from an unreadable one.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | RuntimeException e)
		{
			// Malformed lines fail with runtime exceptions while parsing, so they also end as
			// ERROR and nothing is registered.
			result = "ERROR";
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dorretec.temollaarnon.AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
