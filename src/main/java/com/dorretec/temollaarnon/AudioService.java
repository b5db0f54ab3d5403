package com.dorretec.temollaarnon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: the screen helper fills this in.
 */
public class AudioService extends Service
{
	static void onPlaylistLoaded(Playlist playlist) { }

	static void onPlaylistExpanded(Playlist playlist) { }

	@Override
	public IBinder onBind(Intent intent)
	{
		return (null);
	}
}
