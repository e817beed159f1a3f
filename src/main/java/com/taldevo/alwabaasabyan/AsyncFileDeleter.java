package com.taldevo.alwabaasabyan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports back on it.
 */
final class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleteFinished(boolean succeeded);
	}

	private final DeleteCallback callback;

	AsyncFileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean succeeded) {
		callback.onDeleteFinished(succeeded);
	}
}
