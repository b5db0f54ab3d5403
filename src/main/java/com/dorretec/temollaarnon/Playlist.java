package com.dorretec.temollaarnon;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * SKELETON: the playlist helper fills this in.
 */
public class Playlist
{
	public String id;
	public String title;
	public String description = "";
	public String artwork = "";
	public String author = "";
	public String category = "";
	public final List<AudioItem> tracks = new ArrayList<>();
	public int currentTrack;
	public boolean repeat;
	public boolean shuffle;
	public int position;

	public Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	public static class PlaylistLoader
	{
		public enum LoaderStatus
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public volatile LoaderStatus state = LoaderStatus.PENDING;
		public long timestamp;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
		}

		public void load(Context context, String fileName) throws IOException { }
		public void save(Context context, String fileName) throws IOException { }
		public Playlist createPlaylist(Context context) { return null; }
		public boolean isRunning() { return false; }
		public boolean isPending() { return false; }
		public boolean isCancelled() { return false; }
		public boolean hasFailed() { return false; }
	}

	public static class PlaylistExpander
	{
		public int currentTrack;
		public boolean repeat;
		public boolean shuffle;
		public int position;
		public String description = "";
		public String artwork = "";
		public String author = "";
		public String category = "";

		public PlaylistExpander(String id, String title)
		{
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
		public Playlist build() { return null; }
		public void cancel() { }
		public boolean isCancelled() { return false; }
		public boolean isRunning() { return false; }
		public boolean isPending() { return false; }
	}
}
