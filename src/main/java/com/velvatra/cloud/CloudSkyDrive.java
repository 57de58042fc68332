/*
 * Wraps the Live SDK client to browse and manage files in the user's SkyDrive: sign-in, folder
 * listing, thumbnails, download, upload, rename, move, copy, delete and folder creation. Each
 * operation stores its listener in the one shared operationListener slot, starts an SDK async
 * call, and reports the result by posting a message to handler, which calls that listener.
 * Navigation state is the current folder id plus a stack of parent ids, and move, copy, upload and
 * create-folder all target the current folder. Every listing is re-sorted with the saved sort code
 * before success is reported.
 */
package com.velvatra.cloud;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveDownloadOperationListener;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.LiveUploadOperationListener;
import com.microsoft.live.skydrive.Config;
import com.microsoft.live.skydrive.SkyDriveObject;
import com.microsoft.live.skydrive.SkyDrivePhoto;
import com.microsoft.live.skydrive.SkyDriver;
import com.velvatra.common.CloudFile;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Thumb;
import com.velvatra.common.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudSkyDrive implements CloudInterface {

	private static final String HOME_FOLDER = "me/skydrive";
	/**
	 * Created lazily on the first instance() call; the context of that first call is kept and any
	 * context passed later is ignored.
	 */
	private static CloudSkyDrive _instance = null;
	Context mContext = null;

	private LiveAuthClient mAuthClient;

	SkyDriver skyDriver = null;

	/**
	 * Entries of the current folder as last returned by queryFiles; getThumb and
	 * listFile(position) index into this list.
	 */
	ArrayList<SkyDriveObject> skyDriveObjs = new ArrayList<SkyDriveObject>();

	/**
	 * CloudFile wrappers rebuilt by updateSort in the same order as skyDriveObjs, so index i in
	 * both lists is the same entry.
	 */
	ArrayList<CloudFile> downloadPaths = new ArrayList<CloudFile>();

	/**
	 * Ids of the folders above the current one, pushed when a child folder is opened and popped by
	 * returnToParent.
	 */
	private Stack<String> mPrevFolderIds = new Stack<String>();
	private String mCurrentFolderId;
	/**
	 * Maps folder id to display name, filled only when a folder is opened through listFile;
	 * getCurrentFolderName reads it.
	 */
	private HashMap<String, String> nameMaps = new HashMap<String, String>();

	/**
	 * Sort code reapplied by queryFiles after every listing, so a chosen order survives navigation
	 * and re-queries.
	 */
	private int curSortType = 401;

	/**
	 * Progress in bytes, written by the upload and download progress callbacks and read later by
	 * handler when PROGRESS_UPDATE arrives.
	 */
	private long current = 0;
	private long total = 0;

	/**
	 * A single slot shared by all operations: each starting operation replaces it, so results are
	 * delivered to whichever listener was set last.
	 */
	CloudOperationListener operationListener = null;

	private CloudSkyDrive(Context _context) {
		mContext = _context;
		mAuthClient = new LiveAuthClient(mContext, "YOUR_LIVE_CLIENT_ID");
		skyDriver = new SkyDriver();
		skyDriver.setAuthClient(mAuthClient);
	}

	protected final int THUMB_SUCC = 1;
	protected final int OPERATION_SUCC = 2;
	protected final int OPERATION_FAILED = 3;
	protected final int PROGRESS_UPDATE = 4;
	/**
	 * A Handler built without a Looper binds to the thread that constructs this object;
	 * worker-thread and SDK callbacks post here so listeners and image views are touched on that
	 * thread.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case THUMB_SUCC: {
				Thumb thumb = (Thumb) msg.obj;
				// bitmap is null when the downloaded file could not be decoded, in which case the
				// view is left unchanged.
				if (thumb.imageView != null && thumb.bitmap != null)
					try {
						thumb.imageView.setImageBitmap(thumb.bitmap);
					} catch (Exception e) {
					}
			}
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
				if (operationListener != null) {
					operationListener.onProgress(current, total);
				}
				break;
			default:
				break;
			}
		}

	};

	public static CloudSkyDrive instance(Context _context) {
		if (_instance == null) {
			_instance = new CloudSkyDrive(_context);
		}
		return _instance;
	}

	public ArrayList<CloudFile> getFiles() {
		return downloadPaths;
	}

	@Override
	public Bitmap getThumb(int index, final ImageView imageView) {
		if (index < skyDriveObjs.size()) {
			SkyDriveObject driverObject = skyDriveObjs.get(index);
			if (driverObject.getType().equals("photo")) {
				final SkyDrivePhoto skyPhoto = (SkyDrivePhoto) driverObject;
				// Hashing the item id gives a stable cache file name, so the same photo maps to
				// the same file on every call.
				final String localName = Util.md5(skyPhoto.getId());
				final String localPathString = ResourceManager.TEMP_PATH + "/"
						+ localName;

				File localFile = new File(localPathString);
				// An empty file or one that fails to decode falls through and is downloaded again.
				if (localFile.exists() && localFile.length() > 0) {
					Bitmap bm = BitmapFactory
							.decodeFile(localPathString);
					if (bm != null) {
						imageView.setImageBitmap(bm);
						return null;
					}
				}
				String thumbnailSource = null;
				String smallSource = null;
				SkyDrivePhoto.Image[] images = skyPhoto.getImages();
				// If several images share a type, the last one wins; a thumbnail source is
				// preferred over a small one below.
				for (SkyDrivePhoto.Image image : images) {
					if (image.getType().equals("small")) {
						smallSource = image.getSource();
					} else if (image.getType().equals("thumbnail")) {
						thumbnailSource = image.getSource();
					}
				}
				String source = null;
				if (thumbnailSource != null) {
					source = thumbnailSource;
				} else if (smallSource != null) {
					source = smallSource;
				}
				if (source == null)
					return null;
				final String sourceUrl = source;
				// One background thread per call fetches the image into the cache file.
				new Thread() {
					public void run() {
						try {
							URL url = new URL(sourceUrl);
							HttpURLConnection httpURLconnection = (HttpURLConnection) url
									.openConnection();
							InputStream inStream = null;
							FileOutputStream out = null;
							try {
								httpURLconnection.setRequestMethod("GET");
								// Read timeout is 6 * 1000 = 6000 ms.
								httpURLconnection.setReadTimeout(6 * 1000);
								inStream = httpURLconnection
										.getInputStream();
								out = new FileOutputStream(
										localPathString);
								byte[] buffer = new byte[1024];
								int len = 0;
								while ((len = inStream.read(buffer)) != -1) {
									out.write(buffer, 0, len);
								}
							} finally {
								try {
									if (inStream != null)
										inStream.close();
								} catch (Exception e2) {
								}
								httpURLconnection.disconnect();
								if (out != null)
									out.close();
							}
							// Decoded only after the finally block has closed the output stream,
							// so the whole file is on disk.
							Bitmap bitmap = BitmapFactory
									.decodeFile(localPathString);
							Thumb thumb = new Thumb();
							thumb.imageView = imageView;
							thumb.bitmap = bitmap;
							Message msg = new Message();
							msg.what = THUMB_SUCC;
							msg.obj = thumb;
							handler.sendMessage(msg);
						} catch (Exception e) {
							try {
								// Removes a partly written file so a later call does not take a
								// truncated non-empty file as a cached thumbnail.
								new File(localPathString).delete();
							} catch (Exception e1) {
							}
							e.printStackTrace();
						}
					}
				}.start();

			}
		}
		return null;
	}

	@Override
	public int fromWhere() {
		return 2;
	}

	@Override
	public void finishAuth() {
	}

	@Override
	public void login(final CloudAuthListener listener) {
		// The stored context is cast to Activity, so the instance must have been created with an
		// Activity for login to work.
		mAuthClient.login((Activity) mContext, Arrays.asList(Config.SCOPES),
				new LiveAuthListener() {
					@Override
					public void onAuthComplete(LiveStatus status,
							LiveConnectSession session, Object userState) {
						// A CONNECTED status without a session still reports success, but no
						// client is set, so isLogin stays false.
						if (status == LiveStatus.CONNECTED) {
							if (session != null) {
								skyDriver.setSession(session);
								LiveConnectClient client = new LiveConnectClient(
										session);
								skyDriver.setConnectClient(client);
							}
							listener.onAuthComplete();
						} else {
							listener.onAuthError();
						}
					}

					@Override
					public void onAuthError(LiveAuthException exception,
							Object userState) {
						listener.onAuthError();
					}
				});
	}

	@Override
	public void logout() {
		mAuthClient.logout(null);
		// Dropping the connect client is what makes isLogin return false afterwards.
		skyDriver.setConnectClient(null);
	}

	@Override
	public void clear() {
		// With the listener gone, messages the handler receives later are ignored.
		operationListener = null;
	}

	/**
	 * Position -1 resets to the home folder and empties the history; any other value opens the
	 * entry at that index. Example: at home, opening item 3 pushes "me/skydrive" and makes item
	 * 3's id current.
	 */
	public void listFile(int position, final CloudOperationListener listener) {
		if (position == -1) {
			mPrevFolderIds.clear();
			mCurrentFolderId = HOME_FOLDER;
		} else {
			mPrevFolderIds.push(mCurrentFolderId);
			final SkyDriveObject skyObjecy = skyDriveObjs.get(position);
			mCurrentFolderId = skyObjecy.getId();
			nameMaps.put(mCurrentFolderId, skyObjecy.getName());
		}
		queryFiles(listener);
	}

	@Override
	public boolean returnToParent(CloudOperationListener listener) {
		if (mPrevFolderIds.isEmpty()) {
			return false;
		} else {
			mCurrentFolderId = mPrevFolderIds.pop();
			queryFiles(listener);
			return true;
		}
	}

	private void queryFiles(final CloudOperationListener listener) {
		operationListener = listener;
		// For the home folder this requests "me/skydrive/files".
		skyDriver.getConnectClient().getAsync(mCurrentFolderId + "/files",
				new LiveOperationListener() {
					@Override
					public void onComplete(LiveOperation operation) {
						JSONObject result = operation.getResult();
						if (result.has("error")) {
							handler.sendEmptyMessage(OPERATION_FAILED);
						} else {
							// Both lists are cleared before refilling; updateSort below rebuilds
							// downloadPaths from the new entries.
							skyDriveObjs.clear();
							downloadPaths.clear();
							JSONArray data = result.optJSONArray("data");
							for (int i = 0; i < data.length(); i++) {
								SkyDriveObject skyDriveObj = SkyDriveObject
										.create(data.optJSONObject(i));
								skyDriveObjs.add(skyDriveObj);
							}
							// Sorting before OPERATION_SUCC means the listener already sees the
							// ordered list.
							updateSort(curSortType);
							handler.sendEmptyMessage(OPERATION_SUCC);
						}
					}

					@Override
					public void onError(LiveOperationException exception,
							LiveOperation operation) {
						handler.sendEmptyMessage(OPERATION_FAILED);
					}
				});
	}

	@Override
	public boolean isLogin() {
		return skyDriver != null && skyDriver.getConnectClient() != null;
	}

	@Override
	public void downloadFile(final String path, String toPath,
			final CloudOperationListener listener) {

		operationListener = listener;
		// Appending "/content" asks for the file's bytes rather than its metadata.
		skyDriver.getConnectClient().downloadAsync(path + "/content",
				new File(toPath), new LiveDownloadOperationListener() {
					@Override
					public void onDownloadCompleted(LiveDownloadOperation download) {
						// A cancelled download finishes without a success message.
						if (operationListener != null
								&& !operationListener.isCanceled)
							handler.sendEmptyMessage(OPERATION_SUCC);

					}

					@Override
					public void onDownloadFailed(LiveOperationException exception,
							LiveDownloadOperation download) {
						handler.sendEmptyMessage(OPERATION_FAILED);
					}

					@Override
					public void onDownloadProgress(int _total, int _remain,
							LiveDownloadOperation download) {
						// Cancellation is only seen here, so it takes effect at the next progress
						// callback.
						if (operationListener != null
								&& operationListener.isCanceled) {
							download.cancel();
						} else {
							total = _total;
							// Example: _total 1000 and _remain 250 give current 750.
							current = total - _remain;
							handler.sendEmptyMessage(PROGRESS_UPDATE);
						}
					}
				});
	}

	@Override
	public void rename(final String path, final String name,
			final CloudOperationListener listener) {
		operationListener = listener;
		try {
			JSONObject body = new JSONObject();
			body.put("name", name);
			// The new name is sent as {"name": name} in a PUT to the item's path.
			skyDriver.getConnectClient().putAsync(path, body,
					new LiveOperationListener() {
						@Override
						public void onComplete(LiveOperation operation) {
							handler.sendEmptyMessage(OPERATION_SUCC);
						}

						@Override
						public void onError(LiveOperationException exception,
								LiveOperation operation) {
							handler.sendEmptyMessage(OPERATION_FAILED);
						}
					});
		} catch (Exception e) {
			// A failure building the JSON body is reported the same way as a failed request.
			handler.sendEmptyMessage(OPERATION_FAILED);
		}
	}

	@Override
	public void moveFile(OFile cloudFile,
			final CloudOperationListener listener) {
		operationListener = listener;
		// The destination is the current folder, so the caller must open the target folder before
		// moving.
		skyDriver.getConnectClient().moveAsync(cloudFile.path, mCurrentFolderId,
				new LiveOperationListener() {
					@Override
					public void onComplete(LiveOperation operation) {
						handler.sendEmptyMessage(OPERATION_SUCC);
					}

					@Override
					public void onError(LiveOperationException exception,
							LiveOperation operation) {
						handler.sendEmptyMessage(OPERATION_FAILED);
					}
				});
	}

	@Override
	public void reQueryFile(CloudOperationListener listener) {
		queryFiles(listener);
	}

	@Override
	public void deleteFile(String path, final CloudOperationListener listener) {
		operationListener = listener;
		skyDriver.getConnectClient().deleteAsync(path,
				new LiveOperationListener() {
					@Override
					public void onComplete(LiveOperation operation) {
						handler.sendEmptyMessage(OPERATION_SUCC);
					}

					@Override
					public void onError(LiveOperationException exception,
							LiveOperation operation) {
						handler.sendEmptyMessage(OPERATION_FAILED);
					}
				});
	}

	@Override
	public void uploadFile(File file, final CloudOperationListener listener) {
		operationListener = listener;
		// Uploads into the current folder under the local file's name.
		skyDriver.getConnectClient().uploadAsync(mCurrentFolderId,
				file.getName(), file, new LiveUploadOperationListener() {
					@Override
					public void onUploadCompleted(LiveOperation upload) {
						if (operationListener != null
								&& !operationListener.isCanceled)
							handler.sendEmptyMessage(OPERATION_SUCC);
					}

					@Override
					public void onUploadFailed(LiveOperationException exception,
							LiveOperation operation) {
						handler.sendEmptyMessage(OPERATION_FAILED);
					}

					@Override
					public void onUploadProgress(int _total, int _remain,
							LiveOperation upload) {
						if (operationListener != null
								&& operationListener.isCanceled) {
							upload.cancel();
						} else {
							total = _total;
							current = total - _remain;
							handler.sendEmptyMessage(PROGRESS_UPDATE);
						}
					}
				});
	}

	@Override
	public void copyFile(OFile cloudFile,
			final CloudOperationListener listener) {
		operationListener = listener;
		// As with moveFile, the copy lands in the current folder.
		skyDriver.getConnectClient().copyAsync(cloudFile.path, mCurrentFolderId,
				new LiveOperationListener() {
					@Override
					public void onComplete(LiveOperation operation) {
						handler.sendEmptyMessage(OPERATION_SUCC);
					}

					@Override
					public void onError(LiveOperationException exception,
							LiveOperation operation) {
						handler.sendEmptyMessage(OPERATION_FAILED);
					}
				});
	}

	@Override
	public void updateSort(int sort) {
		curSortType = sort;
		switch (sort) {
		case 401:
			SkyDriveComparator.upnameSort(skyDriveObjs);
			break;
		case 402:
			SkyDriveComparator.downnameSort(skyDriveObjs);
			break;
		case 403:
			SkyDriveComparator.uptypeSort(skyDriveObjs);
			break;
		case 404:
			SkyDriveComparator.downtypeSort(skyDriveObjs);
			break;
		case 405:
			SkyDriveComparator.upsizeSort(skyDriveObjs);
			break;
		case 406:
			SkyDriveComparator.downsizeSort(skyDriveObjs);
			break;
		case 407:
			SkyDriveComparator.downdateSort(skyDriveObjs);
			break;
		case 408:

			SkyDriveComparator.updateSort(skyDriveObjs);
			break;
		default:
			break;
		}

		// Rebuilt after every sort so positions in downloadPaths match skyDriveObjs.
		downloadPaths.clear();
		for (int i = 0; i < skyDriveObjs.size(); i++) {
			SkyDriveObject skyDriveObj = skyDriveObjs.get(i);
			CloudFile cFile = new CloudFile(skyDriveObj);
			downloadPaths.add(cFile);
		}

	}

	@Override
	public void creatFolder(String name,
			final CloudOperationListener listener) {
		operationListener = listener;
		Map<String, String> folder = new HashMap<String, String>();
		folder.put("name", name);
		// Creates a folder by posting {"name": name} to the current folder.
		skyDriver.getConnectClient().postAsync(mCurrentFolderId,
				new JSONObject(folder), new LiveOperationListener() {
					@Override
					public void onComplete(LiveOperation operation) {
						handler.sendEmptyMessage(OPERATION_SUCC);
					}

					@Override
					public void onError(LiveOperationException exception,
							LiveOperation operation) {
						handler.sendEmptyMessage(OPERATION_FAILED);
					}
				});
	}

	@Override
	public String getCurrentFolderName() {
		// The home folder and the state before any listing both show "SkyDrive"; other names come
		// from nameMaps.
		if (mCurrentFolderId == null || mCurrentFolderId.equals(HOME_FOLDER)) {
			return "SkyDrive";
		} else {
			return nameMaps.get(mCurrentFolderId);
		}
	}

	@Override
	public void cancelCurrentOP() {
		// Only sets a flag; in this class the download and upload callbacks are the only code that
		// reads it.
		if (operationListener != null)
			operationListener.isCanceled = true;
	}

}
