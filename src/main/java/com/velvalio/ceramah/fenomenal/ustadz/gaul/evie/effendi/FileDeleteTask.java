/*
 * Works as an AsyncTask: doInBackground deletes each path in turn and combines the results, and
 * onPostExecute hands the Boolean to the callback if there is one.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the UI thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// delete() comes first, so every path is tried even after a failure; one failed or
			// missing file makes the result false, and no paths at all give true.
			deleted = new File(path).delete() && deleted;
		}

		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (this.callback != null) {
			this.callback.onResult(deleted);
		}
	}

	public interface FileDeleteCallback {
		void onResult(boolean deleted);
	}
}
