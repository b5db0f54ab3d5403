package com.dorretec.temollaarnon;

/**
 * SKELETON: the audio cache helper fills this in.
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

	public final void execute(String filePath)
	{
	}
}
