/*
 * Hooks for an update job: cancellation polling, progress, result message and completion.
 */
package com.pribetro.tomatobrowser.update;

public interface UpdateCallback {

	boolean isCancelled();

	void onResult(boolean isSuccess, String message);

	void onProgress(int progress);

	void onDone();
}
