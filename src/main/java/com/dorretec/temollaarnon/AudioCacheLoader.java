package com.dorretec.temollaarnon;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: the audio cache helper fills this in.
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
	}
}
