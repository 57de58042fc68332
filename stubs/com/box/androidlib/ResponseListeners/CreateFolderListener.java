// Stand-in for the Box Android library's CreateFolderListener: told the status of a request, on the main thread.
package com.box.androidlib.ResponseListeners;

import com.box.androidlib.DAO.BoxFolder;

import java.io.IOException;

public interface CreateFolderListener {
	void onComplete(BoxFolder boxFolder, String status);

	void onIOException(IOException e);
}
