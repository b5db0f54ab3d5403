/*
 * Holds a playlist's tracks and playback state, and offers two ways to obtain one. PlaylistLoader
 * round-trips a playlist through a file of JSON lines and reports its progress in a volatile state
 * that another thread may set to CANCELLED. PlaylistExpander builds a playlist from parallel
 * arrays, and its build copies the expander's own fields onto it.
 */
package com.dorretec.temollaarnon;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks, what it is and where playback stands in it. PlaylistLoader keeps it in
 * an app file, PlaylistExpander builds one from track arrays.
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
	/**
	 * Read by AudioService when playback starts, to decide whether to loop.
	 */
	public boolean repeat;
	public boolean shuffle;
	public int position;

	public Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	/**
	 * Saves a playlist to an app file and loads it back: a line of JSON for the playlist and the
	 * time of saving, then a line for each track. A load stops when its state is set to CANCELLED.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderStatus
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile, so a CANCELLED set by another thread is seen by the load loop.
		 */
		public volatile LoaderStatus state = LoaderStatus.PENDING;
		public long timestamp;
		/**
		 * Either given to the constructor for saving, or set by a load that reads every line.
		 */
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when the file is absent, IOException when it can't be read. */
		public void load(Context context, String fileName) throws IOException
		{
			// Only a PENDING loader moves to RUNNING. A loader already cancelled keeps its state
			// and stops at the first track line.
			if (state == LoaderStatus.PENDING)
				state = LoaderStatus.RUNNING;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)))
			{
				// An empty file makes readLine return null, which becomes the text "null". That is
				// no JSON object, so it throws and ends as IOException.
				JSONObject head = new JSONObject(String.valueOf(reader.readLine()));
				// Absent text keys give null, while the four playback keys and timestamp are
				// required.
				Playlist loaded = new Playlist(head.optString("id", null), head.optString("title", null));
				loaded.description = head.optString("description", null);
				loaded.artwork = head.optString("artwork", null);
				loaded.author = head.optString("author", null);
				loaded.category = head.optString("category", null);
				loaded.currentTrack = head.getInt("currentTrack");
				loaded.repeat = head.getBoolean("repeat");
				loaded.shuffle = head.getBoolean("shuffle");
				loaded.position = head.getInt("position");
				timestamp = head.getLong("timestamp");
				String line;
				while ((line = reader.readLine()) != null)
				{
					// A cancel between lines returns without setting playlist, which leaves any
					// earlier playlist in place.
					if (isCancelled())
						return;
					JSONObject track = new JSONObject(line);
					loaded.tracks.add(new AudioItem(track.optString("path", null), track.optString("title", null), track.optString("description", null), track.optString("trackType", null)));
				}
				playlist = loaded;
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			finally
			{
				// Only a load still RUNNING is settled here: DONE when playlist is set, FAILED
				// otherwise.
				if (state == LoaderStatus.RUNNING)
					state = (playlist == null) ? LoaderStatus.FAILED : LoaderStatus.DONE;
			}
		}

		/** Writes the playlist with the time of saving, which becomes the timestamp. */
		public void save(Context context, String fileName) throws IOException
		{
			// The same timestamp goes into the file, so a later load reads this value back.
			timestamp = System.currentTimeMillis();
			// Set to RUNNING whatever the earlier state was, CANCELLED included.
			state = LoaderStatus.RUNNING;
			Playlist p = playlist;
			try
			{
				try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8))
				{
					// JSONObject.put drops a key whose value is null, so a null field is left out
					// and loads back as null through optString's fallback.
					writer.write(new JSONObject().put("timestamp", timestamp).put("id", p.id).put("title", p.title).put("description", p.description).put("artwork", p.artwork).put("author", p.author).put("category", p.category).put("currentTrack", p.currentTrack).put("repeat", p.repeat).put("shuffle", p.shuffle).put("position", p.position) + "\n");
					for (AudioItem t : p.tracks)
						writer.write(new JSONObject().put("path", t.path).put("title", t.title).put("description", t.description).put("trackType", t.trackType) + "\n");
				}
				// Reached only after the writer is closed, so DONE means the file is complete.
				state = LoaderStatus.DONE;
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			finally
			{
				// An exception from opening, writing or closing leaves the state FAILED.
				if (state == LoaderStatus.RUNNING)
					state = LoaderStatus.FAILED;
			}
		}

		/** The playlist that load read. */
		public Playlist createPlaylist(Context context)
		{
			return (playlist);
		}

		public boolean isRunning()
		{
			return (state == LoaderStatus.RUNNING);
		}

		public boolean isPending()
		{
			return (state == LoaderStatus.PENDING);
		}

		public boolean isCancelled()
		{
			return (state == LoaderStatus.CANCELLED);
		}

		public boolean hasFailed()
		{
			return (state == LoaderStatus.FAILED);
		}
	}

	/**
	 * Builds a playlist of the given id and title from parallel arrays of track files, titles,
	 * descriptions and types, with the playback state and details set on it. cancel may come
	 * from another thread; adding tracks stops then.
	 */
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
		private final Playlist playlist;
		/**
		 * Volatile, so a cancel from another thread stops the add loop and is seen by the status
		 * checks.
		 */
		private volatile boolean started, built, cancelled;

		public PlaylistExpander(String id, String title)
		{
			playlist = new Playlist(id, title);
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			started = true;
			// The length of files sets the count, and the other arrays must be at least as long. A
			// cancel is seen before each track, so it can leave a partial list; a second call
			// appends to the list.
			for (int i = 0; (i < files.length) && (!cancelled); i++)
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			return (this);
		}

		public Playlist build()
		{
			// Copies the expander's fields as they are at this moment. Each call returns the same
			// Playlist, so later changes need another build.
			playlist.currentTrack = currentTrack;
			playlist.repeat = repeat;
			playlist.shuffle = shuffle;
			playlist.position = position;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.author = author;
			playlist.category = category;
			built = true;
			return (playlist);
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return (cancelled);
		}

		public boolean isRunning()
		{
			// Running from the first addTracks until build or cancel; pending until addTracks or
			// cancel.
			return (started && (!built) && (!cancelled));
		}

		public boolean isPending()
		{
			return ((!started) && (!cancelled));
		}
	}
}
