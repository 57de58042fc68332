/*
 * Implements CloudInterface for Google Drive: once finishAuth has built the Drive client, each
 * operation runs on its own worker thread and reports through a Handler that turns messages into
 * listener callbacks on the thread that created this instance. Browsing keeps the current folder
 * id, a stack of the folders opened before it, and names for the folder ids entered; listFile,
 * returnToParent and reQueryFile all reload downloadPaths through queryFiles. Upload, copy, move
 * and new-folder calls target the current folder. The progress counters current and total are
 * written by workers and read by the handler.
 */
package com.velvatra.cloud;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.velvatra.common.CloudFile;
import com.velvatra.common.Filetype;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Thumb;
import com.velvatra.common.Util;

import gdrive.standin.AccountSignInActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Google Drive through the Drive v2 client. The client's root URL comes from the system property
 * "filemaster.gdrive.url" when it is set. CloudFile.path holds the Drive file id; "root" is the top.
 */
public class CloudGoogleDrive implements CloudInterface {

	/**
	 * One shared instance: the Context of the first call is kept for all later calls, and login
	 * casts it to Activity.
	 */
	private static CloudGoogleDrive _instance = null;

	public static CloudGoogleDrive instance(Context _context) {
		if (_instance == null) {
			_instance = new CloudGoogleDrive(_context);
		}
		return _instance;
	}

	/**
	 * storeKeys, finishAuth and logout all use this preferences file and key, so they agree on
	 * whether an account is stored.
	 */
	private static final String ACCOUNT_PREFS_NAME = "FileMasterGDriveInfo";
	private static final String ACCOUNT_NAME_KEY = "ACCOUNT_NAME_GDRIVE";
	private static final String HOME_FOLDER = "root";
	private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";

	Context mContext = null;
	Drive mService = null;
	/**
	 * Rows of the folder listed last; the positions given to listFile and getThumb are indexes
	 * into this list.
	 */
	ArrayList<CloudFile> downloadPaths = new ArrayList<CloudFile>();
	/**
	 * Ids of the folders above the current one, pushed by listFile and popped by returnToParent;
	 * listing the top clears it.
	 */
	private Stack<String> mPrevFolderIds = new Stack<String>();
	private String mCurrentFolderId;
	/**
	 * Maps each folder id entered through listFile to its name, for getCurrentFolderName; the
	 * shown code only adds entries.
	 */
	private HashMap<String, String> nameMaps = new HashMap<String, String>();
	/**
	 * The last sort code, re-applied after every reload; 401 is ascending name order.
	 */
	private int curSortType = 401;
	/**
	 * Progress counters reported through PROGRESS_UPDATE; downloads add up chunk lengths, uploads
	 * copy the uploader's byte count.
	 */
	private long current = 0;
	private long total = 0;

	CloudAuthListener authListener = null;
	CloudOperationListener operationListener = null;

	/**
	 * Message codes sent by worker threads; handleMessage maps each one to a callback, so
	 * listeners never run on a worker thread.
	 */
	protected final int Auth_SUCC = 0;
	protected final int Auth_FAILED = 1;
	protected final int OPERATION_SUCC = 2;
	protected final int OPERATION_FAILED = 3;
	protected final int PROGRESS_UPDATE = 4;
	protected final int THUMB_SUCC = 5;

	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each listener is checked for null because clear() can drop it while a worker is
			// still sending messages.
			switch (msg.what) {
			case Auth_SUCC:
				if (authListener != null)
					authListener.onAuthComplete();
				break;
			case Auth_FAILED:
				if (authListener != null)
					authListener.onAuthError();
				break;
			case OPERATION_SUCC:
				if (operationListener != null)
					operationListener.onComplete();
				break;
			case OPERATION_FAILED:
				if (operationListener != null)
					operationListener.onError();
				break;
			case PROGRESS_UPDATE:
				if (operationListener != null)
					operationListener.onProgress(current, total);
				break;
			case THUMB_SUCC:
				// msg.obj carries the view and the decoded bitmap together, so the view is updated
				// on the handler's thread.
				Thumb thumb = (Thumb) msg.obj;
				if (thumb.imageView != null && thumb.bitmap != null)
					thumb.imageView.setImageBitmap(thumb.bitmap);
				break;
			}
		}
	};

	private CloudGoogleDrive(Context _context) {
		mContext = _context;
	}

	/** Saves the account name the sign-in screen returned. */
	public static void storeKeys(Activity activity, Intent data) {
		SharedPreferences prefs = activity.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString(ACCOUNT_NAME_KEY, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)).commit();
	}

	@Override
	public void login(CloudAuthListener _listener) {
		authListener = _listener;
		// The result comes back to HomeActivity.onActivityResult, which calls storeKeys and finishAuth.
		Intent intent = new Intent(mContext, AccountSignInActivity.class);
		((Activity) mContext).startActivityForResult(intent, ResourceManager.GDRIVE_AUTH_REQUEST_CODE);
	}

	@Override
	public void finishAuth() {
		SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		// Only a non-empty stored name counts as signed in. The name only decides whether the
		// client is built; it is not passed to the builder.
		String account = prefs.getString(ACCOUNT_NAME_KEY, null);
		if (account != null && account.length() > 0) {
			mService = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), null)
					.setRootUrl(System.getProperty("filemaster.gdrive.url", Drive.DEFAULT_ROOT_URL))
					.setApplicationName("FileMaster").build();
			handler.sendEmptyMessage(Auth_SUCC);
		} else {
			handler.sendEmptyMessage(Auth_FAILED);
		}
	}

	@Override
	public void logout() {
		SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		// With the name removed the next finishAuth reports failure, and clearing mService makes
		// isLogin false right away.
		prefs.edit().remove(ACCOUNT_NAME_KEY).commit();
		mService = null;
	}

	@Override
	public void clear() {
		authListener = null;
		operationListener = null;
	}

	@Override
	public int fromWhere() {
		return OFile.FROM_GDRIVE;
	}

	@Override
	public boolean isLogin() {
		return mService != null;
	}

	@Override
	public ArrayList<CloudFile> getFiles() {
		return downloadPaths;
	}

	/** Photos only: the picture is downloaded once into TEMP_PATH under the md5 of its id. */
	@Override
	public Bitmap getThumb(int index, final ImageView imageView) {
		// An index past the list end is ignored. The method returns null on every path and
		// delivers the picture by setting it on the view.
		if (index < downloadPaths.size()) {
			final String id = downloadPaths.get(index).path;
			final String localPathString = ResourceManager.TEMP_PATH + "/" + Util.md5(id);
			// A cached copy is decoded on the calling thread; otherwise the download runs on a new
			// worker thread.
			if (new File(localPathString).exists()) {
				imageView.setImageBitmap(decodeThumb(localPathString));
				return null;
			}
			new Thread() {
				public void run() {
					try {
						// The download goes straight to the cache path, and the catch below
						// deletes it on failure so a partial file is never taken as cached later.
						OutputStream out = new FileOutputStream(localPathString);
						try {
							Drive.Files.Get get = mService.files().get(id);
							// Direct download fetches the content in one request instead of in
							// chunks.
							get.getMediaHttpDownloader().setDirectDownloadEnabled(true);
							get.executeMediaAndDownloadTo(out);
						} finally {
							out.close();
						}
						Thumb thumb = new Thumb();
						thumb.imageView = imageView;
						thumb.bitmap = decodeThumb(localPathString);
						handler.sendMessage(handler.obtainMessage(THUMB_SUCC, thumb));
					} catch (IOException e) {
						e.printStackTrace();
						new File(localPathString).delete();
					}
				}
			}.start();
		}
		return null;
	}

	private static Bitmap decodeThumb(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of 4 keeps every fourth pixel in each dimension: a 4000x3000 photo decodes
		// to 1000x750, about one sixteenth of the memory.
		opts.inSampleSize = 4;
		return BitmapFactory.decodeFile(path, opts);
	}

	@Override
	public void listFile(int position, CloudOperationListener _listener) {
		// -1 opens the top folder and forgets the history; any other value is an index into
		// downloadPaths, and that row is treated as a folder.
		if (position == -1) {
			mCurrentFolderId = HOME_FOLDER;
			mPrevFolderIds.clear();
		} else {
			// The old id is pushed before it is replaced so that returnToParent can restore it.
			mPrevFolderIds.push(mCurrentFolderId);
			CloudFile folder = downloadPaths.get(position);
			mCurrentFolderId = folder.path;
			nameMaps.put(folder.path, folder.name);
		}
		queryFiles(_listener);
	}

	private void queryFiles(CloudOperationListener _listener) {
		// Captured now so that a later change of folder cannot alter a query already running.
		final String folderId = mCurrentFolderId;
		execute(new DriveCall() {
			public void run() throws IOException {
				final ArrayList<CloudFile> rows = new ArrayList<CloudFile>();
				// For the top folder the query reads 'root' in parents and trashed = false, which
				// lists direct children that are not in the trash.
				Drive.Files.List request = mService.files().list()
						.setQ("'" + folderId + "' in parents and trashed = false");
				// Pages are requested until the server returns no next-page token (null or empty),
				// and the items of each page are appended in order.
				do {
					FileList list = request.execute();
					if (list.getItems() != null) {
						for (com.google.api.services.drive.model.File file : list.getItems()) {
							rows.add(new CloudFile(file));
						}
					}
					request.setPageToken(list.getNextPageToken());
				} while (request.getPageToken() != null && request.getPageToken().length() > 0);
				// The rows are swapped in on the handler's thread, which reads them, before the
				// success message that execute sends next.
				handler.post(new Runnable() {
					public void run() {
						downloadPaths.clear();
						downloadPaths.addAll(rows);
						updateSort(curSortType);
					}
				});
			}
		}, _listener);
	}

	private interface DriveCall {
		void run() throws IOException;
	}

	/** Runs the call on a worker thread, then tells the listener how it ended. */
	private void execute(final DriveCall call, CloudOperationListener _listener) {
		// This is the listener that cancelCurrentOP flags and that the handler calls back.
		operationListener = _listener;
		new Thread() {
			public void run() {
				try {
					call.run();
					// Success is sent only if run returned. Any IOException, including the
					// "canceled" one thrown by the upload progress hook, is reported as
					// OPERATION_FAILED.
					handler.sendEmptyMessage(OPERATION_SUCC);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(OPERATION_FAILED);
				}
			}
		}.start();
	}

	@Override
	public boolean returnToParent(CloudOperationListener _listener) {
		// false tells the caller it is already at the top of the history; nothing is reloaded.
		if (mPrevFolderIds.isEmpty()) {
			return false;
		}
		mCurrentFolderId = mPrevFolderIds.pop();
		queryFiles(_listener);
		return true;
	}

	@Override
	public void reQueryFile(CloudOperationListener _listener) {
		queryFiles(_listener);
	}

	@Override
	public void downloadFile(final String path, final String toPath, CloudOperationListener _listener) {
		operationListener = _listener;
		new Thread() {
			public void run() {
				try {
					// The metadata is fetched first so that total is known before any progress
					// message; a missing size leaves total at 0.
					Long size = mService.files().get(path).execute().getFileSize();
					total = size != null ? size.longValue() : 0;
					current = 0;
					// Each write checks the cancel flag first, so a cancel stops the download at
					// the next chunk by throwing an IOException.
					OutputStream out = new FilterOutputStream(new FileOutputStream(toPath)) {
						@Override
						public void write(byte[] b, int off, int len) throws IOException {
							if (operationListener != null && operationListener.isCanceled) {
								throw new IOException("canceled");
							}
							out.write(b, off, len);
							// current grows by each chunk: three writes of 4096 bytes make it
							// 12288.
							current += len;
							handler.sendEmptyMessage(PROGRESS_UPDATE);
						}
					};
					try {
						Drive.Files.Get get = mService.files().get(path);
						get.getMediaHttpDownloader().setDirectDownloadEnabled(true);
						get.executeMediaAndDownloadTo(out);
					} finally {
						out.close();
					}
					handler.sendEmptyMessage(OPERATION_SUCC);
				} catch (IOException e) {
					e.printStackTrace();
					// On failure or cancel, the partial local file is deleted before the failure
					// is reported.
					new File(toPath).delete();
					handler.sendEmptyMessage(OPERATION_FAILED);
				}
			}
		}.start();
	}

	@Override
	public void uploadFile(final File file, CloudOperationListener _listener) {
		final String folderId = mCurrentFolderId;
		// total is set before the worker starts; the progress hook below then sets current from
		// the uploader's count instead of adding to it.
		total = file.length();
		execute(new DriveCall() {
			public void run() throws IOException {
				com.google.api.services.drive.model.File meta = new com.google.api.services.drive.model.File()
						.setTitle(file.getName()).setParents(parents(folderId));
				Drive.Files.Insert insert = mService.files().insert(meta,
						new FileContent("application/octet-stream", file));
				insert.getMediaHttpUploader().setProgressListener(new MediaHttpUploaderProgressListener() {
					public void progressChanged(MediaHttpUploader uploader) throws IOException {
						if (operationListener != null && operationListener.isCanceled) {
							throw new IOException("canceled");
						}
						current = uploader.getNumBytesUploaded();
						handler.sendEmptyMessage(PROGRESS_UPDATE);
					}
				});
				insert.execute();
			}
		}, _listener);
	}

	@Override
	public void rename(String path, String _newName, CloudOperationListener _listener) {
		update(path, new com.google.api.services.drive.model.File().setTitle(_newName), _listener);
	}

	@Override
	public void moveFile(OFile cloudFile, CloudOperationListener _listener) {
		// The update carries only a parents list that names the current folder as the destination.
		update(cloudFile.path, new com.google.api.services.drive.model.File().setParents(parents(mCurrentFolderId)),
				_listener);
	}

	private void update(final String id, final com.google.api.services.drive.model.File change,
			CloudOperationListener _listener) {
		execute(new DriveCall() {
			public void run() throws IOException {
				mService.files().update(id, change).execute();
			}
		}, _listener);
	}

	@Override
	public void copyFile(final OFile cloudFile, CloudOperationListener _listener) {
		final String folderId = mCurrentFolderId;
		execute(new DriveCall() {
			public void run() throws IOException {
				// The copy keeps the source's title and is placed in the folder that was current
				// when this call was made.
				mService.files().copy(cloudFile.path, new com.google.api.services.drive.model.File()
						.setTitle(cloudFile.name).setParents(parents(folderId))).execute();
			}
		}, _listener);
	}

	@Override
	public void deleteFile(final String path, CloudOperationListener _listener) {
		execute(new DriveCall() {
			public void run() throws IOException {
				mService.files().delete(path).execute();
			}
		}, _listener);
	}

	@Override
	public void creatFolder(final String _folderName, CloudOperationListener _listener) {
		final String folderId = mCurrentFolderId;
		execute(new DriveCall() {
			public void run() throws IOException {
				// A Drive folder is a file with the folder MIME type and no content.
				mService.files().insert(new com.google.api.services.drive.model.File().setTitle(_folderName)
						.setMimeType(FOLDER_TYPE).setParents(parents(folderId))).execute();
			}
		}, _listener);
	}

	private static List<ParentReference> parents(String folderId) {
		return Collections.singletonList(new ParentReference().setId(folderId));
	}

	@Override
	public String getCurrentFolderName() {
		// A null id means nothing has been listed yet, so it is shown as the top as well.
		if (mCurrentFolderId == null || HOME_FOLDER.equals(mCurrentFolderId)) {
			return "Google Drive";
		}
		// Gives null for any id that listFile did not store.
		return nameMaps.get(mCurrentFolderId);
	}

	/**
	 * 401/402 name, 403/404 type, 405/406 size, 408/407 date (newest first for 408). Folders come
	 * first; the even codes (and 407) reverse the whole list, as the other drives' comparators do.
	 */
	@Override
	public void updateSort(final int sort) {
		curSortType = sort;
		Collections.sort(downloadPaths, new Comparator<CloudFile>() {
			public int compare(CloudFile a, CloudFile b) {
				// Folders come before files whatever the sort code, and the reverse below turns
				// that around.
				if (a.isDirectory != b.isDirectory) {
					return a.isDirectory ? -1 : 1;
				}
				switch (sort) {
				case 403:
				case 404:
					return typeRank(a) - typeRank(b);
				case 405:
				case 406:
					// Comparing instead of subtracting keeps a large size difference from
					// overflowing an int.
					return a.length < b.length ? -1 : (a.length == b.length ? 0 : 1);
				case 407:
				case 408:
					// A missing date counts as 0, so for code 408 such rows come after the dated
					// ones in their group.
					long x = a.lastModified == null ? 0 : a.lastModified.getTime();
					long y = b.lastModified == null ? 0 : b.lastModified.getTime();
					return x > y ? -1 : (x == y ? 0 : 1);
				default:
					return a.name.compareToIgnoreCase(b.name);
				}
			}
		});
		// Reversing after the sort also puts folders last: code 402 lists files from Z to A, then
		// folders from Z to A.
		if (sort == 402 || sort == 404 || sort == 406 || sort == 407) {
			Collections.reverse(downloadPaths);
		}
	}

	private static int typeRank(CloudFile f) {
		if (f.isDirectory)
			return 0;
		else if (Filetype.isVideoType(f.name))
			return 1;
		else if (Filetype.isMusicType(f.name))
			return 2;
		else if (Filetype.isPhotoType(f.name))
			return 3;
		else if (Filetype.isRarType(f.name))
			return 4;
		else if (Filetype.isZipType(f.name))
			return 5;
		else if (Filetype.isApkType(f.name))
			return 6;
		else if (Filetype.isDocumentType(f.name))
			return 7;
		// 8 is the rank of any name that matches none of the type tests above.
		return 8;
	}

	@Override
	public void cancelCurrentOP() {
		if (operationListener != null) {
			// Only the flag is set; the running worker sees it on its next write or upload
			// progress callback.
			operationListener.isCanceled = true;
		}
	}
}
