// Stand-in for the Microsoft Live SDK's LiveDownloadOperationListener: progress and end of a download.
package com.microsoft.live;

public interface LiveDownloadOperationListener {
	void onDownloadCompleted(LiveDownloadOperation operation);

	void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation);

	void onDownloadProgress(int totalBytes, int bytesRemaining, LiveDownloadOperation operation);
}
