/*
 * Loads, expands and saves one shared playlist on a background worker. Each stage is recorded as a
 * PlaylistStatus, both in a field and in private SharedPreferences, and each result is announced
 * through local broadcasts. LOAD reads a file through a PlaylistLoader and keeps it only if it is
 * fresh enough. EXPAND rebuilds the loaded playlist with tracks from four string-array resources
 * and can go on to a save, while SAVE writes the loaded playlist to a named file. The loader and
 * expander in use sit in volatile fields, so that onStartCommand and onDestroy on the main thread
 * can reach them and cancel them.
 */
package com.dorretec.temollaarnon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand, which runs on the main thread, so it can interrupt the intent currently being
 * handled.
 */
public class PlaylistManager
extends IntentService
{
	/**
	 * The expander of the latest EXPAND, kept after it finishes. CANCEL and onDestroy call
	 * cancel() on it, and its cancelled flag decides whether an EXPAND ends as cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written by CANCEL on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest LOAD, and is replaced by a new loader for each save, so the
	 * main thread can mark whichever job is current.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Static, so the playlist is kept across service instances within the process and is shared
	 * with the static accessors.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Mirrors the value persisted under STATUS. Broadcasts read this field, not the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;


	public PlaylistManager()
	{
		super("PlaylistManager");
	}


	/**
	 * Every action name, every broadcast name and the preferences file name are built from this
	 * prefix, so changing it changes all three together.
	 */
	public static String getActionPrefix()
	{
		return "com.dorretec.temollaarnon.Audioplayer_1579083421_0496ba7b26_5442abfce3.PlaylistManager.";
	}


	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}


	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}


	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading, and isSaving counts it as saving too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Returns UNKNOWN when nothing has been stored under STATUS yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named after the action prefix without its trailing dot. Status
		// is persisted here so the static queries can read it from any context.
		SharedPreferences manager = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (manager != null && manager.contains("STATUS"))
		{
			// valueOf throws if the stored string is not a PlaylistStatus constant name.
			status = PlaylistStatus.valueOf(manager.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	/**
	 * Builds an explicit intent addressed to this service. The filename must be non-empty, because
	 * a null or empty one ends in ERROR_LOADING without any read.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, PlaylistManager.class);
		loadIntent.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILENAME", playlistFilename);
		// A max age of 0 means the file is accepted whatever its age. When the extra is absent,
		// onHandleIntent uses 86400000 ms (24 h) instead.
		loadIntent.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}


	/**
	 * The broadcast manager must exist before onHandleIntent runs, since every outcome is sent
	 * through it.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// A save in progress is not marked cancelled, so it is left to finish.
		if (status != PlaylistStatus.SAVING)
		{
			if(store != null && (store.isRunning() || store.isPending()))
				store.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
		}

		// Unlike the loader, an active expander is cancelled even while a save is running.
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}


	// handles the load, expand and save actions; cancelling is handled in onStartCommand
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Actions are compared in full, prefix included, so an intent with any other action
			// falls through every branch and does nothing.
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// LOADING is persisted before anything is read, so isLoading reports true for the
				// whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.dorretec.temollaarnon.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename))
				{
					// This local shadows the static field. The static field is replaced only
					// through setLoadedPlaylist on success, so a failed or stale load keeps the
					// previous playlist.
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

					// Cancellation is checked only after loadPlaylist returns, so a cancelled load
					// reports an error even if the file was read.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (loadedPlaylist == null)
						{
							// failure
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status is whatever loadPlaylist set: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						else
						{
							// Playlist loaded
							setLoadedPlaylist(loadedPlaylist);
							// The broadcast carries only the filename and id. Receivers read the
							// playlist itself through getLoadedPlaylist, which was set just above.
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);

						}
					}
				}
				else
				{
					// With a null filename the error broadcast has no FILENAME extra. With an
					// empty one it carries the empty string.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				// EXPANDING makes both isLoading and isSaving report true until the expansion
				// ends.
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist a previous LOAD or EXPAND left in the
				// static field. With none, it ends in ERROR_EXPANDING and the broadcast carries
				// neither filename nor id.
				Playlist playlist = getLoadedPlaylist();
				Playlist expandedPlaylist = null;
				if (playlist != null)
				{
					// Captured now so the cancelled-expansion broadcast below can name the
					// playlist.
					final String playlistId = playlist.id;
					// Callers must supply all four array IDs. A missing extra leaves 0, and
					// getStringArray throws for that ID.
					final int playlistFileResId = intent.getIntExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILES_RES_ID", 0);
					final int playlistTitlesResId = intent.getIntExtra("com.dorretec.temollaarnon.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int playlistDescriptionsResId = intent.getIntExtra("com.dorretec.temollaarnon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int playlistTrackTypesResId = intent.getIntExtra("com.dorretec.temollaarnon.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILENAME");
					// Only the empty string is excluded here. A null filename still sets the flag,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dorretec.temollaarnon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL that arrived before this intent was dequeued returns here, before
					// any resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// A new expander is made for every EXPAND and seeded with the
								// current playlist's id, title, description, artwork, author and
								// category before tracks are added.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null)
								{
									// All four lookups run before addTracks, so an invalid
									// resource ID throws before any track is added.
									String[] expansionFiles = res.getStringArray(playlistFileResId);
									String[] expansionTitles = res.getStringArray(playlistTitlesResId);
									String[] expansionDescriptions = res.getStringArray(playlistDescriptionsResId);
									String[] expansionTrackTypes = res.getStringArray(playlistTrackTypesResId);
									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expandedPlaylist = expander.addTracks(expansionFiles, expansionTitles, expansionDescriptions, expansionTrackTypes).build();
								}
							}
						}
					}

					// CANCEL and onDestroy call cancel() on this same expander, and this check is
					// what turns that into CANCELLED_EXPANDING instead of EXPANDED.
					if (expander == null || !expander.isCancelled())
					{
						if (expandedPlaylist != null)
						{
							// The order is status, then AudioService, then the static field, then
							// the broadcast, so PLAYLIST_EXPANDED receivers already find the
							// expanded playlist through getLoadedPlaylist.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							setLoadedPlaylist(expandedPlaylist);
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);

							// The save runs after the EXPANDED broadcast, so the persisted status
							// moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist.id);
						}
					}
					else // playlist expansion was cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// SAVING is set here and again inside savePlaylist. With no loaded playlist, the
				// save fails at once with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Called on the main thread for every startService, before super queues the intent, so only
	 * here can CANCEL reach a job that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Never reset in this instance, so any LOAD or EXPAND still queued on it reports
				// as cancelled.
				cancelled = true;
				if (store != null)
				{
					store.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// The CANCEL intent is still queued after this and reaches onHandleIntent, where
				// it does nothing.
				stopSelf();
			}
		}

		// super queues every intent, CANCEL included, and its return value is passed back
		// unchanged.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Returns the playlist only when it loaded, was not cancelled and is fresh enough; every other
	 * path returns null with the reason left in status. A cancelled load sets no status here, so
	 * LOADING stays until onHandleIntent replaces it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
	{
		Playlist playlist = null;
		// Assigned to the field before load starts, so a CANCEL that arrives during the read can
		// reach this loader.
		store =  new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				// Captured before load so the time spent reading does not add to the playlist's
				// age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) // if the loading wasn't cancelled and didn't fail
				{
					long playlistAge = now - store.timestamp;
					// A future timestamp (negative age) counts as stale. Example: maxAge 86400000
					// with a file saved 25 h ago gives STALE and a null result.
					if (maxAgeInMilliseconds <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeInMilliseconds))
					{
						// createPlaylist runs only for an accepted file, and AudioService is told
						// about it before onHandleIntent broadcasts PLAYLIST_LOADED.
						playlist = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (store.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader, so a CANCEL during the save marks this saver.
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null)
			{
				return;
			}
			try
			{
				// Success returns early. An IOException falls through to the shared failure code
				// below.
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// something went wrong if got here
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}


	/**
	 * Every status change in this class goes through here, which keeps the field and the stored
	 * value equal.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}


	private void saveStatus(String statusKey, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(statusKey, status.name());
				// commit writes before returning, so getStatus on another thread sees the new
				// value immediately.
				editor.commit();
			}
		}
	}


	/**
	 * Null arguments leave their extras out, so receivers must treat FILENAME and PLAYLIST_ID as
	 * optional.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, which tells receivers which stage failed.
		broadcast.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

}
