/*
 * Runs downloads one after another on the IntentService worker, while cancel requests are recorded
 * on the main thread as they arrive, in a concurrent map the worker polls. Each download writes to
 * the temp path that AudioCacheMap.tempPathOf gives and renames it to the target only when it is
 * complete. The temp file is deleted after every request, and progress and outcome go out as local
 * broadcasts named after the event.
 */
package com.dorretec.temollaarnon;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, writing its temp path first and renaming it when
 * complete. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the
 * request's extras. CANCEL is taken as it arrives, so it stops a download under way.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA = "com.dorretec.temollaarnon.extra.";
	private static final String CANCEL = "com.dorretec.temollaarnon.FileDownloader.action.CANCEL";
	/**
	 * Cancel times by URI: a download of that URI requested no later is cancelled.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs for each intent before IntentService queues it, which is why a
		// cancel can reach a download already running. A cancel without TIMESTAMP takes the
		// current time.
		if ((intent != null) && CANCEL.equals(intent.getAction()))
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));

		return (super.onStartCommand(intent, flags, startId));
	}

	private boolean isCancelled(Intent intent)
	{
		Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
		// With a cancel at 1000, a request stamped 900 or 1000 is cancelled and one stamped 1100
		// is not. A request without TIMESTAMP counts as 0, so any cancel stops it.
		return ((cancelTime != null) && (cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0)));
	}

	private Intent event(Intent intent, String name)
	{
		return (new Intent("com.dorretec.temollaarnon.FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}

	private void send(Intent broadcast)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The cancel was already recorded in onStartCommand, so its queued copy has nothing left
		// to do.
		if (CANCEL.equals(intent.getAction()))
			return;

		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		File temp = new File(AudioCacheMap.tempPathOf(file.getPath()));
		Intent result;
		try
		{
			result = event(intent, download(intent, file, temp));
		}
		catch (IOException e)
		{
			result = event(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
		}

		// After a rename the temp file is already gone; after an error or a cancel, this removes
		// the partial file.
		temp.delete();
		send(result);
	}

	/**
	 * Returns the name of the broadcast that ends the download, DOWNLOADED or CANCELLED. An
	 * existing file is kept unless OVERWRITE is set.
	 */
	private String download(Intent intent, File file, File temp) throws IOException
	{
		if (isCancelled(intent))
			return ("CANCELLED");

		// An existing target counts as downloaded without any network use.
		if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
			return ("DOWNLOADED");

		send(event(intent, "DOWNLOADING"));
		HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
		try
		{
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();
			// Any 2xx code passes: 206 gives 2, while 404 gives 4 and throws.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

			// Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg". A
			// missing type becomes the text "null".
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if ((unacceptable != null) && unacceptable.contains(type))
				throw new IOException("Unacceptable content type " + type);

			// total is -1 when the length is unknown. shown starts at 0, so the first chunk always
			// reports progress.
			long total = connection.getContentLengthLong(), done = 0, shown = 0;
			byte[] buffer = new byte[16384];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
			{
				for (int count; (count = in.read(buffer)) >= 0; )
				{
					// Checked on each read of up to 16384 bytes. Returning here still closes the
					// streams and disconnects, and onHandleIntent then deletes the partial file.
					if (isCancelled(intent))
						return ("CANCELLED");

					out.write(buffer, 0, count);
					done += count;
					// At most five progress reports a second
					if (System.currentTimeMillis() - shown >= 200)
					{
						shown = System.currentTimeMillis();
						send(event(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}

			// The rename happens only after the streams are closed, so the target never holds a
			// partial file from this download.
			if (!temp.renameTo(file))
				throw new IOException("Unable to rename " + temp);

			return ("DOWNLOADED");
		}
		finally
		{
			connection.disconnect();
		}
	}
}
