// Stand-in for the Box Android library's RenameListener: told the status of a request, on the main thread.
package com.box.androidlib.ResponseListeners;

import java.io.IOException;

public interface RenameListener {
	void onComplete(String status);

	void onIOException(IOException e);
}
