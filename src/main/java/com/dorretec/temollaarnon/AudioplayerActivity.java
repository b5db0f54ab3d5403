/*
 * Connects the track list to the playlist manager, the audio cache and the playback service.
 * onCreate registers for playlist broadcasts, starts and binds the cache service, and asks for the
 * saved playlist; a missing one is expanded from resource arrays. A tap loads the track through
 * TrackLoader, and PlayWhenLoaded then starts AudioService with the cached path. A long tap fills
 * the track fields that onCreateDialog reads to build dialog 2, while dialog 3 and a time-out
 * cover the wait.
 */
package com.dorretec.temollaarnon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's main screen: lists the playlist's tracks in a grid, plays a tapped track through the
 * audio cache and AudioService, and shows a long-tapped track's details in dialog 2.
 */
public class AudioplayerActivity extends Activity
{
	/**
	 * Prefix of the playlist manager's extra keys: each key is this prefix plus a name such as
	 * FILENAME.
	 */
	private static final String EXTRA = "com.dorretec.temollaarnon.PlaylistManager.extra.";

	String trackErrorMessage;
	/**
	 * Filled by ShowTrackDetails or ShowTitleAndPath, and read by onCreateDialog when it builds
	 * dialog 2.
	 */
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackDetails, trackPath;
	/**
	 * Stays false until one of those has filled the fields; until then onCreateDialog gives no
	 * dialog 2.
	 */
	boolean trackInfoReady;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Only the last posted time-out is held, and that is the one cancelInfoTimeout removes.
	 */
	private Runnable infoTimeout;
	/**
	 * Null until the cache service connects, and null again after it disconnects.
	 */
	private CacheController cache;
	private List<AudioItem> tracks = new ArrayList<>();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LocalBroadcastManager delivers on the main thread, so the list and the adapter
			// change there. LOADED and EXPANDED both take the current playlist's own track list,
			// not a copy.
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED"))
				expandPlaylist();
			else
			{
				tracks = AudioplayerPlaylistManager.getCurrentPlaylist().tracks;
				adapter.notifyDataSetChanged();
			}
		}
	};

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is a ServiceBinder that hands out the service as a CacheController. The
			// cache is then pointed at the file named by the audio_cache_file resource.
			cache = ((ServiceBinder<CacheController>) binder).getService();
			cache.switchFile(getString(R.string.audio_cache_file));
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cache = null;
		}
	};

	private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
	{
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return (new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false)) { });
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			AudioItem item = tracks.get(position);
			((TextView) holder.itemView.findViewById(R.id.track_title)).setText(item.title);
			// Each tap builds a new TrackLoader on the cache as it stands at that moment.
			holder.itemView.setOnClickListener(v -> new TrackLoader(AudioplayerActivity.this, cache).load(item.path, new PlayWhenLoaded(AudioplayerActivity.this, item)));
			// showDetails always returns true, which marks the long tap as handled, so no click
			// follows it.
			holder.itemView.setOnLongClickListener(v -> showDetails(item));
		}

		@Override
		public int getItemCount()
		{
			return (tracks.size());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		RecyclerView list = findViewById(R.id.track_list);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		list.setAdapter(adapter);

		String prefix = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load starts, because local broadcasts sent before
		// registration are not delivered later.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		// The service is started as well as bound, so it keeps running after onDestroy unbinds.
		startService(new Intent("com.dorretec.temollaarnon.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
		// The result reaches playlistReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		startService(AudioplayerPlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(connection);
		super.onDestroy();
	}

	/** No saved playlist: a new one is filled from the track arrays and saved. */
	private void expandPlaylist()
	{
		// The current playlist becomes a new one with only an id and a title. The EXPAND request
		// passes the four string-array resource ids and asks for the result to be saved under the
		// file the load used.
		AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
		Intent intent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null, this, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra(EXTRA + "FILENAME", getString(R.string.playlist_file));
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/**
	 * An uncached track shows title and path at once; a cached one has its file's details read off
	 * the main thread while dialog 3 shows, with InfoTimeout as the time-out.
	 */
	private boolean showDetails(AudioItem item)
	{
		if (!cache.isFileCached(item.path))
		{
			new ShowTitleAndPath(this, item).run();
			return (true);
		}
		// Dialog 3 shows progress while the file is read. The time-out fires after 10000 ms, that
		// is 10 s, unless ShowTrackDetails removes it first.
		showDialog(3);
		infoTimeout = new InfoTimeout(this);
		handler.postDelayed(infoTimeout, 10000);
		// The path is read here on the main thread, so the worker thread touches only the file.
		String filePath = cache.getFilePath(item.path);
		TrackInfoListener listener = new ShowTrackDetails(this, item);
		new Thread(() ->
		{
			TrackInfo info = readTrackInfo(filePath);
			// The result is posted back so that the listener changes fields and dialogs on the
			// main thread.
			handler.post(() -> listener.onTrackInfo(info));
		}).start();
		return (true);
	}

	/** Null when the file can't be read. */
	private static TrackInfo readTrackInfo(String filePath)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// An unreadable file makes setDataSource throw a runtime exception, which gives null.
			// A missing tag gives a null field, which buildTrackDetails skips.
			retriever.setDataSource(filePath);
			TrackInfo info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			return (info);
		}
		catch (RuntimeException e)
		{
			return (null);
		}
		finally
		{
			// release runs on every path, and an IOException from it is ignored.
			try { retriever.release(); }
			catch (IOException e) { }
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 3)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			return (dialog);
		}
		if ((id == 2) && trackInfoReady)
		{
			// Details "A\nB" with path "/x.mp3" give "A\nB\n/x.mp3"; with no details, only the
			// path shows.
			String message = trackDetails.isEmpty() ? trackPath : trackDetails + "\n" + trackPath;
			return (new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(message).setPositiveButton(android.R.string.ok, null).create());
		}
		return (null);
	}

	private void playTrack(LoadedTrack track)
	{
		// Each start makes AudioService drop its current player for this track.
		startService(new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_PATH, track.path));
	}

	private void cancelInfoTimeout()
	{
		handler.removeCallbacks(infoTimeout);
	}

	private void buildTrackDetails()
	{
		List<String> details = new ArrayList<>();
		// Null and empty parts are skipped: artist "A", album "" and genre "G" give "A\nG".
		for (String detail : new String[] { trackArtist, trackAlbum, trackGenre })
			if (!TextUtils.isEmpty(detail))
				details.add(detail);
		trackDetails = TextUtils.join("\n", details);
	}

	/** Plays a track once the cache has it, and keeps the message of a failed load. */
	static final class PlayWhenLoaded
		implements TrackLoader.TrackLoadListener
	{
		final AudioplayerActivity activity;
		final AudioItem item;

		PlayWhenLoaded(AudioplayerActivity activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackLoaded(LoadedTrack loadedTrack)
		{
			activity.playTrack(loadedTrack);
		}

		@Override
		public final void onLoadStatus(String message, int code)
		{
			// Only codes -3 and -1 record the message; all other codes are ignored.
			if ((code == -3) || (code == -1)) {
				activity.trackErrorMessage = message;
			}
		}
	}

	/** Shows a cached track's details, as read from its file, in dialog 2. */
	static final class ShowTrackDetails
		implements TrackInfoListener
	{
		final AudioplayerActivity activity;
		final AudioItem item;

		ShowTrackDetails(AudioplayerActivity activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// Closes dialog 3 before showing the details in dialog 2.
			activity.removeDialog(3);
			activity.cancelInfoTimeout();
			activity.trackTitle = item.title;
			// A null result from readTrackInfo leaves the details blank, so only the path is
			// shown.
			if (trackInfo != null)
			{
				activity.trackArtist = trackInfo.artist;
				activity.trackAlbum = trackInfo.album;
				activity.trackGenre = trackInfo.genre;
			}
			else
			{
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackGenre = "";
			}
			activity.trackDetails = "";
			activity.trackPath = item.path;
			activity.buildTrackDetails();
			// Set before dialog 2 opens so it finds the fields already filled.
			activity.trackInfoReady = true;
			// A managed dialog is reused by its id once created. Removing dialog 2 first makes
			// onCreateDialog build it again from the new fields.
			activity.removeDialog(2);
			activity.showDialog(2);
		}
	}

	static final class ShowTitleAndPath
		implements Runnable
	{
		final AudioplayerActivity activity;
		final AudioItem item;

		ShowTitleAndPath(AudioplayerActivity activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Fallback that shows the details dialog with only title and path when track info cannot be
		 * obtained.
		 */
		@Override
		public final void run()
		{
			// Clears any progress dialog, pending time-out and old dialog 2 before filling in
			// title and path. The blank details make buildTrackDetails give an empty string, so
			// the message is the path alone.
			activity.removeDialog(3);
			activity.cancelInfoTimeout();
			activity.removeDialog(2);
			activity.trackTitle = item.title;
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
			activity.trackDetails = "";
			activity.trackPath = item.path;
			activity.buildTrackDetails();
			activity.trackInfoReady = true;
			activity.showDialog(2);
		}
	}

	/** Closes dialog 3 and says so when a track's details take too long. */
	static final class InfoTimeout
		implements Runnable
	{
		final AudioplayerActivity activity;

		InfoTimeout(AudioplayerActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			// Only dialog 3 is closed. A result that still arrives later opens dialog 2 through
			// ShowTrackDetails.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
