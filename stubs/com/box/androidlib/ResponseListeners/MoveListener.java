// Stand-in for the Box Android library's MoveListener: told the status of a request, on the main thread.
package com.box.androidlib.ResponseListeners;

import java.io.IOException;

public interface MoveListener {
	void onComplete(String status);

	void onIOException(IOException e);
}
