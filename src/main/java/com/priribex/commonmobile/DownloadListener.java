/*
 * Callbacks keyed by URL that report a progress count and download failures.
 */
package com.priribex.commonmobile;

public interface DownloadListener {
	void onProgress(String url, long read);

	void onError(String url, Exception exception);
}
