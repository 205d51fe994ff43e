/*
 * Deletes a file off the UI thread and hands the result to a callback on the UI thread.
 */
package com.mitato.Gorgwasof;

import android.os.AsyncTask;

import java.io.File;

public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteFileCallback
	{
		void onDeleted(boolean success);
	}

	private final DeleteFileCallback callback;

	public DeleteFileTask(final DeleteFileCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths)
	{
		File file = new File(paths[0]);
		// Only the first path is used, and a file that is already missing also counts as success.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(final Boolean ok)
	{
		callback.onDeleted(ok);
	}
}
