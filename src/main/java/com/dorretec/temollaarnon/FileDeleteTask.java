/*
 * Deletes a file off the main thread, starting a new thread for each call to execute. The result
 * of File.delete, which is false when nothing was removed, is posted to the callback on the main
 * looper.
 */
package com.dorretec.temollaarnon;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a background thread and tells the callback on the main thread whether it
 * was deleted.
 */
public class FileDeleteTask
{
	public interface DeleteCallback
	{
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	public final void execute(final String filePath)
	{
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(() ->
		{
			boolean success = new File(filePath).delete();
			mainHandler.post(() -> callback.onDeleted(success));
		}).start();
	}
}
