package com.dorretec.temollaarnon;

/**
 * SKELETON: the audio cache helper fills this in.
 */
public class AudioCacheMap
{
	public interface ItemListener
	{
		void onFileDeleted(String key, String filePath, boolean success);
	}

	static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

	CacheController.StatusListener statusListener;
	ItemListener itemListener;

	public AudioCacheMap(int maxSize, ItemListener itemListener)
	{
		this.itemListener = itemListener;
	}

	public void setItemSize(String key, int size) { }
	public void setItemSizeAndStatus(String key, int size, CacheItem.Status status) { }
	public void setItemStatus(String key, CacheItem.Status status) { }
	public void setItemFlag(String key, boolean flag) { }
	public void setItemPath(String key, String path) { }
	public boolean containsItem(String key) { return false; }
	public boolean isFileCached(String key) { return false; }
	public String getFilePath(String key) { return ""; }
	public CacheItem.Status getItemStatus(String key) { return CacheItem.Status.READY; }
	public CacheItem getItem(String key) { return CacheItem.empty(); }
	public String getCachePath() { return ""; }
	public String getDownloadPath(String key) { return ""; }
	public String getTempPath(String key) { return ""; }
	public void mergeFrom(AudioCacheMap other) { }
}
