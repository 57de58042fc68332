/*
 * Uploads one local file into a VDisk folder in the background and relays the outcome to a
 * CloudOperationListener. doInBackground runs putLargeFileOverwriteRequest with a
 * ComplexUploadHandler whose callbacks store progress in the shared current and total fields and
 * post messages to mhandler. mhandler then calls the listener's onProgress, onComplete or onError
 * on the thread that built this task. Success is reported only from finishedWithMetadata, while
 * each caught VDiskException sets mErrorMsg and posts a failure, so the task must be constructed
 * on a thread with a Looper.
 */
package com.velvatra.sinavd;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixsalix.android.ComplexUploadHandler;
import com.ixsalix.net.VDiskAPI;
import com.ixsalix.net.exception.VDiskException;
import com.ixsalix.net.exception.VDiskFileNotFoundException;
import com.ixsalix.net.exception.VDiskFileSizeException;
import com.ixsalix.net.exception.VDiskIOException;
import com.ixsalix.net.exception.VDiskParseException;
import com.ixsalix.net.exception.VDiskPartialFileException;
import com.ixsalix.net.exception.VDiskServerException;
import com.ixsalix.net.exception.VDiskUnlinkedException;
import com.velvatra.cloud.CloudOperationListener;

import java.io.File;

public class LargeFileUpload extends AsyncTask<Void, Long, Boolean> {
	private static final String TAG = "LargeFileUpload";
	
	private ComplexUploadHandler handler;
	private Context mContext;
	private VDiskAPI<?> mApi;
	private String mPath;
	private File mFile;
	private String mSrcPath;
	private String mErrorMsg;
	
	/**
	 * May be null, in which case every message is dropped; its isCanceled flag stops progress
	 * posts.
	 */
	CloudOperationListener operationListener = null;
	protected final int OPERATION_SUCC = 0;
	protected final int OPERATION_FAILED = 1;
	protected final int PROGRESS_UPDATE = 2;
	/**
	 * Last progress values, written by the upload callback on the background thread and read by
	 * mhandler when PROGRESS_UPDATE arrives; only the latest pair is read, so quick updates can
	 * collapse into one.
	 */
	private long current = 0l;
	private long total = 0l;
	
	/**
	 * Bound to the Looper of the constructing thread, which is where listener callbacks run.
	 */
	protected Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case OPERATION_SUCC:
				if (null != operationListener) {
					operationListener.onComplete();
				}
				break;
			case OPERATION_FAILED:
				if (null != operationListener) {
					operationListener.onError();
				}
				break;
			case PROGRESS_UPDATE:
				if (null != operationListener) {
					operationListener.onProgress(current, total);
				}
				break;
			}
		}
	};

	public LargeFileUpload(Context context, VDiskAPI<?> api, String VDiskPath, File file, CloudOperationListener listener) {
		// Only the application context is kept and later handed to ComplexUploadHandler.
		mContext = context.getApplicationContext();
		operationListener = listener;
		
		mSrcPath = file.getAbsolutePath();
		mApi = api;
		mPath = VDiskPath;
		mFile = file;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// Ensures exactly one slash between folder and name, so "/docs" and "a.txt" give
			// "/docs/a.txt".
			if(!mPath.endsWith("/")) {
				mPath = mPath + "/";
			}
			String desPath = mPath + mFile.getName();
			handler=new ComplexUploadHandler(mContext)
			{
				@Override
				public void onProgress(long bytes, long total) {
					// Progress is posted when there is no listener or it is not canceled; with no
					// listener mhandler drops it anyway.
					if (operationListener == null || !operationListener.isCanceled) {
						LargeFileUpload.this.total = total;
						LargeFileUpload.this.current = bytes;
						mhandler.sendEmptyMessage(PROGRESS_UPDATE);
					}
				}

				@Override
				public void startedWithStatus(ComplexUploadStatus status)
				{
					// Status changes are only logged.
					switch(status){
						case ComplexUploadStatusLocateHost:
							Log.d(TAG, "Getting the nearest host...");
							break;
						case ComplexUploadStatusCreateFileSHA1:
							Log.d(TAG, "Creating the sha1 of file");
							break;
						case ComplexUploadStatusInitialize:
							Log.d(TAG, "Signing each segment of file...");
							break;
						case ComplexUploadStatusCreateFileMD5s:
							Log.d(TAG, "Creating each segment's md5...");
							break;
						case ComplexUploadStatusUploading:
							Log.d(TAG, "Uploading one segment...");
							break;
						case ComplexUploadStatusMerging:
							Log.d(TAG, "File Merging...");
							break;
					}
				}
				
				@Override
				public void finishedWithMetadata(VDiskAPI.Entry metadata) {
					mhandler.sendEmptyMessage(OPERATION_SUCC);
				}
			};
			
			// Returns true once this call returns without an exception; the listener's onComplete
			// still waits for finishedWithMetadata.
			mApi.putLargeFileOverwriteRequest(mSrcPath, desPath, mFile.length(), handler);
			return true;
		} catch (VDiskUnlinkedException e) {
			mErrorMsg = "This app wasn't authenticated properly.";
			mhandler.sendEmptyMessage(OPERATION_FAILED);
		} catch (VDiskFileSizeException e) {
			mErrorMsg = "This file is too big to upload";
			mhandler.sendEmptyMessage(OPERATION_FAILED);
		} catch (VDiskPartialFileException e) {
			// This is canceled.
			mErrorMsg = "Upload canceled";
			mhandler.sendEmptyMessage(OPERATION_FAILED);
		} catch (VDiskServerException e) {
			// Server-side exception.  These are examples of what could happen,
			// but we don't do anything special with them here.
			if (e.error == 401) {
				// Unauthorized
			} else if (e.error == 403) {
				// Forbidden
			} else if (e.error == 404) {
				// Not found
			}
			// Prefers the user-facing message in the response body and falls back to its raw
			// error.
			mErrorMsg = e.body.userError;
			if ( mErrorMsg == null ) {
				mErrorMsg = e.body.error;
			}
			e.printStackTrace();
			mhandler.sendEmptyMessage(OPERATION_FAILED);
		} catch (VDiskIOException e) {
			e.printStackTrace();
			mErrorMsg = "Network error.  Try again.";
			mhandler.sendEmptyMessage(OPERATION_FAILED);
		} catch (VDiskParseException e) {
			mErrorMsg = "VDisk error.  Try again.";
			e.printStackTrace();
			mhandler.sendEmptyMessage(OPERATION_FAILED);
		} catch (VDiskFileNotFoundException e) {
			mErrorMsg = "File not found.";
			e.printStackTrace();
			mhandler.sendEmptyMessage(OPERATION_FAILED);
		} catch (VDiskException e) {
			// Unknown error
			mErrorMsg = "Unknown error.  Try again.";
			e.printStackTrace();
			mhandler.sendEmptyMessage(OPERATION_FAILED);
		}
		return false;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
	}

	@Override
	protected void onPostExecute(Boolean result) {
	}

	private void showToast(String msg) {
	}
}
