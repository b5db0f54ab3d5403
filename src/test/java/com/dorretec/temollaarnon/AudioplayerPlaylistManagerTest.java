/*
 * Robolectric tests that send AudioplayerPlaylistManager the intents the activity sends and
 * collect the local broadcasts it answers with. setUp clears the static current playlist and
 * registers a receiver for the five broadcast actions. run() clears the collected list, starts the
 * intents on the AndroidHost and polls until enough broadcasts have arrived. check() then compares
 * the action names, the STATUS extra of a closing failure broadcast and the status that readStatus
 * reports. Two tests also start AudioService to see whether playback loops, and one drives the
 * separate PlaylistManager class with its own action prefix.
 */
package com.dorretec.temollaarnon;

import static com.dorretec.temollaarnon.AudioplayerPlaylistManager.*;
import static com.dorretec.temollaarnon.PlaylistStatus.*;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Loading, saving, expanding and cancelling through AudioplayerPlaylistManager's intents, as the activity sends them. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest
{
	/**
	 * Extras are named by hand with this prefix, so renaming an extra key in the manager breaks
	 * these tests without a compile error.
	 */
	private static final String X = "com.dorretec.temollaarnon.PlaylistManager.extra.";
	private final AndroidHost host = new AndroidHost();
	private final List<Intent> got = new ArrayList<>();

	@Before
	public void setUp()
	{
		// The current playlist is static and outlives a test, so it is reset here; otherwise a
		// leftover playlist would let save and expand succeed in saveAndExpandNeedAPlaylist.
		setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		// An intent matches only if the filter lists every category the intent carries, so
		// broadcasts sent with the default category need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
			filter.addAction(getActionPrefix() + "broadcast." + b);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				got.add(intent);
			}
		}, filter);
	}

	private Intent action(String name, String fileName)
	{
		// The explicit component sends the intent to the manager; FILENAME may be null, as it is
		// for CANCEL.
		return (new Intent(getActionPrefix() + "action." + name, null, host.app, AudioplayerPlaylistManager.class).putExtra(X + "FILENAME", fileName));
	}

	private Intent load(String fileName, long maxAge)
	{
		// A MAX_AGE_MILLISECS of 1 makes a file saved 5 ms earlier count as STALE; the tests pass
		// 0 in every other case.
		return (createLoadIntent(host.app, fileName).putExtra(X + "MAX_AGE_MILLISECS", maxAge));
	}

	private Intent expand()
	{
		// The four resource arrays are parallel lists of files, titles, descriptions and track
		// types; "list" is the file name used when SAVE_AFTER_EXPANDING is set.
		return (action("EXPAND", "list").putExtra(X + "FILES_RES_ID", R.array.playlist_files).putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
			.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
	}

	/** Hands the intents to the service and waits for that many broadcasts. */
	private List<Intent> run(int count, Intent... intents)
	{
		// Earlier broadcasts are dropped so they cannot count toward this call; the returned list
		// is got itself, not a copy.
		got.clear();
		for (Intent intent : intents)
			host.start(intent);
		// Waits for at least count broadcasts; check() then asserts the exact number.
		assertTrue(host.runUntil(() -> got.size() >= count, 5000));
		return (got);
	}

	/** The broadcasts' names, the failure status they carry and the status the manager keeps. */
	private void check(List<Intent> broadcasts, PlaylistStatus status, String... names)
	{
		assertEquals(names.length, broadcasts.size());
		for (int i = 0; i < names.length; i++)
			assertEquals(getActionPrefix() + "broadcast." + names[i], broadcasts.get(i).getAction());
		String last = names[names.length - 1];
		// Only a closing ERROR or PLAYLIST_NOT_LOADED is checked for STATUS;
		// cancelStopsLoadAndExpand checks its middle ERROR separately.
		if (last.equals("ERROR") || last.equals("PLAYLIST_NOT_LOADED"))
			assertEquals(status.name(), broadcasts.get(names.length - 1).getStringExtra(X + "STATUS"));
		assertEquals(status, readStatus(host.app));
	}

	private static Playlist playlist()
	{
		// Every field gets a non-default value so that a field dropped by saving, loading or
		// expanding shows up as a mismatch.
		Playlist p = new Playlist("id", "Songs");
		p.author = "Me";
		p.repeat = true;
		p.currentTrack = 1;
		p.position = 700;
		p.tracks.add(new AudioItem("http://a/x.wav", "X", "Low", "audio/wav"));
		return (p);
	}

	@Test
	public void savesAndLoadsPlaylist()
	{
		setCurrentPlaylist(playlist());
		check(run(1, action("SAVE", "list")), SAVED, "PLAYLIST_SAVED");
		setCurrentPlaylist(null);
		List<Intent> b = run(1, createLoadIntent(host.app, "list"));
		check(b, FRESH, "PLAYLIST_LOADED");
		assertEquals("id", b.get(0).getStringExtra(X + "PLAYLIST_ID"));
		Playlist p = getCurrentPlaylist();
		AudioItem t = p.tracks.get(0);
		// Expected values: title Songs, author Me, repeat true, shuffle false (never set), track
		// 1, position 700, one track, then that track's four fields.
		assertEquals("Songs Me true false 1 700 1 http://a/x.wav X Low audio/wav", p.title + " " + p.author + " " + p.repeat + " " + p.shuffle + " " + p.currentTrack + " " + p.position
			+ " " + p.tracks.size() + " " + t.path + " " + t.title + " " + t.description + " " + t.trackType);
	}

	@Test
	public void expandsPlaylistCarryingStateAndSavesIt()
	{
		setCurrentPlaylist(playlist());
		List<Intent> b = run(2, expand().putExtra(X + "SAVE_AFTER_EXPANDING", true));
		check(b, SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertEquals("id", b.get(0).getStringExtra(X + "PLAYLIST_ID"));
		Playlist p = getCurrentPlaylist();
		AudioItem t = p.tracks.get(1);
		// Expansion replaces the single track with the two resource tracks but keeps repeat true,
		// current track 1 and position 700 from playlist().
		assertEquals("2 http://localhost:8000/evening.wav Evening Tone A short low tone audio/wav true 1 700", p.tracks.size() + " " + t.path + " " + t.title + " " + t.description + " " + t.trackType
			+ " " + p.repeat + " " + p.currentTrack + " " + p.position);
		assertTrue(host.app.getFileStreamPath("list").exists());
		assertFalse(isLoading(host.app) || isSaving(host.app) || isExpanding(host.app));
		// The flag is changed on the object the manager holds after expanding; playback must then
		// not loop, so AudioService reads this same playlist.
		p.repeat = false;
		assertFalse(playsLooping());
	}

	/** Playback follows the playlist that AudioService was handed: it loops when that one repeats. */
	private boolean playsLooping()
	{
		// Starting AudioService with a path creates its player, and isLooping reflects the repeat
		// flag of the playlist it was handed.
		host.start(new Intent(host.app, AudioService.class).putExtra(AudioService.EXTRA_PATH, "/x.wav"));
		return (host.service(AudioService.class).player.isLooping());
	}

	@Test
	public void otherManagerHandsTheExpandedPlaylistToPlaybackAndACancelledExpandEndsCancelled()
	{
		Class<PlaylistManager> other = PlaylistManager.class;
		String prefix = PlaylistManager.getActionPrefix();
		PlaylistManager.setLoadedPlaylist(playlist());
		host.start(expand().setClass(host.app, other).setAction(prefix + "action.EXPAND"));
		assertTrue(host.runUntil(() -> PlaylistManager.getLoadedPlaylist().tracks.size() == 2, 5000));
		// playlist() had repeat true, yet playback does not loop, so the playlist this manager
		// hands to AudioService does not repeat.
		assertFalse(playsLooping());
		PlaylistManager fresh = Robolectric.buildService(other).create().get();
		// CANCEL with start id 1 comes before EXPAND with start id 2 on the same instance, so the
		// expansion must end as CANCELLED_EXPANDING.
		fresh.onStartCommand(new Intent(prefix + "action.CANCEL", null, host.app, other), 0, 1);
		fresh.onStartCommand(expand().setClass(host.app, other).setAction(prefix + "action.EXPAND"), 0, 2);
		// The condition never holds, so this only lets the host run the pending work for 300
		// before the status is read.
		host.runUntil(() -> false, 300);
		assertEquals(CANCELLED_EXPANDING, PlaylistManager.getStatus(host.app));
	}

	@Test
	public void cancelStopsLoadAndExpand()
	{
		Playlist p = playlist();
		setCurrentPlaylist(p);
		// After this cancel, SAVE still succeeds, while LOAD and EXPAND each end in ERROR, with
		// CANCELLED_LOADING and CANCELLED_EXPANDING respectively.
		host.start(action("CANCEL", null));
		List<Intent> b = run(3, action("SAVE", "list"), createLoadIntent(host.app, "list"), expand());
		check(b, CANCELLED_EXPANDING, "PLAYLIST_SAVED", "ERROR", "ERROR");
		assertEquals(CANCELLED_LOADING.name(), b.get(1).getStringExtra(X + "STATUS"));
		assertEquals("id", b.get(2).getStringExtra(X + "PLAYLIST_ID"));
		// Cancelled operations leave the current playlist as the same object.
		assertSame(p, getCurrentPlaylist());
	}

	@Test
	public void loadFailures() throws Exception
	{
		// A file that does not exist gives NOT_FOUND.
		check(run(1, load("none", 0)), NOT_FOUND, "PLAYLIST_NOT_LOADED");
		setCurrentPlaylist(playlist());
		run(1, action("SAVE", "list"));
		// Lets the saved file grow older than the 1 ms maximum age used next.
		Thread.sleep(5);
		check(run(1, load("list", 1)), STALE, "PLAYLIST_NOT_LOADED");
		try (FileOutputStream out = host.app.openFileOutput("bad", 0))
		{
			// Truncated JSON, so loading the file gives ERROR_LOADING rather than NOT_FOUND.
			out.write("{\"id\":".getBytes());
		}
		check(run(1, load("bad", 0)), ERROR_LOADING, "PLAYLIST_NOT_LOADED");
		// An empty file name ends in ERROR rather than PLAYLIST_NOT_LOADED, though the status is
		// still ERROR_LOADING.
		check(run(1, load("", 0)), ERROR_LOADING, "ERROR");
	}

	@Test
	public void saveAndExpandNeedAPlaylist()
	{
		// setUp left no current playlist, so both operations fail with their own error status.
		check(run(1, action("SAVE", "list")), ERROR_SAVING, "ERROR");
		check(run(1, expand()), ERROR_EXPANDING, "ERROR");
	}
}
