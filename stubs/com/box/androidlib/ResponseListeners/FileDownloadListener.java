// Stand-in for the Box Android library's FileDownloadListener: told the status of a request, on the main thread.
package com.box.androidlib.ResponseListeners;

import java.io.IOException;

public interface FileDownloadListener {
	void onComplete(String status);

	void onProgress(long bytesDownloaded);

	void onIOException(IOException e);
}
