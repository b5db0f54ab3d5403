/*
 * Plays one file at a time with a MediaPlayer: every start releases the previous player and
 * prepares a new one synchronously. The playlist reference, replaced whole by both callbacks, is
 * read only when playback starts.
 */
package com.dorretec.temollaarnon;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service: plays the file whose path it is started with, looping when the playlist
 * that playback follows is set to repeat.
 */
public class AudioService extends Service
{
	static final String EXTRA_PATH = "com.dorretec.temollaarnon.extra.PATH";

	private static volatile Playlist playlist;
	MediaPlayer player;

	static void onPlaylistLoaded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (player != null)
			player.release();
		player = new MediaPlayer();
		try
		{
			player.setDataSource(intent.getStringExtra(EXTRA_PATH));
			// Repeat is read once here, so changing it later does not affect the player already
			// running.
			player.setLooping((playlist != null) && playlist.repeat);
			player.prepare();
			player.start();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// The service is not restarted after its process is killed.
		return (START_NOT_STICKY);
	}

	@Override
	public void onDestroy()
	{
		if (player != null)
			player.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return (null);
	}
}
