/*
 * Keeps one cache file's items in a LinkedHashMap that is in access order and capped in size, and
 * deletes the file of an item it evicts. The setters create an item on first use, which can evict
 * the eldest one. The getters never create an item and answer from an empty one instead. Every
 * method that touches items locks the map itself, and load and save turn the map into and from
 * tab-separated lines.
 */
package com.dorretec.temollaarnon;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache file by key (a track's URL), in access order and at most maxSize
 * of them: past that the eldest is dropped and its file deleted, which itemListener hears of. The
 * items' files live in getCachePath(). The map itself is kept in the app's files directory as
 * plain text, one line an item, eldest first.
 */
public class AudioCacheMap
{
	public interface ItemListener
	{
		void onFileDeleted(String key, String filePath, boolean success);
	}

	/**
	 * With a cap of 0 every put evicts at once, and an empty path is no file, so emptyMap never
	 * keeps an entry.
	 */
	static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

	CacheController.StatusListener statusListener;
	ItemListener itemListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, ItemListener itemListener)
	{
		this.itemListener = itemListener;
		// The third argument sets access order: a get moves its key to the end, so reads decide
		// which item is eldest and the order save writes them in. containsKey does not move a key.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Runs after each put. With maxSize 2, a third key evicts the least recently used
				// one. Only an existing regular file is deleted and reported, but the entry is
				// removed either way.
				if (size() <= maxSize)
					return (false);

				File file = new File(eldest.getValue().path);
				if (file.isFile())
				{
					boolean success = file.delete();
					if (AudioCacheMap.this.itemListener != null)
						AudioCacheMap.this.itemListener.onFileDeleted(eldest.getKey(), file.getPath(), success);
				}

				return (true);
			}
		};
	}

	/**
	 * The temp file a download writes before it is complete: the same rule for the map and
	 * FileDownloader, which knows only the final path.
	 */
	static String tempPathOf(String filePath)
	{
		return (filePath + ".part");
	}

	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		// A new item starts with CacheItem's defaults, and its put may evict the eldest.
		if (item == null)
			items.put(key, item = new CacheItem());

		return (item);
	}

	public synchronized void setItemSize(String key, int size)
	{
		item(key).size = size;
	}

	public synchronized void setItemSizeAndStatus(String key, int size, CacheItem.Status status)
	{
		setItemSize(key, size);
		setItemStatus(key, status);
	}

	public synchronized void setItemStatus(String key, CacheItem.Status status)
	{
		CacheItem item = item(key);
		if (item.status != status)
		{
			item.status = status;
			if (statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setItemFlag(String key, boolean flag)
	{
		item(key).cached = flag;
	}

	public synchronized void setItemPath(String key, String path)
	{
		item(key).path = path;
	}

	public synchronized boolean containsItem(String key)
	{
		return (items.containsKey(key));
	}

	public boolean isFileCached(String key)
	{
		return (getItem(key).cached);
	}

	public String getFilePath(String key)
	{
		return (getItem(key).path);
	}

	public CacheItem.Status getItemStatus(String key)
	{
		return (getItem(key).status);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// An absent key gets a fresh empty item that is not stored, so isFileCached answers false
		// for it.
		return ((item != null) ? item : CacheItem.empty());
	}

	public String getCachePath()
	{
		return (new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath());
	}

	/**
	 * A name unique to the key, with the extension of the URL's file name: "http://h/a.mp3?x"
	 * gives getCachePath() + "/<uuid of the key>.mp3".
	 */
	public String getDownloadPath(String key)
	{
		String extension = key.replaceFirst("[?#].*", "").replaceFirst("^.*?(\\.\\w{1,8})?$", "$1");
		// nameUUIDFromBytes hashes the key's UTF-8 bytes, so the same key always maps to the same
		// file name.
		return (new File(getCachePath(), UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + extension).getPath());
	}

	public String getTempPath(String key)
	{
		return (tempPathOf(getDownloadPath(key)));
	}

	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> otherItems;
		synchronized (other)
		{
			// The other map is copied under its own lock and merged under this one, so the two
			// locks are never held together. Items are shared, not copied, a key already here
			// keeps this map's item, and the puts may evict.
			otherItems = new LinkedHashMap<>(other.items);
		}

		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
			{
				if (!items.containsKey(entry.getKey()))
					items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Reads the map kept under fileName in the app's files directory. A line is key, path, size,
	 * cached flag and status, split by tabs.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException
	{
		// The cap is the service's default size and there is no listener. A file with more lines
		// than that drops its earliest entries and deletes their files, with no one told.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				// The -1 limit keeps empty fields. A line with fewer than five fields, a bad size
				// or an unknown status throws a runtime exception.
				String[] fields = line.split("\t", -1);
				CacheItem item = map.item(fields[0]);
				item.path = fields[1];
				item.size = Integer.parseInt(fields[2]);
				item.cached = Boolean.parseBoolean(fields[3]);
				item.status = CacheItem.Status.valueOf(fields[4]);
			}
		}

		return (map);
	}

	synchronized void save(Context context, String fileName) throws IOException
	{
		try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8))
		{
			// Iteration runs eldest first, so load puts the items back in the same order and the
			// access order survives a round trip.
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				writer.write(entry.getKey() + "\t" + item.path + "\t" + item.size + "\t" + item.cached + "\t" + item.status + "\n");
			}
		}
	}
}
