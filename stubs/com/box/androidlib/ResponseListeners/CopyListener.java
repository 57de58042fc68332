// Stand-in for the Box Android library's CopyListener: told the status of a request, on the main thread.
package com.box.androidlib.ResponseListeners;

import java.io.IOException;

public interface CopyListener {
	void onComplete(String status);

	void onIOException(IOException e);
}
