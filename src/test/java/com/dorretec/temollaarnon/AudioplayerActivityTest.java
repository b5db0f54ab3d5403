/*
 * Robolectric tests of AudioplayerActivity, with an AndroidHost running the services the activity
 * starts. Each test calls launch(), which builds the host and the activity and then polls the host
 * until the RecyclerView has rows. destroy() tears the activity down after every test. The
 * playback test serves a three-track playlist from a local HTTP server and saves it to the
 * playlist file before launching. It then taps and long-taps rows and checks the shadow
 * MediaPlayer, the cached bytes, the details dialog and the error for a track the server does not
 * have.
 */
package com.dorretec.temollaarnon;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen as Robolectric launches it, with AndroidHost running its services: the playlist
 * shown in a grid, a tapped track played from the cache, a long-tapped track's details.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest
{
	/**
	 * Body served for /a.wav; the cached file must equal these bytes exactly, and any content
	 * works because only the shadow MediaPlayer receives it.
	 */
	private static final byte[] WAV = "RIFF-test-audio".getBytes();
	private AndroidHost host;
	private ActivityController<AudioplayerActivity> controller;
	private AudioplayerActivity activity;
	private RecyclerView list;

	private void launch()
	{
		host = new AndroidHost();
		controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.track_list);
		// Rows appear only after the host has run the work the activity started, so the test
		// polls; if the 10000 limit passes with no rows, runUntil returns false and the assertion
		// fails.
		assertTrue(host.runUntil(() -> list.getChildCount() > 0, 10000));
	}

	/** Its playlist receiver would outlive the test in the LocalBroadcastManager singleton. */
	@After
	public void destroy()
	{
		controller.destroy();
	}

	private int columns()
	{
		// The cast fails if the list is given any layout manager other than a GridLayoutManager.
		return (((GridLayoutManager) list.getLayoutManager()).getSpanCount());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void showsTheExpandedPlaylistInOneColumn()
	{
		launch();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
		// Only attached children are read, so this passes only while every title of the
		// playlist_titles array fits on the screen, in array order.
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.playlist_titles)), rows);
		assertEquals(1, columns());
	}

	@Test
	@Config(qualifiers = "xlarge-xhdpi")
	public void largeScreenHasMoreColumns()
	{
		launch();
		assertEquals(2, columns());
		ViewGroup parent = (ViewGroup) list.getParent();
		// Removing the list and adding it back twice must leave the span count at 2, so
		// re-attaching must not change the column count.
		for (int i = 0; i < 2; i++)
		{
			parent.removeView(list);
			parent.addView(list);
		}
		assertEquals(2, columns());
	}

	@Test
	public void tapPlaysTheDownloadedFileAndLongTapShowsDetails() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back when the base URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			boolean found = exchange.getRequestURI().getPath().equals("/a.wav");
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			// A length of -1 tells HttpServer there is no body; only /a.wav gets 200, so b.wav and
			// c.wav both get 404.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? WAV.length : -1);
			if (found)
				exchange.getResponseBody().write(WAV);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			Playlist playlist = new Playlist("test", "Test");
			// repeat is checked later through audio.player.isLooping().
			playlist.repeat = true;
			for (String name : new String[] { "a", "b", "c" })
				playlist.tracks.add(new AudioItem(url + name + ".wav", name, "", "audio/wav"));
			// The playlist is written to the file named by R.string.playlist_file before launch,
			// so the activity shows a, b and c.
			new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getString(R.string.playlist_file));
			launch();

			AudioService audio = host.service(AudioService.class);
			list.getChildAt(0).performClick();
			assertTrue(host.runUntil(() -> audio.player != null, 10000));
			// The cache service maps the track URL to a local path; the player must have that path
			// as its data source, not the URL, which shows the track was played from the cache.
			String file = host.service(AudioCacheService.class).getFilePath(url + "a.wav");
			ShadowMediaPlayer player = shadowOf(audio.player);
			assertEquals(DataSource.toDataSource(file), player.getDataSource());
			assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
			assertTrue(audio.player.isLooping());
			assertArrayEquals(WAV, Files.readAllBytes(Paths.get(file)));

			// Metadata is keyed by the cached path of a only, so row 0's message lists artist,
			// album and genre before the URL, while row 1 gets only its URL.
			ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ARTIST, "Artist");
			ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ALBUM, "Album");
			ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_GENRE, "Genre");
			assertEquals("a\nArtist\nAlbum\nGenre\n" + url + "a.wav", details(0));
			assertEquals("b\n" + url + "b.wav", details(1));

			// c.wav gets a 404, so the tap must end in the download error naming that URL.
			list.getChildAt(2).performClick();
			assertTrue(host.runUntil(() -> activity.trackErrorMessage != null, 10000));
			assertEquals(activity.getString(R.string.error_downloading_track, url + "c.wav"), activity.trackErrorMessage);
		}
		finally
		{
			// In finally, so the server and its port are released even when an assertion fails.
			server.stop(0);
		}
	}

	/** Long-taps a row and gives dialog 2's title and message. */
	private String details(int row)
	{
		// Called more than once per test, so getLatestAlertDialog is relied on to return the
		// dialog this long-tap opened once trackInfoReady is set.
		list.getChildAt(row).performLongClick();
		assertTrue(host.runUntil(() -> activity.trackInfoReady, 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return (shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
	}
}
