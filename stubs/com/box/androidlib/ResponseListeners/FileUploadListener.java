// Stand-in for the Box Android library's FileUploadListener: told the status of a request, on the main thread.
package com.box.androidlib.ResponseListeners;

import com.box.androidlib.DAO.BoxFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public interface FileUploadListener {
	void onComplete(BoxFile boxFile, String status);

	void onProgress(long bytesUploaded);

	void onMalformedURLException(MalformedURLException e);

	void onFileNotFoundException(FileNotFoundException e);

	void onIOException(IOException e);
}
