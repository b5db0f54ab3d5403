package com.dorretec.temollaarnon;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: the audio cache helper fills this in.
 */
public class FileDownloader extends IntentService
{
	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
	}
}
