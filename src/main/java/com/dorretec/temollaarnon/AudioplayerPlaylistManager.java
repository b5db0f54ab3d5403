/*
 * Runs playlist work on a background worker thread. LOAD reads a saved playlist from a named file,
 * EXPAND builds a larger playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. Each step records its progress in a status field that is
 * also written to private shared preferences, so the static helpers can read it back through any
 * ContextWrapper. Results go out as local broadcasts carrying the file name, playlist id or
 * status. A CANCEL request is handled on the main thread in onStartCommand and sets flags that the
 * worker checks once a load or expansion finishes.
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

public class AudioplayerPlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives any one service instance. A successful load or expansion sets it, as
   * does setCurrentPlaylist, and EXPAND and SAVE read it as their source.
   */
  private static Playlist currentPlaylist;
  /**
   * Set only by a CANCEL in onStartCommand and never reset in this instance. Once it is true, a
   * later LOAD in the same instance reports cancellation and EXPAND stops before building.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because the worker thread replaces it while onStartCommand and onDestroy read and
   * cancel it on the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager localBroadcastManager;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Kept equal to the persisted STATUS value by setStatus; error and not-loaded broadcasts copy it
   * into their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public AudioplayerPlaylistManager()
  {
    super("AudioplayerPlaylistManager");
  }
  
  /**
   * Builds a LOAD intent aimed at this service.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.dorretec.temollaarnon.Audioplayer_1579081014_d485f5f125_7dfe56ebe4.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
    intent.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the age check in loadPlaylist, since only a positive value rejects
    // files. An intent without this extra would get one day (86400000 ms) instead.
    intent.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, each with its own status. It also
   * returns null when the loader ends cancelled or failed; a failure is ERROR_LOADING, a
   * cancellation leaves the status unchanged.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // Stored in the field before loading starts, so a CANCEL on the main thread can mark this
    // loader cancelled while it runs.
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // Taken before the load, so the age is measured from when loading began.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
          // 90000000, which exceeds the limit, so the result is STALE.
          long age = now - loader.timestamp;
          // A positive maximum age rejects saved playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio service hears of the playlist here, before onHandleIntent makes it current
          // and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // FileNotFoundException must be caught before its parent IOException so that a missing
        // file gets NOT_FOUND rather than ERROR_LOADING.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status, so it sees changes made by any instance. A missing key gives
   * UNKNOWN, and valueOf throws IllegalArgumentException if the stored text is not a constant
   * name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.dorretec.temollaarnon.Audioplayer_1579081014_d485f5f125_7dfe56ebe4.PlaylistManager", Context.MODE_PRIVATE);
    return ((preferences != null) && (preferences.contains("STATUS")))
        ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
        : defaultStatus;
  }
  
  /**
   * Every action and broadcast string in this service starts with this prefix.
   */
  public static String getActionPrefix()
  {
    return "com.dorretec.temollaarnon.Audioplayer_1579081014_d485f5f125_7dfe56ebe4.PlaylistManager.";
  }
  
  /**
   * Replaces the playlist that later EXPAND and SAVE requests will use.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty name skips saving and goes straight to ERROR_SAVING with an
   * error broadcast. A successful save ends SAVED with a PLAYLIST_SAVED broadcast, and an
   * IOException also ends in ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field. onDestroy leaves the loader alone while the status is SAVING,
      // so a save in progress is allowed to finish.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Every status change goes through here, so the field and the persisted copy stay in step.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    putStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.dorretec.temollaarnon.Audioplayer_1579081014_d485f5f125_7dfe56ebe4.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }
  
  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.dorretec.temollaarnon.Audioplayer_1579081014_d485f5f125_7dfe56ebe4.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes before returning, so a readStatus made right afterwards sees the new
        // value.
        editor.commit();
      }
    }
  }
  
  /**
   * A null file name or id is left out of the intent. The STATUS extra is always the current
   * field, so callers set the status before calling this.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.dorretec.temollaarnon.Audioplayer_1579081014_d485f5f125_7dfe56ebe4.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any intent is handled, because every broadcast goes through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // When the service is destroyed, a running or pending load is marked cancelled unless a save
    // is under way, and a running or pending expansion is cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
      loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.dorretec.temollaarnon.Audioplayer_1579081014_d485f5f125_7dfe56ebe4.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted before the name is checked, so a missing name still passes through
        // LOADING to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.dorretec.temollaarnon.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Any cancellation, whether by flag, loader or expander, overrides the load result. Even
          // a playlist that loaded is then dropped, and CANCELLED_LOADING is reported.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.dorretec.temollaarnon.Audioplayer_1579081014_d485f5f125_7dfe56ebe4.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist becomes current before the broadcast is sent, so receivers can fetch
              // it through getCurrentPlaylist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              localBroadcastManager.sendBroadcast(loadedIntent);
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.dorretec.temollaarnon.Audioplayer_1579081014_d485f5f125_7dfe56ebe4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries whichever status loadPlaylist left, such as STALE or NOT_FOUND.
            notLoadedIntent.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILENAME", fileName);
            localBroadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.dorretec.temollaarnon.Audioplayer_1579081014_d485f5f125_7dfe56ebe4.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once, so the whole expansion works on one source even if the static field is
        // replaced in the meantime.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          // All four ids must name string-array resources. A missing extra gives 0, and
          // getStringArray rejects that with Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.dorretec.temollaarnon.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.dorretec.temollaarnon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.dorretec.temollaarnon.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // Saving after expansion needs the SAVE_AFTER_EXPANDING flag. An empty name turns it off
          // here, and a null name is rejected later by savePlaylist.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.dorretec.temollaarnon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Published in the field before the arrays are read, so a CANCEL can reach it while
              // tracks are being added.
              expander = new Playlist.PlaylistExpander(source.id, source.title);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Carry the playback state of the current playlist over to the expanded one
                expander.currentTrack = source.currentTrack;
                expander.repeat = source.repeat;
                expander.shuffle = source.shuffle;
                expander.position = source.position;
                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // Checked after building, so a CANCEL that arrives during addTracks throws away the
          // built playlist.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            // The status is set, the audio service told and the playlist made current before the
            // broadcast. A requested save then moves the status on to SAVING, then SAVED or
            // ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.dorretec.temollaarnon.Audioplayer_1579081014_d485f5f125_7dfe56ebe4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.dorretec.temollaarnon.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            localBroadcastManager.sendBroadcast(expandedIntent);
            if (saveAfterExpanding)
            {
              savePlaylist(expanded, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // With no current playlist there is nothing to expand, so the error carries neither a file
        // name nor an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.dorretec.temollaarnon.Audioplayer_1579081014_d485f5f125_7dfe56ebe4.PlaylistManager.action.SAVE".equals(action))
      {
        // Persisted before savePlaylist runs, which sets SAVING again only when its input is
        // valid.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.dorretec.temollaarnon.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.dorretec.temollaarnon.Audioplayer_1579081014_d485f5f125_7dfe56ebe4.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread for each start request, before the intent is queued, so CANCEL acts
    // on the work in progress instead of waiting its turn.
    if ((intent != null) && ("com.dorretec.temollaarnon.Audioplayer_1579081014_d485f5f125_7dfe56ebe4.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Asks the system to stop the service, which leads to onDestroy and its own cancellation
      // checks.
      stopSelf();
    }
    // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
