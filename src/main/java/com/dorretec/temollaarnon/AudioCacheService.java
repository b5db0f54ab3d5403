/*
 * Keeps the audio cache map of the current cache file in memory and runs downloads, saves and
 * loads for it by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. Requests arrive as onStartCommand actions or as CacheController
 * calls on the bound service. Results come back as local broadcasts to four receivers registered
 * in onCreate; these update the map and send matching AudioCache broadcasts to the rest of the
 * app. Maps are registered by file name in the static cacheMaps registry so a file's map can be
 * found by name, and a load of a file still being saved is held back until the saver reports.
 * pendingDownloads and downloadCount keep one foreground notification up while downloads run, and
 * when the count reaches zero any change stamped after the last save start is saved.
 */
package com.dorretec.temollaarnon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through the actions in onStartCommand, and as a bound
 * CacheController whose calls act on the same currentMap; onBind hands out a binder wrapping this
 * instance.
 */
public class AudioCacheService extends Service implements CacheController
{
	/**
	 * Each receiver is created and registered once in onCreate, then unregistered and set to null
	 * in onDestroy; the null checks in onCreate stop a receiver from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * currentFileName starts empty, which switchFile reads as no file chosen yet. saveFileName and
	 * loadFileName hold the file a saver or loader is running for, or empty when none, and stop a
	 * second saver or loader for the same name. pendingLoadFileName holds a load held back until
	 * the save of that same file reports back.
	 */
	private String currentFileName = "", saveFileName, loadFileName, pendingLoadFileName = "";
	/**
	 * Registry of maps by cache file name, shared by every instance because it is static.
	 * startSaver registers a map here before starting a saver, and applyCurrentFile and
	 * adoptLoadedMap look maps up here by name, so only the file name travels in the intents.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * The cache counts as unsaved while lastChangeTime > lastSaveTime. Both are wall-clock
	 * milliseconds. A save counts from saveStartTime, when its saver was started.
	 */
	private long lastSaveTime, lastChangeTime, saveStartTime;
	/**
	 * Foreground holds taken by showForegroundNotification and released by decrementDownloads; the
	 * notification stays up while this is above zero.
	 */
	private int downloadCount;
	/**
	 * Keys of downloads under way, or null when there are none, because removePendingDownload
	 * drops the empty set; isPendingDownload treats null as empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Built once and reused, so each progress update changes the same notification instead of
	 * building a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Set in onCreate; every broadcast method and every receiver registration use it, so none of
	 * them may run before onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcaster;
	
	/**
	 * The size passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize()
	{
		return (1024);
	}

	/**
	 * Attached to each map that becomes current; it turns the map's delete results into a DELETED
	 * broadcast, or into an ERROR broadcast that carries the path that could not be deleted.
	 */
	private AudioCacheMap.ItemListener mapListener = new AudioCacheMap.ItemListener()
	{
		@Override
		public final void onFileDeleted(String key, String filePath, boolean success)
		{
			if (success)
				broadcastDeleted(key, filePath);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
		}
	};
	
	/**
	 * A map exists from construction, so the setters and getters have one before any file is
	 * chosen; onCreate replaces it if it is null or the shared empty map.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
	
	/**
	 * Optional extra listener, called after the STATUS_CHANGE broadcast when it is not null.
	 */
	private CacheController.StatusListener statusListener;
	/**
	 * Put on each map that becomes current. Every status change counts as a change to the cache:
	 * the time stamp makes hasUnsavedChanges true until a save started after it completes.
	 */
	private CacheController.StatusListener itemStatusListener = new CacheController.StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.dorretec.temollaarnon.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.FILE", key);
			localBroadcaster.sendBroadcast(broadcastIntent);	
			
			if (statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	};
		
	/**
	 * Takes one foreground hold per call, and each call must be matched by one decrementDownloads.
	 * Every call uses the same notification id, so repeated calls replace one notification rather
	 * than adding more.
	 */
	private void showForegroundNotification(Notification notification)
	{
		downloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Asks AudioCacheUpdater to record a finished download in a cache file that is not the current
	 * one. Nothing happens unless the cache file name, key and path are all non-empty. The
	 * downloader's extras, such as the autoplay flag and intent, are copied first; the three
	 * extras put after them replace any copied extras with the same names.
	 */
	private void startUpdater(String cacheFileName, String key, String filePath, Intent intent)
	{
		if ((cacheFileName != null) && (!cacheFileName.isEmpty()) && (key != null) && (!key.isEmpty()) && (filePath != null) && !filePath.isEmpty())
		{
			Intent updaterIntent = new Intent("com.dorretec.temollaarnon.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (intent != null)
				updaterIntent.putExtras(intent.getExtras());

			updaterIntent.putExtra("com.dorretec.temollaarnon.extra.AUDIO_CACHE_FILENAME", cacheFileName);
			updaterIntent.putExtra("com.dorretec.temollaarnon.extra.KEY", key);
			updaterIntent.putExtra("com.dorretec.temollaarnon.extra.PATH", filePath);
			// ContextCompat uses startForegroundService on platform versions that have it and
			// startService on older ones.
			android.support.v4.content.ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	/**
	 * An empty or null name is ignored, and a null map removes the entry, which is how
	 * adoptLoadedMap drops a merged file. The registry is created on first use.
	 */
	public static void registerCacheMap(String cacheFileName, AudioCacheMap map)
	{
		if ((cacheFileName != null) && (cacheFileName.length() > 0))
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();

			if (cacheMaps != null)
			{
				if (map != null)
					cacheMaps.put(cacheFileName, map);
				else
					cacheMaps.remove(cacheFileName);
			}
		}
	}

	/**
	 * Returns null when the name is empty or null, when the registry does not exist yet, or when
	 * nothing is registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String cacheFileName)
	{
		if ((cacheFileName != null) && (cacheFileName.length() > 0) && (cacheMaps != null))
			return (cacheMaps.get(cacheFileName));

		return (null);
	}

	/**
	 * Stores the flag notfound_<name> in the private preferences named AudioCacheService;
	 * mergeCachedFile reads it and starts no merge load for a name that carries it. apply writes
	 * the change in the background.
	 */
	private static void markNotFound(Context context, String cacheFileName)
	{
		if ((cacheFileName != null) && (cacheFileName.length() > 0))
		{
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + cacheFileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Does nothing while a saver is already running for the same name. Example: a saver starts at
	 * 10000, an item changes at 10500, and then SAVED arrives; lastSaveTime becomes 10000, which
	 * is below lastChangeTime, so the cache still counts as unsaved and the change is saved the
	 * next time.
	 */
	private void startSaver(String cacheFileName, AudioCacheMap map)
	{
		if ((cacheFileName != null) && (cacheFileName.length() > 0) && (map != null) && !cacheFileName.equals(saveFileName))
		{
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			// The intent carries only the file name; registering first makes the map reachable
			// through getCacheMap under that name.
			registerCacheMap(cacheFileName, map);
			saverIntent.putExtra("com.dorretec.temollaarnon.extra.FILENAME", cacheFileName);
			// Set before the saver starts so the saver receiver can match the reply, and so a
			// LOAD_CACHE for this name is held back until then.
			saveFileName = cacheFileName;
			saveStartTime = System.currentTimeMillis();
			android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
		}
	}
	
	/**
	 * Makes fileName the current file. If a map for it is registered, that map becomes current and
	 * takes in the old current map's items when mergePrevious is set. If not, the current map is
	 * kept or replaced by the rule below, registered under the name, and a load is started.
	 */
	private void applyCurrentFile(String fileName, boolean mergePrevious)
	{
		AudioCacheMap newMap = getCacheMap(fileName);
		if (newMap == null)
		{
			// A merge keeps the items gathered so far; otherwise the file starts from an empty map.
			if (!mergePrevious || (currentMap == null))
				currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			currentMap.statusListener = itemStatusListener;

			registerCacheMap(fileName, currentMap);
			// This map is registered before the load starts. The LOADED broadcast then calls
			// applyCurrentFile again, which finds the loaded map and merges this one into it.
			loadFile(fileName);
		}
		else
		{
			// The listeners go on the adopted map so its deletes and status changes reach this
			// service.
			newMap.itemListener = mapListener;
			newMap.statusListener = itemStatusListener;

			// A map is never merged into itself, which would happen when the registered map is
			// already the current one.
			if (mergePrevious && (currentMap != null) && (newMap != currentMap))
				newMap.mergeFrom(currentMap);

			currentMap = newMap;
		}

		// Set in both branches; the LOADED receiver applies a normal load only when its file name
		// matches this field.
		currentFileName = fileName;
	}

	/**
	 * Handles a merge-and-delete load of another cache file. The loaded map takes in the current
	 * map's items and becomes current under currentFileName. The other file is then deleted from
	 * disk, marked not found and removed from the registry. Returns true only when fileName is
	 * non-empty, differs from the current file and has a registered map.
	 */
	private boolean adoptLoadedMap(String fileName)
	{
		if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentFileName))
		{
			AudioCacheMap newMap = getCacheMap(fileName);
			if (newMap != null)
			{
				newMap.itemListener = mapListener;
				newMap.statusListener = itemStatusListener;
				if ((newMap != currentMap) && (currentMap != null))
					newMap.mergeFrom(currentMap);

				currentMap = newMap;
				// The registry entry for the current file now points at the merged map, so later
				// lookups and saves use it.
				registerCacheMap(currentFileName, currentMap);

				// getFileStreamPath resolves the name inside the app's private files directory.
				File file = AudioCacheService.this.getFileStreamPath(fileName);
				final String filePath = file.getAbsolutePath();
				if (file.exists())
				{
					// The delete result is not used; the file is marked not found whether or not
					// the delete succeeds.
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public final void onDeleted(boolean success)
						{
						}
					});

					deleteTask.execute(filePath);
				}

				markNotFound(AudioCacheService.this, fileName);
				// Removing this entry leaves the merged map registered only under the current file
				// name.
				AudioCacheService.registerCacheMap(fileName, null);
				return (true);
			}
		}

		return (false);
	}
			
	/**
	 * Nothing is saved when currentFileName is empty, because startSaver ignores an empty name.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFileName, currentMap);
		}
	}

	/**
	 * Sent when startDownload finds the file already on disk, with the same extras as DOWNLOADED.
	 */
	private void broadcastAlreadyInCache(String key, String filePath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorretec.temollaarnon.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.TO_PATH", filePath);
		localBroadcaster.sendBroadcast(broadcastIntent);	
	}

	/**
	 * Example: a change at 5000 and a save started at 4000 mean unsaved. A save started at 6000
	 * means saved.
	 */
	private boolean hasUnsavedChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built on the audio_cache channel that onCreate creates. Later calls such as setContentText
	 * and setProgress change this shared builder, so startDownload clears the text before each
	 * build.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}

		return (notificationBuilder);
	}

	/**
	 * Drops the set once it is empty, so the next addPendingDownload starts a new one.
	 */
	private void removePendingDownload(String key)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove(key);
			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	/**
	 * Releases one foreground hold. At zero the count is clamped so extra calls cannot push it
	 * below zero, any unsaved change is saved, and the notification is removed. Example: with two
	 * downloads the count goes from 2 to 1 with the notification kept, then to 0, which saves and
	 * stops the foreground state.
	 */
	private void decrementDownloads()
	{
		downloadCount--;
		if (downloadCount <= 0)
		{
			downloadCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}
	
	/**
	 * Returns the part after the last '/', or after the last '\\' when there is no '/'. Examples:
	 * /music/a/song.mp3 gives song.mp3, C:\\x\\y.ogg gives y.ogg, a name with no separator comes
	 * back unchanged, and null gives an empty string.
	 */
	private static String fileNameOf(String filePath)
	{
		if (filePath == null)
			return ("");

		int pos = filePath.lastIndexOf('/');
		if (pos < 0)
			pos = filePath.lastIndexOf('\\');

		if (pos >= 0)
			filePath = filePath.substring(pos + 1);

		return (filePath);
	}

	/**
	 * Saves the current map under the given name, which for SAVE_CACHE with an explicit name may
	 * differ from currentFileName.
	 */
	private void saveFile(String fileName)
	{
		startSaver(fileName, currentMap);
	}
	
	/**
	 * The ArraySet ignores duplicates, so a key added by startDownload and again by the
	 * DOWNLOADING broadcast is held only once.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<>();

		pendingDownloads.add(key);
	}

	/**
	 * Starts a loader unless one is already running for the same name; the loader receiver clears
	 * loadFileName again. If this is the load held back behind a save, that hold is dropped.
	 */
	final void loadFile(String fileName)
	{
		if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadFileName))
		{
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.dorretec.temollaarnon.extra.FILENAME", fileName);
			loadFileName = fileName;
			startService(loaderIntent);
		
			if ((fileName != null) && fileName.equals(pendingLoadFileName))
				pendingLoadFileName = "";
		}
	}

	/**
	 * These setters forward to the current map and do nothing when there is none, as after
	 * onDestroy.
	 */
	public final void setItemSize(String key, int itemSize)
	{
		if (currentMap != null)
			currentMap.setItemSize(key, itemSize);
	}
	
	public final void setItemSizeAndStatus(String key, int itemSize, CacheItem.Status status)
	{
		if (currentMap != null)
			currentMap.setItemSizeAndStatus(key, itemSize, status);
	}
	
	public final void setItemStatus(String key, CacheItem.Status status)
	{
		if (currentMap != null)
			currentMap.setItemStatus(key, status);
	}
	
	/**
	 * Sent by the downloader receiver for downloads it handles, and by the updater receiver after
	 * a download was recorded in another cache file.
	 */
	final void broadcastDownloaded(String key, String filePath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorretec.temollaarnon.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.TO_PATH", filePath);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
		
	public final void setItemFlag(String key, boolean flag)
	{
		if (currentMap != null)
			currentMap.setItemFlag(key, flag);
	}
	
	/**
	 * Returns true when the key is already downloading, when the file is already on disk, or when
	 * a download was started. Returns false for a null or empty key, when there is no current map,
	 * or when the network policy refuses the download.
	 */
	public final boolean startDownload(String key, boolean forceDownload, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		// A download for this key is already under way
		if (isPendingDownload(key))
			return (true);
		
		// The foreground notification is shown before any check, and this adds one to
		// downloadCount. A download that is not started takes it off again below.
		Notification notification = getNotificationBuilder().setContentText("").build();
		showForegroundNotification(notification);		

		boolean allowed = false;
		// Without a usable key or map nothing is started, and the hold is released at the end.
		if ((currentMap != null) && (key != null) && (key.length() > 0))
		{
			// A cache hit also needs the file to still exist; if it is gone, the item falls
			// through to a fresh download.
			if (!forceDownload && (currentMap.isFileCached(key)))
			{
				String filePath = currentMap.getFilePath(key);
				File file = new File(filePath);
				if (file.exists())
				{
					currentMap.setItemStatus(key, CacheItem.Status.READY);
					broadcastAlreadyInCache(key, filePath);
					allowed = true;
				}
			}

			// Reached for forced downloads and for cache misses; NetworkPolicy decides whether a
			// download may start now.
			if (!allowed && NetworkPolicy.isDownloadAllowed())
			{
				allowed = true;
				currentMap.setItemStatus(key, CacheItem.Status.QUEUED);
				// Creates the cache directory if it is missing; the result is not checked, and an
				// existing directory is fine.
				File file = new File(currentMap.getCachePath());
				file.mkdirs();
				// The map chooses the target path and stores it on the item, so getFilePath below
				// returns that same path for TO_PATH.
				String filePath = currentMap.getDownloadPath(key);
				currentMap.setItemPath(key, filePath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.dorretec.temollaarnon.extra.FROM_URI", key);
				intent.putExtra("com.dorretec.temollaarnon.extra.TO_PATH", currentMap.getFilePath(key));
				intent.putExtra("com.dorretec.temollaarnon.extra.ACCEPT_HEADER", "audio/*");
 				intent.putExtra("com.dorretec.temollaarnon.extra.AUTOPLAY", autoPlay);
				// The current file name travels with the request so the downloader's replies can
				// be matched against currentFileName, even after a file switch.
				intent.putExtra("com.dorretec.temollaarnon.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.dorretec.temollaarnon.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null)
					intent.putExtra("com.dorretec.temollaarnon.extra.AUTOPLAY_INTENT", autoPlayIntent);
				// OVERWRITE is false, and text/html responses are listed as unacceptable.
				intent.putExtra("com.dorretec.temollaarnon.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.dorretec.temollaarnon.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				// The key is added after the downloader is started, so the hold taken above is
				// kept until that download reports back.
				addPendingDownload(key);
			}
		}

		// When no download went pending (a cache hit, a refusal or a bad key), the hold is
		// released at once. Example: a cache hit moves the count from 0 to 1 and back to 0, and at
		// zero decrementDownloads saves any unsaved change and removes the notification.
		if (!isPendingDownload(key))
			decrementDownloads();
		
		return (allowed);
	}
	
	/**
	 * Returns an empty string when there is no current map.
	 */
	public final String getCachePath()
	{
		String cachePath = "";
		if (currentMap != null)
			cachePath = currentMap.getCachePath();
		
		return (cachePath);
	}
	
	final void broadcastDeleted(String key, String filePath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorretec.temollaarnon.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.TO_PATH", filePath);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Carries an empty FILE extra and no message, unlike broadcastErrorMessage.
	 */
	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorretec.temollaarnon.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.FILE", "");
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Starts a merge-and-delete load of another cache file, whose LOADED reply goes to
	 * adoptLoadedMap. It is skipped for the current file and for names marked not found. Unlike
	 * loadFile it does not set loadFileName, so a running load does not block it and each call
	 * starts a loader.
	 */
	public final void mergeCachedFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			boolean notFound = false;
			if (fileName.length() > 0)
			{
				SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (sharedPreferences != null)
					notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
			}

			if (!notFound && !fileName.equals(currentFileName))
			{
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.dorretec.temollaarnon.extra.FILENAME", fileName);
				loaderIntent.putExtra("com.dorretec.temollaarnon.extra.MERGE_AND_DELETE", true);
				startService(loaderIntent);
			}
		}
	}
	
	final void broadcastErrorMessage(String key, String errorMessage)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorretec.temollaarnon.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.FILE", key);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Does nothing for an empty name or for the current file. The first file chosen adopts the
	 * current map with a merge, so items gathered before any file was chosen are kept. Otherwise
	 * the old map stays registered under the old name and is saved there, and the new file starts
	 * without a merge.
	 */
	public final void switchFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (currentMap != null)
			{
				if (fileName.equals(currentFileName))
					return;

				if ((currentFileName == null) || (currentFileName.length() <= 0))
				{
					applyCurrentFile(fileName, true);
					return;
				}

				// Keeping the old map registered lets a later switch back find it through
				// getCacheMap without loading it again.
				registerCacheMap(currentFileName, currentMap);
				saveFile(currentFileName);
			}

			applyCurrentFile(fileName, false);
		}
	}

	final boolean isPendingDownload(String key)
	{
		return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
	}
	
	/**
	 * A plain download: no forced overwrite and no autoplay.
	 */
	public final boolean download(String key)
	{
		return (startDownload(key, false, false, null));
	}
	
	/**
	 * Only a QUEUED or DOWNLOADING item gets a cancel request; the status and the foreground hold
	 * change when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String key)
	{
		if ((currentMap != null) && (key != null) && (key.length() > 0))
		{
			CacheItem.Status status = currentMap.getItemStatus(key);

			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				Intent intent = new Intent("com.dorretec.temollaarnon.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.dorretec.temollaarnon.extra.FROM_URI", key);
				intent.putExtra("com.dorretec.temollaarnon.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.dorretec.temollaarnon.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}
	
	/**
	 * Returns true when removal of a cached file was started or its item was reset; the network
	 * policy must also allow downloads. For an existing file the outcome arrives later in the
	 * callback: success clears the flag, sets READY and broadcasts DELETED, while failure
	 * broadcasts an error. A file already missing from disk resets the item at once, with no
	 * broadcast.
	 */
	public final boolean deleteCachedFile(final String key)
	{
		boolean allowed = false;
		if ((currentMap != null) && (key != null) && (key.length() > 0))
		{			
			if (NetworkPolicy.isDownloadAllowed() && (currentMap.isFileCached(key)))
			{
				allowed = true;
				final String filePath = currentMap.getFilePath(key);
				if ((filePath != null) && (filePath.length() > 0))
				{
					File file = new File(filePath);
					if (file.exists())
					{
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public final void onDeleted(boolean success)
							{
								if (success)
								{
									currentMap.setItemFlag(key, false);
									currentMap.setItemStatus(key, CacheItem.Status.READY);
									broadcastDeleted(key, filePath);
								}
								else
								{
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
								}
							}
						});

						deleteTask.execute(filePath);
					}
					else
					{
						currentMap.setItemFlag(key, false);
						currentMap.setItemStatus(key, CacheItem.Status.READY);
					}
				}
			}
		}

		return (allowed);
	}

	// The following delegate to the current cache map
	
	public final CacheItem getCacheItem(String key)
	{
		// With no current map, an empty item is returned rather than null.
		if (currentMap != null)
			return (currentMap.getItem(key));
		else
			return (CacheItem.empty());
	}
	
	public final boolean containsItem(String key)
	{
		if (currentMap != null)
			return (currentMap.containsItem(key));
		else
			return (false);
	}

	public final boolean isFileCached(String key)
	{
		if (currentMap != null)
			return (currentMap.isFileCached(key));
		else
			return (false);
	}

	public final String getFilePath(String key)
	{
		if (currentMap != null)
			return (currentMap.getFilePath(key));
		else
			return ("");
	}

	public final String getTempPath(String key)
	{
		if (currentMap != null)
			return (currentMap.getTempPath(key));
		else
			return ("");
	}
	
	/**
	 * Sent after a normal load or a merge-and-delete load has been applied.
	 */
	final void broadcastLoaded(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorretec.temollaarnon.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.FILENAME", fileName);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Used for both a cancelled save and a cancelled load, which are told apart only by the file
	 * name.
	 */
	final void broadcastCancelled(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorretec.temollaarnon.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.FILENAME", fileName);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this instance.
		return(new ServiceBinder<>(this));
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the platform to call onRebind when a client binds again later.
		return (true);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set first, before anything here can send a broadcast or register a receiver.
		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on, and the foreground notification is posted
        // on this channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
		// A null map or the shared empty map is replaced, so this instance owns a map it can
		// attach listeners to.
		if ((currentMap == null) || (currentMap == AudioCacheMap.emptyMap))
			currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		
		currentMap.statusListener = itemStatusListener;
		// Dynamically register receiver to interface with FileDownloader:
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.dorretec.temollaarnon.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.dorretec.temollaarnon.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.dorretec.temollaarnon.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.dorretec.temollaarnon.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.dorretec.temollaarnon.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		
		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.dorretec.temollaarnon.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.dorretec.temollaarnon.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.dorretec.temollaarnon.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcaster.registerReceiver(saverReceiver, saverFilter);
				saveFileName = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.dorretec.temollaarnon.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.dorretec.temollaarnon.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.dorretec.temollaarnon.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.dorretec.temollaarnon.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
				loadFileName = "";
			}
		}
		
		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.dorretec.temollaarnon.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.dorretec.temollaarnon.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.dorretec.temollaarnon.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
		}
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START only keeps the service started, and unknown actions are ignored.
		String action = intent.getAction();
		if (!action.equals("com.dorretec.temollaarnon.AudioCache.action.START"))
		{
			if (action.equals("com.dorretec.temollaarnon.AudioCache.action.SAVE_CACHE"))
			{
				// A missing or empty name falls back to the current file.
				String fileName = intent.getStringExtra("com.dorretec.temollaarnon.extra.FILENAME");
				if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
					fileName = currentFileName;

				// Skip the write when nothing changed since the last save:
				if (!intent.getBooleanExtra("com.dorretec.temollaarnon.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
					saveFile(fileName);
			}
			else
			if (action.equals("com.dorretec.temollaarnon.AudioCache.action.LOAD_CACHE"))
			{
				// Same fallback as for SAVE_CACHE; a held-back load is started from the saver
				// receiver once SAVED, CANCELLED or ERROR arrives for that file.
				String fileName = intent.getStringExtra("com.dorretec.temollaarnon.extra.FILENAME");
				if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
					fileName = currentFileName;

				// A load of the file being saved waits for the save to end.
				if ((fileName != null) && fileName.equals(saveFileName))
					pendingLoadFileName = fileName;
				else
					loadFile(fileName);
			}
			else
			if (action.equals("com.dorretec.temollaarnon.AudioCache.action.SET_ITEM"))
			{
				// Nothing to do for this action
			}
			else
			if (action.equals("com.dorretec.temollaarnon.AudioCache.action.DOWNLOAD"))
			{
				String key = intent.getStringExtra("com.dorretec.temollaarnon.extra.FROM_URI");
				// The OVERWRITE extra maps to forceDownload, so a file that is already cached is
				// downloaded again.
				boolean forceDownload = intent.getBooleanExtra("com.dorretec.temollaarnon.extra.OVERWRITE", false);
				boolean autoPlay = intent.getBooleanExtra("com.dorretec.temollaarnon.extra.AUTOPLAY", false);
				PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dorretec.temollaarnon.extra.AUTOPLAY_INTENT");
				startDownload(key, forceDownload, autoPlay, autoPlayIntent);
			}
			else
			if (action.equals("com.dorretec.temollaarnon.AudioCache.action.DELETE"))
			{
				String key = intent.getStringExtra("com.dorretec.temollaarnon.extra.FROM_URI");
				deleteCachedFile(key);
			}
		}
	    // START_NOT_STICKY: after the process is killed, the service is not recreated until
	    // something starts it again.
	    return (START_NOT_STICKY);
	}

	@Override
	public void onDestroy()
	{
		// Receivers go first, then the final save. That save starts a saver, but with
		// saverReceiver already gone this instance will not see its reply.
		if (downloaderReceiver != null)
		{
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveFileName = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFileName = "";
		}
		
		if (updaterReceiver != null)
		{
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		saveIfChanged();
		// Listeners are cleared so a map still held in the static registry stops calling into this
		// destroyed service.
		if (currentMap != null)
		{
			currentMap.statusListener = null;
			currentMap.itemListener = null;
		}
		
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Maps FileDownloader broadcasts onto item statuses, pending keys and foreground holds.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String key;
			String fileName;
			String filePath;
			long bytesDownloaded, totalBytes;
			String cacheFileName = intent.getStringExtra("com.dorretec.temollaarnon.extra.AUDIO_CACHE_FILENAME");
			// A reply is handled when it names the current cache file or, for a download started
			// under another file, when the current map holds the key anyway.
			boolean contextIsCurrent = (cacheFileName != null) && cacheFileName.equals(currentFileName);
			if ("com.dorretec.temollaarnon.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				key = intent.getStringExtra("com.dorretec.temollaarnon.extra.FROM_URI");
				// The key is put in pendingDownloads again, which the later DOWNLOADED, CANCELLED
				// and ERROR branches check before releasing a hold; no hold is taken here.
				if ((key != null) && (key.length() > 0) && (contextIsCurrent || currentMap.containsItem(key)))
				{
					filePath = intent.getStringExtra("com.dorretec.temollaarnon.extra.TO_PATH");

					currentMap.setItemStatus(key, CacheItem.Status.DOWNLOADING);
					addPendingDownload(key);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dorretec.temollaarnon.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.FROM_URI", key);
					broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.TO_PATH", filePath);
					localBroadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else
			if ("com.dorretec.temollaarnon.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				key = intent.getStringExtra("com.dorretec.temollaarnon.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if (contextIsCurrent || currentMap.containsItem(key))
					{
						filePath = intent.getStringExtra("com.dorretec.temollaarnon.extra.TO_PATH");

						currentMap.setItemFlag(key, true);
						currentMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
						
						// A PendingIntent that has been cancelled is ignored.
						if (intent.getBooleanExtra("com.dorretec.temollaarnon.extra.AUTOPLAY", false))
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("com.dorretec.temollaarnon.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null)
							{
								try { pendingIntent.send(); }
								catch (PendingIntent.CanceledException e) { }
							}
						}
					
						// Decided before removePendingDownload runs, because after it
						// isPendingDownload would return false.
						boolean decrementDownload = (contextIsCurrent || isPendingDownload(key));
						// Stop showing foreground if there are no more pending downloads:
						removePendingDownload(key);

						broadcastDownloaded(key, filePath);
						if (decrementDownload)
							decrementDownloads();
					}

					// Record the download in the cache file it was started for:
					if (!contextIsCurrent)
					{
						// For a download started under another cache file, the updater records it
						// there; this runs whether or not the current map also held the key.
						filePath = intent.getStringExtra("com.dorretec.temollaarnon.extra.TO_PATH");
						startUpdater(cacheFileName, key, filePath, intent);
					}
				}
			}
			else
			if ("com.dorretec.temollaarnon.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				key = intent.getStringExtra("com.dorretec.temollaarnon.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && (contextIsCurrent || currentMap.containsItem(key)))
				{
					bytesDownloaded = intent.getLongExtra("com.dorretec.temollaarnon.extra.PROGRESS_BYTES", 0);
					totalBytes = intent.getLongExtra("com.dorretec.temollaarnon.extra.TOTAL_BYTES", 0);
					// The file name part of TO_PATH becomes the text, and notify uses the same id
					// as startForeground, so the foreground notification is updated in place.
					filePath = intent.getStringExtra("com.dorretec.temollaarnon.extra.TO_PATH");
					fileName = "";
					if (filePath != null)
						fileName = AudioCacheService.fileNameOf(filePath);
					
					Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) bytesDownloaded, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else
			if ("com.dorretec.temollaarnon.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				key = intent.getStringExtra("com.dorretec.temollaarnon.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && (contextIsCurrent || currentMap.containsItem(key)))
				{
					// The CANCELLED status is set first; the hold is released only for current or
					// pending downloads, so a reply for a download this instance never counted
					// leaves downloadCount alone.
					currentMap.setItemStatus(key, CacheItem.Status.CANCELLED);
					
					if (contextIsCurrent || isPendingDownload(key))
					{
						removePendingDownload(key);
						decrementDownloads();
					}
				}
			}
			else
			if ("com.dorretec.temollaarnon.FileDownloader.broadcast.ERROR".equals(action))
			{
				key = intent.getStringExtra("com.dorretec.temollaarnon.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && (contextIsCurrent || currentMap.containsItem(key)))
				{
					currentMap.setItemStatus(key, CacheItem.Status.ERROR);

					// A non-empty message is forwarded with the key; otherwise a generic ERROR
					// without a message is sent.
					String errorMessage = intent.getStringExtra("com.dorretec.temollaarnon.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorretec.temollaarnon.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.ERROR_MESSAGE", errorMessage);
						broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.FILE", key);
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
					else
						broadcastError();
					
					if (contextIsCurrent || isPendingDownload(key))
					{
						removePendingDownload(key);
						decrementDownloads();
					}
				}
			}
		}
	}
	
	/**
	 * Acts only on replies for the file in saveFileName and ignores the rest. Each of the three
	 * outcomes clears saveFileName so a new save can start, and runs any load held back behind the
	 * save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fileName;
			if ("com.dorretec.temollaarnon.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				fileName = intent.getStringExtra("com.dorretec.temollaarnon.extra.FILENAME");
				if ((fileName != null) && fileName.equals(saveFileName))
				{
					// Only success moves lastSaveTime, and it moves to the save's start time;
					// CANCELLED and ERROR leave the cache counted as unsaved.
					lastSaveTime = saveStartTime;

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dorretec.temollaarnon.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dorretec.temollaarnon.extra.FILENAME", fileName);
					localBroadcaster.sendBroadcast(broadcastIntent);

					saveFileName = "";
					
					if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0))
					{
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else
			if ("com.dorretec.temollaarnon.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				fileName = intent.getStringExtra("com.dorretec.temollaarnon.extra.FILENAME");
				if ((fileName != null) && fileName.equals(saveFileName))
				{
					broadcastCancelled(fileName);
					saveFileName = "";
					
					if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0))
					{
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else
			if ("com.dorretec.temollaarnon.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				fileName = intent.getStringExtra("com.dorretec.temollaarnon.extra.FILENAME");
				if ((fileName != null) && fileName.equals(saveFileName))
				{
					broadcastError();
					saveFileName = "";

					if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0))
					{
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Applies loader results: merge-and-delete loads go to adoptLoadedMap, and normal loads are
	 * applied only when they are for the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fileName;
			if ("com.dorretec.temollaarnon.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				fileName = intent.getStringExtra("com.dorretec.temollaarnon.extra.FILENAME");
				if ((fileName != null) && (fileName.length() > 0))
				{
					if (intent.getBooleanExtra("com.dorretec.temollaarnon.extra.MERGE_AND_DELETE", false))
					{
						if (adoptLoadedMap(fileName))
						{
							// Stamping a change makes the merged content count as unsaved, so the
							// next saveIfChanged writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else
					if (fileName.equals(currentFileName))
					{
						// mergePrevious keeps items that were added to the current map while the
						// load was running.
						applyCurrentFile(fileName, true);

						if (fileName.equals(pendingLoadFileName))
							pendingLoadFileName = "";

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadFileName = "";
					}
				}
			}
			else
			if ("com.dorretec.temollaarnon.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				fileName = intent.getStringExtra("com.dorretec.temollaarnon.extra.FILENAME");
				if ((fileName != null) && fileName.equals(loadFileName))
				{
					broadcastCancelled(fileName);
					loadFileName = "";
				}
			}
			else
			if ("com.dorretec.temollaarnon.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				fileName = intent.getStringExtra("com.dorretec.temollaarnon.extra.FILENAME");
				// A merge source that is missing is marked not found, so mergeCachedFile will not
				// try it again; a normal load reports an error only when it is the load being
				// tracked.
				if (intent.getBooleanExtra("com.dorretec.temollaarnon.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				if ((fileName != null) && fileName.equals(loadFileName))
				{
					broadcastError();
					loadFileName = "";
				}
			}
			else
			if ("com.dorretec.temollaarnon.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				fileName = intent.getStringExtra("com.dorretec.temollaarnon.extra.FILENAME");
				// Errors from merge loads are dropped without a broadcast.
				if (!intent.getBooleanExtra("com.dorretec.temollaarnon.extra.MERGE_AND_DELETE", false) && (fileName != null) && fileName.equals(loadFileName))
				{
					broadcastError();
					loadFileName = "";
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheUpdater replies for downloads recorded in another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String key;
			if ("com.dorretec.temollaarnon.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				key = intent.getStringExtra("com.dorretec.temollaarnon.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					String filePath = intent.getStringExtra("com.dorretec.temollaarnon.extra.PATH");
					if (intent.getBooleanExtra("com.dorretec.temollaarnon.extra.AUTOPLAY", false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.dorretec.temollaarnon.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try { pendingIntent.send(); }
							catch (PendingIntent.CanceledException e) { }
						}
					}

					// DOWNLOADED is broadcast in both branches; only a pending key also releases a
					// foreground hold.
					if (isPendingDownload(key))
					{				
						// Stop showing foreground if there are no more pending downloads:
						removePendingDownload(key);

						broadcastDownloaded(key, filePath);
						decrementDownloads();
					}
					else
					{
						broadcastDownloaded(key, filePath);
					}
				}
			}
			else
			if ("com.dorretec.temollaarnon.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				key = intent.getStringExtra("com.dorretec.temollaarnon.extra.KEY");
				// CANCELLED and ERROR send no broadcast of their own and release a hold only for a
				// pending key.
				if ((key != null) && (key.length() > 0) && isPendingDownload(key))
				{
					removePendingDownload(key);
					decrementDownloads();
				}
			}
			else
			if ("com.dorretec.temollaarnon.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				key = intent.getStringExtra("com.dorretec.temollaarnon.extra.KEY");
				if ((key != null) && (key.length() > 0) && isPendingDownload(key))
				{
					removePendingDownload(key);
					decrementDownloads();
				}
			}
		}
	}
}
