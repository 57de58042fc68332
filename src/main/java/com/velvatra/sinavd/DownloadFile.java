/*
 * Fetches one VDisk path into a local file on the AsyncTask background thread, making the parent
 * folders first. Each progress callback stores its byte counts in current and total, then posts a
 * PROGRESS_UPDATE; the no-argument Handler belongs to the looper of the thread that constructs the
 * task, so handleMessage reads those fields there and calls the listener. Exactly one of
 * OPERATION_SUCC or OPERATION_FAILED is posted per run, and a failed or canceled run deletes the
 * partial file in the VDiskException and cancel paths.
 */
package com.velvatra.sinavd;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.ixsalix.android.VDiskAuthSession;
import com.ixsalix.net.ProgressListener;
import com.ixsalix.net.VDiskAPI;
import com.ixsalix.net.exception.VDiskException;
import com.velvatra.cloud.CloudOperationListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads one VDisk file to a local path. Like LargeFileUpload, completion, failure and progress
 * reach the listener through mhandler, on the thread that built this task. Once the listener is
 * canceled the local stream is closed, which ends the transfer with an error.
 */
public class DownloadFile extends AsyncTask<Void, Long, Boolean> {
	private VDiskAPI<VDiskAuthSession> mApi;
	private String mPath;
	private String mToPath;
	private FileOutputStream mFos;

	CloudOperationListener operationListener = null;
	/**
	 * Used as msg.what; the handler reports nothing for any other value.
	 */
	protected final int OPERATION_SUCC = 0;
	protected final int OPERATION_FAILED = 1;
	protected final int PROGRESS_UPDATE = 2;
	/**
	 * Written on the background thread and read when the message is handled, so a progress report
	 * shows the latest values at that moment, not those at send time.
	 */
	private long current = 0l;
	private long total = 0l;

	protected Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Without a listener every message is dropped, but the download still runs to the end.
			if (null == operationListener) {
				return;
			}
			switch (msg.what) {
			case OPERATION_SUCC:
				operationListener.onComplete();
				break;
			case OPERATION_FAILED:
				operationListener.onError();
				break;
			case PROGRESS_UPDATE:
				operationListener.onProgress(current, total);
				break;
			}
		}
	};

	public DownloadFile(Context context, VDiskAPI<VDiskAuthSession> api, String VDiskPath, String localPath,
			CloudOperationListener listener) {
		operationListener = listener;
		mApi = api;
		mPath = VDiskPath;
		mToPath = localPath;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			File to = new File(mToPath);
			// If mkdirs fails, opening the stream below throws FileNotFoundException and the run
			// ends as a failure.
			File parent = to.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			mFos = new FileOutputStream(to);
			try {
				mApi.getFile(mPath, mFos, new ProgressListener() {
					@Override
					public void onProgress(long bytes, long all) {
						if (operationListener != null && operationListener.isCanceled) {
							closeStream();
							return;
						}
						current = bytes;
						total = all;
						mhandler.sendEmptyMessage(PROGRESS_UPDATE);
					}
				});
			} finally {
				// Closing here, whether getFile returns or throws, releases the file before any
				// delete below.
				closeStream();
			}
			// A cancel that lets getFile return normally still ends as a failure, with the partial
			// file removed.
			if (operationListener != null && operationListener.isCanceled) {
				new File(mToPath).delete();
				mhandler.sendEmptyMessage(OPERATION_FAILED);
				return false;
			}
			mhandler.sendEmptyMessage(OPERATION_SUCC);
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (VDiskException e) {
			e.printStackTrace();
			// Only this path deletes: a FileNotFoundException path may have created no file.
			new File(mToPath).delete();
		}
		mhandler.sendEmptyMessage(OPERATION_FAILED);
		return false;
	}

	/**
	 * A close error is swallowed, because this also runs from inside the progress callback to stop
	 * the transfer.
	 */
	private void closeStream() {
		try {
			mFos.close();
		} catch (IOException e) {
		}
	}
}
