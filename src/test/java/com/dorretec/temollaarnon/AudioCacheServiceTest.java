/*
 * Each test gets a new loopback HTTP server, its own random id, used both as URL path and cache
 * file name, and an AndroidHost whose AudioCacheService has received START. Every local broadcast
 * from the cache lands in got, and count, await and statuses search that list while runUntil
 * drives starts and the looper. Tests call the binder API directly or start intents built by
 * intent(), then wait on broadcasts for at most 10 s.
 */
package com.dorretec.temollaarnon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * The audio cache's downloads, deletes, saves, loads, switches and merges through
 * AudioCacheService as Android starts and binds it, with tracks served over HTTP on 127.0.0.1:
 * paths holding "html" answer text/html, "gone" 404, and "slow" stop after 100 bytes until
 * release.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	static final String A = "com.dorretec.temollaarnon.AudioCache.", X = "com.dorretec.temollaarnon.extra.";
	/**
	 * Random(1) makes the payload the same on every run, so downloaded files can be compared byte
	 * for byte.
	 */
	static final byte[] DATA = new byte[40000];
	static
	{
		new Random(1).nextBytes(DATA);
	}
	final List<Intent> got = new ArrayList<>();
	/**
	 * Blocks "slow" responses after their first 100 bytes. tearDown counts it down so no server
	 * thread stays blocked.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Unique per test, so one test's cache files and URLs never meet another's.
	 */
	final String id = UUID.randomUUID().toString();
	final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			got.add(intent);
		}
	};
	AndroidHost host;
	AudioCacheService cache;
	HttpServer server;
	String url;

	@Before
	public void setUp() throws IOException
	{
		// Port 0 lets the system pick a free port, read back below for url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool keeps a blocked slow response from holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", x ->
		{
			String path = x.getRequestURI().getPath();
			x.getResponseHeaders().set("Content-Type", path.contains("html") ? "text/html; charset=utf-8" : "audio/wav");
			// The declared length is the full 40000 bytes even for 404 and html answers.
			x.sendResponseHeaders(path.contains("gone") ? 404 : 200, DATA.length);
			OutputStream out = x.getResponseBody();
			// The first 100 bytes are flushed before any wait, so the client has started receiving
			// while a slow response is held.
			out.write(DATA, 0, 100);
			out.flush();
			try
			{
				if (path.contains("slow"))
					release.await();
			}
			catch (InterruptedException e)
			{
			}
			out.write(DATA, 100, DATA.length - 100);
			x.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + id;
		host = new AndroidHost();
		cache = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		for (String action : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED".split(" "))
			filter.addAction(A + "broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
		// Every test begins after START has been handed to the service.
		host.start(intent("START"));
	}

	/** LocalBroadcastManager outlives the test: its receivers go, as Android ends the service. */
	@After
	public void tearDown()
	{
		// Released first, so a slow handler still waiting can finish before the server stops.
		release.countDown();
		server.stop(0);
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
		// onDestroy is called by hand, because nothing else ends the service between tests.
		cache.onDestroy();
	}

	Intent intent(String action)
	{
		return (new Intent(A + "action." + action, null, host.app, AudioCacheService.class));
	}

	int count(String action, String extra, String value)
	{
		// Counts broadcasts with this action whose string extra equals value. value is never null
		// here, so a missing extra never matches.
		return ((int) got.stream().filter(i -> i.getAction().equals(A + "broadcast." + action) && value.equals(i.getStringExtra(X + extra))).count());
	}

	void await(String action, String extra, String value)
	{
		assertTrue(action + " " + value, host.runUntil(() -> count(action, extra, value) > 0, 10000));
	}

	List<String> statuses(String key)
	{
		// Statuses for one key in arrival order, for example QUEUED, DOWNLOADING, DOWNLOADED for a
		// clean download.
		return (got.stream().filter(i -> i.getAction().endsWith("STATUS_CHANGE") && key.equals(i.getStringExtra(X + "FILE"))).map(i -> i.getStringExtra(X + "STATUS")).collect(Collectors.toList()));
	}

	void awaitStatus(String key, String status)
	{
		assertTrue(status, host.runUntil(() -> statuses(key).contains(status), 10000));
	}

	String read(String fileName) throws IOException
	{
		return (new String(Files.readAllBytes(host.app.getFileStreamPath(fileName).toPath())));
	}

	/** Switches to a new file, gives it the key and switches to the test's file, which saves it. */
	String saveOther(String key)
	{
		// Afterwards the key lives only in the other file, as the assert shows. Callers use that
		// file to test loading from it and merging it.
		String other = id + "other";
		cache.switchFile(other);
		cache.setItemSize(key, 1);
		cache.switchFile(id);
		await("SAVED", "FILENAME", other);
		assertFalse(cache.containsItem(key));
		return (other);
	}

	@Test
	public void downloadsAutoplaysAndSavesThenFindsItCached() throws IOException
	{
		String key = url + "/a.wav";
		cache.switchFile(id);
		// A switch to a file that does not exist yet ends in an ERROR broadcast with an empty FILE
		// extra, which is awaited here before going on.
		await("ERROR", "FILE", "");
		// The assert below finds this test.PLAY broadcast, which shows that autoplay fired the
		// pending intent.
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		host.start(intent("DOWNLOAD").putExtra(X + "FROM_URI", key).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
		await("DOWNLOADED", "FROM_URI", key);
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(key));
		// Only one DOWNLOADING broadcast is allowed for one download.
		assertEquals(1, count("DOWNLOADING", "FROM_URI", key));
		String path = cache.getFilePath(key);
		assertTrue(path.startsWith(cache.getCachePath()) && path.endsWith(".wav") && cache.isFileCached(key));
		assertArrayEquals(DATA, Files.readAllBytes(Paths.get(path)));
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
		// The service must have left the foreground once the download ended.
		assertTrue(shadowOf(cache).isForegroundStopped());
		await("SAVED", "FILENAME", id);
		assertTrue(read(id).contains(key));
		// A second download of a cached key returns true and answers ALREADY_IN_CACHE instead of
		// downloading again.
		assertTrue(cache.download(key));
		await("ALREADY_IN_CACHE", "FROM_URI", key);
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void htmlAnswerAndHttpErrorEndInError()
	{
		String html = url + "/html.mp3", gone = url + "/gone.mp3";
		// Both requests are accepted. Failure shows only later, as an ERROR status.
		assertTrue(cache.download(html) && cache.download(gone));
		awaitStatus(html, "ERROR");
		awaitStatus(gone, "ERROR");
		// Neither the cached flag nor any file may survive a failed download.
		assertFalse(cache.isFileCached(html) || new File(cache.getFilePath(html)).exists() || new File(cache.getFilePath(gone)).exists());
	}

	@Test
	public void cancelStopsRunningDownload()
	{
		String key = url + "/slow.wav";
		NotificationManager manager = host.app.getSystemService(NotificationManager.class);
		assertTrue(cache.download(key));
		// Waits until the notification shows the full length as its maximum, which means the
		// download is running and held after 100 bytes.
		assertTrue(host.runUntil(() ->
		{
			Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
			return ((notification != null) && (notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == DATA.length));
		}, 10000));
		// Cancel comes before the slow response is released, and startRequested hands the service
		// any intent the cancel started.
		cache.cancelDownload(key);
		host.startRequested();
		release.countDown();
		awaitStatus(key, "CANCELLED");
		// Both the temp file and the final file must be gone after a cancel.
		assertFalse(new File(cache.getTempPath(key)).exists() || new File(cache.getFilePath(key)).exists());
	}

	@Test
	public void deleteRemovesCachedFile()
	{
		String key = url + "/d.wav";
		assertTrue(cache.download(key));
		await("DOWNLOADED", "FROM_URI", key);
		String path = cache.getFilePath(key);
		host.start(intent("DELETE").putExtra(X + "FROM_URI", key));
		await("DELETED", "FROM_URI", key);
		assertFalse(new File(path).exists() || cache.isFileCached(key));
	}

	@Test
	public void mapPastItsSizeDeletesEldestFile()
	{
		String key = url + "/e.wav";
		assertTrue(cache.download(key));
		await("DOWNLOADED", "FROM_URI", key);
		String path = cache.getFilePath(key);
		// Adding getDefaultCacheSize new items pushes the downloaded item out as eldest, and its
		// file must be deleted with it.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
			cache.setItemSize(id + i, 1);
		await("DELETED", "FROM_URI", key);
		assertFalse(new File(path).exists() || cache.containsItem(key));
	}

	@Test
	public void saveCacheOnlyIfChanged() throws IOException
	{
		String key = url + "/s.wav";
		cache.switchFile(id);
		await("ERROR", "FILE", "");
		cache.setItemStatus(key, CacheItem.Status.ERROR);
		// ONLY_IF_CHANGED saves this first time because setItemStatus changed the map. The second
		// request, with no change in between, must not save.
		host.start(intent("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
		await("SAVED", "FILENAME", id);
		assertTrue(read(id).contains(key));
		host.start(intent("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
		// A condition that is always false just drives the host for 300 ms, giving an unwanted
		// save time to show up.
		host.runUntil(() -> false, 300);
		assertEquals(1, count("SAVED", "FILENAME", id));
	}

	@Test
	public void changeAfterTheSaverReadTheMapIsSavedNextTime() throws Exception
	{
		String key = url + "/t.wav";
		cache.switchFile(id);
		await("ERROR", "FILE", "");
		cache.setItemStatus(key, CacheItem.Status.ERROR);
		host.start(intent("SAVE_CACHE"));
		host.startRequested();
		// The saver writes on its own thread; its SAVED waits for the main looper.
		for (int i = 0; (i < 1000) && !host.app.getFileStreamPath(id).exists(); i++)
			Thread.sleep(10);
		Thread.sleep(5);
		cache.setItemStatus(key, CacheItem.Status.CANCELLED);
		await("SAVED", "FILENAME", id);
		host.start(intent("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
		// A second SAVED shows that the change made after the first save read the map still
		// counted as unsaved.
		assertTrue(host.runUntil(() -> count("SAVED", "FILENAME", id) == 2, 10000));
		assertTrue(read(id).contains("CANCELLED"));
	}

	@Test
	public void loadCacheReadsItsFileAndAMissingFileIsAnError()
	{
		String key = url + "/l.wav";
		cache.switchFile(id);
		await("ERROR", "FILE", "");
		cache.setItemSize(key, 7);
		host.start(intent("SAVE_CACHE"));
		await("SAVED", "FILENAME", id);
		// Size 7 is saved and 9 is set in memory only, so LOAD_CACHE must bring back 7 from the
		// file.
		cache.setItemSize(key, 9);
		host.start(intent("LOAD_CACHE"));
		await("LOADED", "FILENAME", id);
		assertEquals(7, cache.getCacheItem(key).size);
	}

	@Test
	public void switchSavesOldMapAndLoadsNewOne() throws IOException
	{
		String key = url + "/w.wav", other = saveOther(key);
		assertTrue(read(other).contains(key));
		AudioCacheService.registerCacheMap(other, null);
		// Switching back to the other file must load it, which brings the key back.
		cache.switchFile(other);
		await("LOADED", "FILENAME", other);
		assertTrue(cache.containsItem(key));
	}

	@Test
	public void firstSwitchMergesItemsGatheredBeforeIt() throws IOException
	{
		String saved = url + "/f.wav", gathered = url + "/g.wav";
		// A map is saved straight into the test's file while another item is set in memory before
		// any switch. The first switch must keep both.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		map.setItemSize(saved, 1);
		map.save(host.app, id);
		cache.setItemSize(gathered, 2);
		cache.switchFile(id);
		await("LOADED", "FILENAME", id);
		assertTrue(cache.containsItem(saved) && cache.containsItem(gathered));
	}

	@Test
	public void mergeAdoptsOtherFileAndDeletesIt()
	{
		String key = url + "/m.wav", other = saveOther(key);
		// An item is added to the current map, so the merge must keep both the existing and the
		// adopted items.
		cache.setItemSize(id, 1);
		AudioCacheService.registerCacheMap(other, null);
		cache.mergeCachedFile(other);
		await("LOADED", "FILENAME", other);
		assertTrue(cache.containsItem(key) && cache.containsItem(id));
		assertTrue(host.runUntil(() -> !host.app.getFileStreamPath(other).exists(), 10000));
		// The merged file has been deleted, so a second merge of it must start no service.
		cache.mergeCachedFile(other);
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void downloadEndingAfterSwitchIsRecordedInItsFile() throws IOException
	{
		String key = url + "/slow.wav", old = id + "old";
		// The download starts while old is the current file and ends after switching to id. Its
		// completion must be recorded in old's file, not in the current map.
		cache.switchFile(old);
		assertTrue(cache.download(key));
		awaitStatus(key, "DOWNLOADING");
		cache.switchFile(id);
		await("SAVED", "FILENAME", old);
		release.countDown();
		await("DOWNLOADED", "FROM_URI", key);
		assertFalse(cache.containsItem(key));
		AudioCacheService.registerCacheMap(old, null);
		cache.switchFile(old);
		await("LOADED", "FILENAME", old);
		assertTrue(cache.isFileCached(key));
		assertArrayEquals(DATA, Files.readAllBytes(Paths.get(cache.getFilePath(key))));
	}

	@Test
	public void queriesAndSettersOfTheBinderApi()
	{
		// A nested path with a query string, to check that the temp name keeps .mp3 and that
		// different paths give different temp files.
		String key = url + "/a/q.mp3?x=1";
		assertFalse(cache.containsItem(key) || cache.isFileCached(key) || cache.getCacheItem(key).cached);
		assertEquals("", cache.getFilePath(key));
		cache.setItemSize(key, 5);
		cache.setItemStatus(key, CacheItem.Status.QUEUED);
		// Setting QUEUED twice gives only one STATUS_CHANGE, as the list below checks.
		cache.setItemStatus(key, CacheItem.Status.QUEUED);
		// After these setters the key counts as cached, though no file was ever downloaded.
		cache.setItemFlag(key, true);
		CacheItem item = cache.getCacheItem(key);
		assertTrue(cache.containsItem(key) && cache.isFileCached(key) && (item.size == 5) && (item.status == CacheItem.Status.QUEUED));
		// Idles the looper so pending STATUS_CHANGE broadcasts arrive before statuses reads them.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("QUEUED"), statuses(key));
		File temp = new File(cache.getTempPath(key));
		assertEquals(new File(cache.getCachePath()), temp.getParentFile());
		// The cache directory sits directly under java.io.tmpdir.
		assertEquals(new File(System.getProperty("java.io.tmpdir")), temp.getParentFile().getParentFile());
		assertTrue(temp.getName().contains(".mp3"));
		assertNotEquals(temp, new File(cache.getTempPath(url + "/b/q.mp3?x=1")));
	}
}
