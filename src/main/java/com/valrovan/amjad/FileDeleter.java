package com.valrovan.amjad;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a background thread, then tells its callback on the main thread whether it went.
 */
class FileDeleter {

	interface DeleteCallback {
		void onComplete(boolean result);
	}

	private final DeleteCallback callback;

	FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	void execute(final String path) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			final boolean result = new File(path).delete();
			main.post(() -> callback.onComplete(result));
		}).start();
	}
}
