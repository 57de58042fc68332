// Stand-in for the Box Android library's GetAccountTreeListener: told the status of a request, on the main thread.
package com.box.androidlib.ResponseListeners;

import com.box.androidlib.DAO.BoxFolder;

import java.io.IOException;

public interface GetAccountTreeListener {
	void onComplete(BoxFolder boxFolder, String status);

	void onIOException(IOException e);
}
