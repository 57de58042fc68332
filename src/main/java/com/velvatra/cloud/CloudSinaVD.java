/*
 * Adapts a cloud disk SDK to CloudInterface through one shared instance that holds the auth
 * session, the current folder path, a stack of earlier folder paths, and the last listing. The
 * listing is kept twice in the same order: as SDK entries and as CloudFile wrappers. Listing,
 * rename, move, copy, delete and folder creation each run their network call on a new thread. They
 * report results through a Handler to whichever operation listener was stored last. Downloads and
 * uploads go to separate task classes. New paths are built by appending names to the current
 * folder path, which ends in "/".
 */
package com.velvatra.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.ixsalix.android.VDiskAuthSession;
import com.ixsalix.android.VDiskDialogListener;
import com.ixsalix.net.VDiskAPI;
import com.ixsalix.net.exception.VDiskDialogError;
import com.ixsalix.net.exception.VDiskException;
import com.ixsalix.net.session.AccessToken;
import com.ixsalix.net.session.AppKeyPair;
import com.ixsalix.net.session.Session;
import com.velvatra.common.CloudFile;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Thumb;
import com.velvatra.common.Util;
import com.velvatra.sinavd.DownloadFile;
import com.velvatra.sinavd.LargeFileUpload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

public class CloudSinaVD implements CloudInterface {

	/**
	 * Created by the first instance() call, using whichever Context that call passes; later calls
	 * return it and ignore their context.
	 */
	private static CloudSinaVD _instance = null;

	public static final String CONSUMER_KEY = "YOUR_VDISK_APP_KEY";
	public static final String CONSUMER_SECRET = "YOUR_VDISK_APP_SECRET";

	// 授权完成后的返回链接
	private static final String REDIRECT_URL = "http://www.wandoujia.com/apps/com.velvatra.filemasterlocal";

	VDiskAuthSession session;
	VDiskAPI<VDiskAuthSession> mApi;
	Context mContext = null;
	/**
	 * Empty, so listing the root sets the current folder path to "/".
	 */
	private String mbRootPath = null;
	/**
	 * Raw entries of the current folder in the current sort order; the position passed to listFile
	 * indexes this list.
	 */
	ArrayList<VDiskAPI.Entry> SINAVDfiles = new ArrayList<VDiskAPI.Entry>();
	/**
	 * Rebuilt from SINAVDfiles by updateSort, so index i here and index i there name the same
	 * item; getFiles and getThumb read it.
	 */
	ArrayList<CloudFile> downloadPaths = new ArrayList<CloudFile>();
	/**
	 * Holds the folder path in use before each descent; listFile(-1) clears it and returnToParent
	 * pops it.
	 */
	private Stack<String> mPrevFolderIds = new Stack<String>();
	/**
	 * Null until the first listFile; afterwards it ends with "/", so appending a name gives a
	 * child path, e.g. "/docs/" + "a.txt" gives "/docs/a.txt".
	 */
	private String mCurrentFolderId;
	/**
	 * Last code given to updateSort, reapplied after every query so a reload keeps the user's
	 * order.
	 */
	private int curSortType = 401;

	/**
	 * Passed to onProgress when a PROGRESS_UPDATE message is handled; this class only reads them.
	 */
	private long current = 0L;
	private long total = 0L;

	CloudAuthListener authListener = null;
	/**
	 * A single slot: each operation overwrites it, so handler messages reach the listener of the
	 * most recent operation.
	 */
	CloudOperationListener operationListener = null;

	public static CloudSinaVD instance(Context context) {

		if (_instance == null) {
			_instance = new CloudSinaVD(context);

		}
		return _instance;
	}

	/**
	 * Values for Message.what, dispatched by the handler below.
	 */
	protected final int Auth_SUCC = 0;
	protected final int Auth_FAILED = 1;
	protected final int OPERATION_SUCC = 2;
	protected final int OPERATION_FAILED = 3;
	protected final int PROGRESS_UPDATE = 4;
	protected final int THUMB_SUCC = 5;

	@Override
	public ArrayList<CloudFile> getFiles() {
		return downloadPaths;
	}

	/**
	 * Returns the text after the last '/', or the whole string when there is none, since
	 * lastIndexOf gives -1; e.g. "/a/b" gives "b", and a trailing slash gives "".
	 */
	private String getNameByPath(String path) {
		if (path == null)
			return null;
		int pos = path.lastIndexOf('/');
		String name = path.substring(pos + 1);
		return name;
	}

	@Override
	public Bitmap getThumb(int index, ImageView imageView) {
		// An index past the end is ignored; the method always returns null and delivers any image
		// by setting it on the ImageView.
		if (index < downloadPaths.size()) {
			final String path = downloadPaths.get(index).path;
			// The cache file is named by the MD5 of the remote path; on a hit that decodes, the
			// image is set at once and no download starts.
			final String localName = Util.md5(path);
			final String localPathString = ResourceManager.TEMP_PATH + "/" + localName;
			File localFile = new File(localPathString);
			if (localFile.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(localPathString);
				if (bm != null) {
					imageView.setImageBitmap(bm);
					return null;
				}
			}
			// On a miss, a background thread writes a 100x100 icon to a temporary file at the
			// external storage root. It decodes the file and posts THUMB_SUCC so the view is set
			// on the handler's thread, then deletes the file.
			new Thread() {
				public void run() {
					try {
						FileOutputStream mFos = null;
						String cachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + localName
								+ ".thumbnail";
						try {
							mFos = new FileOutputStream(cachePath, false);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							// If the temporary file cannot be opened, the thread ends without
							// sending a message.
							return;
						}
						try {
							mApi.getThumbnail(path, mFos, VDiskAPI.ThumbSize.ICON_100x100, null);
						} finally {
							try {
								mFos.close();
							} catch (IOException e) {
							}
						}
						Thumb thumb = new Thumb();
						thumb.imageView = imageView;
						// Decoding may yield null; the THUMB_SUCC branch then leaves the view
						// unchanged.
						thumb.bitmap = BitmapFactory.decodeFile(cachePath);
						Message msg = new Message();
						msg.what = THUMB_SUCC;
						msg.obj = thumb;
						handler.sendMessage(msg);
						try {
							new File(cachePath).delete();
						} catch (Exception e) {
						}

					} catch (VDiskException e) {
						// On an SDK failure no message is sent and the cached file for this path
						// is removed.
						e.printStackTrace();
						try {
							new File(localPathString).delete();
						} catch (Exception e1) {
						}

					}

				}
			}.start();

		}
		return null;
	}

	/**
	 * Created without a Looper argument, so it binds to the thread that constructs the instance,
	 * and every listener callback below runs there.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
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
				Thumb thumb = (Thumb) msg.obj;
				if (thumb.imageView != null && thumb.bitmap != null)
					try {
						thumb.imageView.setImageBitmap(thumb.bitmap);
					} catch (Exception e) {
					}
				break;
			}
		}

	};

	/**
	 * Builds the key pair, gets a session that uses the SDK's default account handling, and wraps
	 * it in the API client used for all remote calls.
	 */
	public CloudSinaVD(Context context) {
		mContext = context;

		AppKeyPair appKeyPair = new AppKeyPair(CONSUMER_KEY, CONSUMER_SECRET);

		// 使用微盘 SDK 默认的帐号处理方式
		session = VDiskAuthSession.getInstance(mContext, appKeyPair, Session.AccessType.VDISK);

		mApi = new VDiskAPI<VDiskAuthSession>(session);
		mbRootPath = "";
	}

	@Override
	public void finishAuth() {
	}

	/**
	 * Opens the SDK's authorization dialog; exception, dialog error and cancel each call
	 * onAuthError. The listener is called directly from the dialog callback, not through the
	 * handler.
	 */
	@Override
	public void login(final CloudAuthListener listener) {

		// 设置授权的返回链接
		session.setRedirectUrl(REDIRECT_URL);

		// dialog 方式登陆授权
		session.authorize(mContext, new VDiskDialogListener() {
			@Override
			public void onVDiskException(VDiskException e) {
				listener.onAuthError();
			}

			@Override
			public void onError(VDiskDialogError e) {
				listener.onAuthError();
			}

			@Override
			public void onComplete(Bundle bundle) {

				// 回调成功后,调用 finishAuthorize 把 access_token 设置给 session
				if (bundle != null) {
					AccessToken mToken = (AccessToken) bundle.getSerializable("oauth2_token");
					session.finishAuthorize(mToken);
				}

				listener.onAuthComplete();
			}

			@Override
			public void onCancel() {
				listener.onAuthError();
			}
		});
	}

	@Override
	public void logout() {
		session.unlink();
	}

	@Override
	public void clear() {
		// After this, queued handler messages find null listeners and are dropped.
		authListener = null;
		operationListener = null;
	}

	@Override
	public void listFile(int position, final CloudOperationListener listener) {
		// -1 resets to the root and clears history. Any other value pushes the current path and
		// descends into the entry at that position of the sorted list, e.g. entry path "/docs"
		// gives "/docs/".
		if (position == -1) {// 根目录
			mCurrentFolderId = mbRootPath + "/";
			mPrevFolderIds.clear();
		} else {
			mPrevFolderIds.push(mCurrentFolderId);
			VDiskAPI.Entry file = SINAVDfiles.get(position);
			mCurrentFolderId = file.path + "/";
		}
		queryFiles(listener);

	}

	private void queryFiles(final CloudOperationListener listener) {
		
		// Stores the listener first so that the success or failure message reaches this caller.
		operationListener = listener;
		new Thread() {
			public void run() {
				
				String path = mCurrentFolderId;
				try {
					final VDiskAPI.Entry existEntry = mApi.metadata(path, null, true, false);
					// Both lists are refilled only after metadata succeeds, so a failed query
					// keeps the previous listing. They are refilled on the handler's thread,
					// which reads them, before the success message that follows.
					handler.post(new Runnable() {
						public void run() {
							SINAVDfiles.clear();
							downloadPaths.clear();
							SINAVDfiles.addAll(existEntry.contents);
							updateSort(curSortType);
						}
					});
					handler.sendEmptyMessage(OPERATION_SUCC);
				} catch (VDiskException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(OPERATION_FAILED);
				}

			}
		}.start();

	}

	@Override
	public boolean returnToParent(CloudOperationListener listener) {
		// Returns false without querying when no descent has been recorded, letting the caller
		// handle leaving the root.
		if (mPrevFolderIds.isEmpty())
			return false;

		// The parent listing is not cached; it is fetched again.
		mCurrentFolderId = mPrevFolderIds.pop();
		queryFiles(listener);
		return true;
	}

	@Override
	public boolean isLogin() {
		return session.isLinked();
	}

	@Override
	public void downloadFile(String path, String toPath, CloudOperationListener listener) {
		// Stored so cancelCurrentOP can flag this listener; the DownloadFile task also receives it
		// directly.
		operationListener = listener;
		DownloadFile df = new DownloadFile(mContext, mApi, path, toPath, listener);
		df.execute(new Void[0]);

	}

	@Override
	public void rename(final String path, final String name, final CloudOperationListener listener) {

		operationListener = listener;
		new Thread() {
			public void run() {
				try {
					// The new path is the current folder plus the name, so the item ends up in the
					// current folder whatever folder the source path is in.
					mApi.move(path, mCurrentFolderId + name);
					handler.sendEmptyMessage(OPERATION_SUCC);
				} catch (VDiskException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(OPERATION_FAILED);
				}

			}
		}.start();

	}

	@Override
	public void moveFile(final OFile cloudFile, final CloudOperationListener listener) {
		operationListener = listener;
		final String name = cloudFile.name;
		final String newPath = mCurrentFolderId + name;
		// When the source is already at the target path, no remote call is made and success is
		// posted after 1000 ms, so the callback still arrives later rather than inside this call.
		if (cloudFile.path.equals(newPath))
			handler.sendEmptyMessageDelayed(OPERATION_SUCC, 1000);
		else

			new Thread() {
				public void run() {
					try {
						mApi.move(cloudFile.path, newPath);
						handler.sendEmptyMessage(OPERATION_SUCC);
					} catch (VDiskException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(OPERATION_FAILED);
					}

				}
			}.start();

	}

	@Override
	public void reQueryFile(CloudOperationListener listener) {
		// Reloads the current folder, keeping history and sort order.
		queryFiles(listener);

	}

	@Override
	public void deleteFile(final String path, final CloudOperationListener listener) {
		operationListener = listener;
		new Thread() {
			public void run() {
				try {
					mApi.delete(path);
					handler.sendEmptyMessage(OPERATION_SUCC);
				} catch (VDiskException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(OPERATION_FAILED);
				}

			}
		}.start();

	}

	@Override
	public void uploadFile(File file, CloudOperationListener listener) {
		// Captures the current folder now as the upload target, before the task starts.
		final String desPath = mCurrentFolderId;
		operationListener = listener;
		LargeFileUpload uploader = new LargeFileUpload(mContext, mApi, desPath, file, listener);
		uploader.execute(new Void[0]);

	}

	@Override
	public void copyFile(final OFile cloudFile, final CloudOperationListener listener) {
		operationListener = listener;
		final String name = cloudFile.name;
		final String newPath = mCurrentFolderId + name;
		// Same short-circuit as moveFile: an identical path posts success after 1000 ms without a
		// remote call.
		if (cloudFile.path.equals(newPath))
			handler.sendEmptyMessageDelayed(OPERATION_SUCC, 1000);
		else

			new Thread() {
				public void run() {
					try {
						mApi.copy(cloudFile.path, newPath);
						handler.sendEmptyMessage(OPERATION_SUCC);
					} catch (VDiskException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(OPERATION_FAILED);
					}

				}
			}.start();

	}

	@Override
	public int fromWhere() {
		return 9;
	}

	@Override
	public void updateSort(int sort) {
		// Codes 401 to 408 each select one SinaVDComparator sort. Any other code leaves the order
		// as it is but is still saved and still rebuilds the wrappers.
		curSortType = sort;
		switch (sort) {
		case 401:
			SinaVDComparator.upnameSort(SINAVDfiles);
			break;
		case 402:
			SinaVDComparator.downnameSort(SINAVDfiles);
			break;
		case 403:
			SinaVDComparator.uptypeSort(SINAVDfiles);
			break;
		case 404:
			SinaVDComparator.downtypeSort(SINAVDfiles);
			break;
		case 405:
			SinaVDComparator.upsizeSort(SINAVDfiles);
			break;
		case 406:
			SinaVDComparator.downsizeSort(SINAVDfiles);
			break;
		case 407:
			SinaVDComparator.downdateSort(SINAVDfiles);
			break;
		case 408:
			SinaVDComparator.updateSort(SINAVDfiles);
			break;

		}
		// Rebuilds the wrappers in the new order so positions in downloadPaths match positions in
		// SINAVDfiles.
		downloadPaths.clear();
		for (VDiskAPI.Entry info : SINAVDfiles) {
			CloudFile cFile = new CloudFile(info);
			downloadPaths.add(cFile);
		}
	}

	@Override
	public void creatFolder(String name, CloudOperationListener listener) {
		final String newPath = mCurrentFolderId + name;
		operationListener = listener;
		new Thread() {
			public void run() {
				try {
					mApi.createFolder(newPath);
					handler.sendEmptyMessage(OPERATION_SUCC);
				} catch (VDiskException e) {
					// Unlike the other operations, the failure is not printed; only
					// OPERATION_FAILED is sent.
					handler.sendEmptyMessage(OPERATION_FAILED);
				}

			}
		}.start();

	}

	@Override
	public String getCurrentFolderName() {
		// Null (before any listing) and "/" show a fixed label; otherwise the trailing slash is
		// stripped and the last segment returned, e.g. "/docs/photos/" gives "photos".
		if (mCurrentFolderId == null || "/".equals(mCurrentFolderId)) {
			return "新浪微盘";
		} else {
			String name = mCurrentFolderId;
			if (name.endsWith("/")) {
				name = name.substring(0, name.length() - 1);
			}
			name = getNameByPath(name);
			return name;
		}
	}

	@Override
	public void cancelCurrentOP() {
		// Only marks the listener stored by the latest operation; does nothing when clear has
		// removed it.
		if (operationListener != null)
			operationListener.isCanceled = true;

	}

}
