/*
 * Keeps app-wide state in static fields (storage paths, cached media and file lists, lookup maps,
 * settings), plus a lazily created singleton that loads those lists. Each loader returns at once
 * if its load is already running, reuses a non-empty cached list unless forced, and otherwise
 * fills the static list on a new background thread. When the thread ends it sets its status to
 * finished and posts a LOAD_*_SUCC code to the handler, which hands the code to each registered
 * FileLoadCallback. The three media loaders catch exceptions before doing this, so their status
 * leaves LOADING even when a query fails.
 */
package com.velvatra.common;

import android.app.Activity;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.velvatra.filemaster.HomeActivity;
import com.velvatra.filemasterlocal.R;
import com.velvatra.http.WifiFileTrans;
import com.velvatra.media.ImageCommon;
import com.velvatra.media.LocalAlbumInfo;
import com.velvatra.media.PhotoFilter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jcifs.smb.SmbFile;

public class ResourceManager {
	public static final int JUMP_REQUEST_CODE = 101;
	public static final int GDRIVE_AUTH_REQUEST_CODE = 109;
	public static final int BOX_AUTH_REQUEST_CODE = 110;
	public static final String JUMP_PATH = "JUMP_PATH";

	public static final String DATA_ROOT = "/";
	/**
	 * These are the roots that readFile scans; this class never adds to the list, so if it is
	 * empty the scan finds nothing.
	 */
	public static final List<String> ExternalStoragepaths = new ArrayList<String>();

	
	/**
	 * Read once at class initialization; the paths below are built from it.
	 */
	public static final String SD_ROOT = Environment.getExternalStorageDirectory().getPath();
	public static String DOWNLOAD_PATH = SD_ROOT + "/filemaster";
	/**
	 * getVideofile looks here for a file named by the MD5 of each video path to decide whether a
	 * thumbnail still has to be made.
	 */
	public static String TEMP_PATH = SD_ROOT + "/filemaster/.temp";
	public static String BOX_PATH = SD_ROOT + "/.filemasterBox";
	public static String RECYCLE_PATH = SD_ROOT + "/filemaster/.recycle";
	public static String LOCALFILE_PATH = SD_ROOT + "/filemaster/.localfile";
	public static final String CAMERA_ROOT = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
			.getAbsolutePath();

	public static WifiFileTrans wifiTrans = null;
	public static WifiManager wifiManager = null;
	public static AssetManager asset = null;
	public static boolean is_wifi_connected = false;
	public static boolean isreading = false;
	public static boolean searchkey_ischanged = false;
	public static boolean data_ischanged = false;
	public static String selectlanguage_code = "";
	public static int selectlanguage_which = 0;
	public static long allsize = 0;
	public static long availablesize = 0;
	public static String[] sizes = { "", "", "", "", "", "" };
	public static int view_mode = 501;
	public static int mediaview_mode = 502;
	public static int leftmenu_width = 0;
	public static int screen_w = 0;
	public static List<OFile> copy_list = new ArrayList<OFile>();
	public static List<OFile> recycle_list = new ArrayList<OFile>();
	/**
	 * all_list receives every non-hidden entry that readFile finds; picture_list, music_list and
	 * video_list are filled by the matching media loaders.
	 */
	public static List<File> all_list = new ArrayList<File>();
	public static List<File> favorite_list = new ArrayList<File>();
	public static List<File> picture_list = new ArrayList<File>();
	public static List<File> document_list = new ArrayList<File>();
	public static List<File> apk_list = new ArrayList<File>();
	public static List<File> music_list = new ArrayList<File>();
	public static List<File> video_list = new ArrayList<File>();
	public static List<File> backupapp_list = new ArrayList<File>();
	public static List<LocalAlbumInfo> album_list = new ArrayList<LocalAlbumInfo>();
	public static List<AppInfo> myappList = new ArrayList<AppInfo>();
	public static Map<String, ApkInfo> apkicon_maps = new HashMap<String, ApkInfo>();
	public static Map<String, List<AnalysisFileInfo>> analysis_maps = new HashMap<String, List<AnalysisFileInfo>>();
	/**
	 * Maps a video path to its display duration, either "mm:ss" or "HH:mm:ss", as filled by
	 * getVideofile.
	 */
	public static Map<String, String> videoduration_maps = new HashMap<String, String>();
	private static ResourceManager _instance = null;

	/**
	 * Codes posted to handler and passed unchanged to each FileLoadCallback.
	 */
	public static final int LOAD_PICTURE_SUCC = 1;
	public static final int LOAD_MUSIC_SUCC = 2;
	public static final int LOAD_VIDEO_SUCC = 3;
	public static final int LOAD_DOCUMENT_SUCC = 4;

	/**
	 * Per-loader state. While a load is LOADING, a repeated call returns with no new thread and no
	 * callback; the loading thread sets FINISHED when it is done.
	 */
	private static final int LOAD_STATUS_NOT_START = 1;
	private static final int LOAD_STATUS_LOADING = 2;
	private static final int LOAD_STATUS_FINISHED = 3;
	private static int mLoadPictureStatus = LOAD_STATUS_NOT_START;
	private static int mLoadVideoStatus = LOAD_STATUS_NOT_START;
	private static int mLoadMusicStatus = LOAD_STATUS_NOT_START;
	private static int mLoadDocumentStatus = LOAD_STATUS_NOT_START;

	public static boolean isCreateApMySelf = false;
	public static String wifiApName = "";
	public static String wifiName = "";
	/**
	 * Read by scanDirNoRecursion: while this is false, names starting with "." are skipped and
	 * hidden directories are not entered.
	 */
	public boolean displayHideFile = false;
	public boolean showThumb = true;
	public boolean showFileInfo = true;
	public static String localName = null;
	public static boolean isFirstStart = false;


	public HomeActivity homeActivity;
	public DisplayImageOptions options;
	public boolean showtab_root = false, showtab_favorite = true;
	public boolean showtab_apk = true;
	public ArrayList<SmbFile> smbServers = new ArrayList<SmbFile>();

	/**
	 * The first call creates the singleton and its shared image-loader options (placeholder photo
	 * for stub, empty and failed images, RGB_565, cached in memory); later calls return the same
	 * object.
	 */
	public static ResourceManager instance() {
		if (_instance == null) {
			_instance = new ResourceManager();
			_instance.options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.photo)
					.showImageForEmptyUri(R.drawable.photo)
					.showImageOnFail(R.drawable.photo)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory()
					.resetViewBeforeLoading().build();
		}
		return _instance;
	}

	/**
	 * Collects existing video files from MediaStore into video_list, making missing thumbnails and
	 * recording durations along the way. A forced reload clears neither video_list nor
	 * videoduration_maps: the contains check stops duplicates, so the reload only adds files that
	 * are missing.
	 */
	public void getVideofile(final Activity activity, boolean forceReload) {
		if (mLoadVideoStatus == LOAD_STATUS_LOADING) {
			return;
		}
		if (!(video_list.size() > 0) || forceReload) {
			mLoadVideoStatus = LOAD_STATUS_LOADING;
			new Thread() {
				@Override
				public void run() {
					Cursor c = null;
					try {
						c = activity
								.getContentResolver()
								.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
										null, null, null, null);
						// moveToFirst returns false for an empty result, so the do-while body runs
						// only when a first row exists.
						if (null != c && c.moveToFirst()) {
						do {
							MediaFile mf = new MediaFile();
							mf.path = c.getString(c
									.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
							mf.duration = c.getString(c
									.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
							if (mf.path != null) {
								int id = c.getInt(c
										.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
								// A thumbnail is made only when no file named by the MD5 of the
								// video path exists yet under TEMP_PATH.
								File thumbnailPath = new File(TEMP_PATH + "/"
										+ Util.md5(mf.path));
								if (!thumbnailPath.exists()) {
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inDither = false;
									options.inPreferredConfig = Bitmap.Config.ARGB_8888;
									Bitmap LightThumb = MediaStore.Video.Thumbnails
											.getThumbnail(
													activity.getContentResolver(),
													id,
													MediaStore.Video.Thumbnails.MINI_KIND,
													options);
									try {
										// Falls back to decoding a frame from the video file when
										// MediaStore returns no mini thumbnail.
										if (LightThumb == null) {
											LightThumb = ThumbnailUtils
													.createVideoThumbnail(
															mf.path,
															MediaStore.Video.Thumbnails.MINI_KIND);
										}
										Util.saveBitmap(LightThumb,
												Util.md5(mf.path));
										// The bitmap is recycled right after saving to free its
										// memory, so it must not be used afterwards.
										if (LightThumb != null) {
											LightThumb.recycle();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								File vfile = new File(mf.path);
								if (vfile.exists()
										&& !video_list.contains(vfile)) {
									if (mf.duration != null) {
										// DURATION is in milliseconds, and formatting it in GMT
										// makes the clock time equal the elapsed time: 125000 ms
										// gives "00:02:05", then the zero hour is dropped to give
										// "02:05", while 3725000 ms keeps "01:02:05".
										SimpleDateFormat df = new SimpleDateFormat(
												"HH:mm:ss");
										df.setTimeZone(TimeZone
												.getTimeZone("GMT+00:00"));
										String duration = df.format(Long
												.valueOf(mf.duration));
										if (duration.startsWith("00")) {
											videoduration_maps.put(mf.path,
													duration.substring(3));
										} else {
											videoduration_maps.put(mf.path,
													duration);
										}
									}
									video_list.add(vfile);
								}
							}
						} while (c.moveToNext());
						}
						if (c != null) {
							c.close();
						}
					} catch (Exception e) {
						if (c != null) {
							c.close();
						}
					}
					// Also reached after a caught exception, so waiting callbacks are still told
					// the load ended.
					mLoadVideoStatus = LOAD_STATUS_FINISHED;
					handler.sendEmptyMessage(LOAD_VIDEO_SUCC);
				}
			}.start();
		} else {
			// The cached list is reused and callbacks are notified without a reload.
			handler.sendEmptyMessage(LOAD_VIDEO_SUCC);
		}
	}
	
	/**
	 * Follows the same pattern as getVideofile for audio: it adds each MediaStore path that exists
	 * on disk and is not already in music_list, so a forced reload only adds.
	 */
	public void getMusicfile(final Activity activity, boolean forceReload) {
		if (mLoadMusicStatus == LOAD_STATUS_LOADING) {
			return;
		}
		if (!(music_list.size() > 0) || forceReload) {
			mLoadMusicStatus = LOAD_STATUS_LOADING;

			new Thread() {
				@Override
				public void run() {

					Cursor cursor = activity.getContentResolver().query(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
					// A null cursor still ends the load and notifies callbacks, so nothing waits
					// on a load that never ran.
					if (null == cursor) {
						mLoadMusicStatus = LOAD_STATUS_FINISHED;
						handler.sendEmptyMessage(LOAD_MUSIC_SUCC);
						return;
					}
					try {
						while (cursor.moveToNext()) {
							MediaFile mf = new MediaFile();
							mf.path = cursor.getString(cursor
									.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
							if (mf.path != null) {
								File mfile = new File(mf.path);
								if (!music_list.contains(mfile) && mfile.exists()) {
									music_list.add(mfile);
								}
							}
						}
						if (cursor != null) {
							cursor.close();
						}
					} catch (Exception e) {

						if (cursor != null) {
							cursor.close();
						}
					}
					mLoadMusicStatus = LOAD_STATUS_FINISHED;
					handler.sendEmptyMessage(LOAD_MUSIC_SUCC);
				}
			}.start();
		} else {
			handler.sendEmptyMessage(LOAD_MUSIC_SUCC);
		}

	}

	/**
	 * Unlike the other media loaders, this one clears picture_list and album_list before the
	 * thread starts, so both stay empty until it refills them. The reuse test looks at album_list,
	 * not picture_list.
	 */
	public void getPicturefile(final Activity activity, boolean forceReload) {
		if (mLoadPictureStatus == LOAD_STATUS_LOADING) {
			return;
		}
		if (!(album_list.size() > 0) || forceReload) {
			picture_list.clear();
			album_list.clear();

			mLoadPictureStatus = LOAD_STATUS_LOADING;

			new Thread() {
				@Override
				public void run() {
					Cursor cursor = activity.getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null,
							null, null);
					if (null == cursor) {
						mLoadPictureStatus = LOAD_STATUS_FINISHED;
						handler.sendEmptyMessage(LOAD_PICTURE_SUCC);
						return;
					}
			
					try {
						// The map's keys are used as album directory paths; each value list is
						// only checked for being non-empty, because the pictures themselves come
						// from listing that directory with PhotoFilter.
						HashMap<String, LinkedList<String>> maps = ImageCommon
								.getAlbumsInfo(1, cursor);
						cursor.close();
						LocalAlbumInfo albumInfo;
						LinkedList<String> tempsList;
						File[] temp;
						for (Iterator<?> iterator = maps.entrySet().iterator(); iterator
								.hasNext();) {
							Map.Entry e = (Map.Entry) iterator.next();
							tempsList = maps.get(e.getKey());
							// An album is skipped if its list is empty, its key is null, listing
							// throws, or the filter matches no files.
							if (tempsList == null || tempsList.size() <= 0) {
								continue;
							}
							String albumpath = (String) e.getKey();
							albumInfo = new LocalAlbumInfo();
							PhotoFilter filter;
							if (albumpath == null) {
								continue;
							}
							try{
							filter = new PhotoFilter();
							temp = new File(albumpath).listFiles(filter);
							}catch(Exception e1){
								continue;
							}
							
							if (temp == null || temp.length <= 0) {
								continue;
							}
							
							albumInfo.displayName = new File(albumpath).getName();
							albumInfo.path = albumpath;
							// The count is stored as a string, and the first listed file becomes
							// the album icon; File.listFiles returns files in no guaranteed order.
							albumInfo.picturecount = temp.length + "";
							albumInfo.icon_path = temp[0].getAbsolutePath();
							album_list.add(albumInfo);
							for (int i = 0; i < temp.length; i++) {
								picture_list.add(temp[i]);
							}
						}
						if (cursor != null) {
							cursor.close();
						}
					} catch (Exception e) {
						
						if(cursor != null){
							cursor.close();
						}
					}
					
					mLoadPictureStatus = LOAD_STATUS_FINISHED;
					handler.sendEmptyMessage(LOAD_PICTURE_SUCC);
				}
			}.start();
		} else {
			handler.sendEmptyMessage(LOAD_PICTURE_SUCC);
		}

	}
	
	/**
	 * Lets other code mark the document load as finished without running readFile.
	 */
	public void DocumentLoaded() {
		mLoadDocumentStatus = LOAD_STATUS_FINISHED;
	}

	public boolean isDocumentLoaded() {
		return mLoadDocumentStatus == LOAD_STATUS_FINISHED;
	}

	/**
	 * Copied from readFile's argument into a field so the anonymous thread can read it.
	 */
	protected boolean mDelay;
	/**
	 * Scans every root in ExternalStoragepaths on a background thread, after a 3-second pause when
	 * delay is true. A first or forced load clears all_list, document_list and apk_list before
	 * scanning.
	 */
	public void readFile(boolean forceReload, boolean delay) {
		if (mLoadDocumentStatus == LOAD_STATUS_LOADING) {
			return;
		}
		if (!(all_list.size() > 0) || forceReload) {
			all_list.clear();
			document_list.clear();
			apk_list.clear();
			mDelay = delay;
			mLoadDocumentStatus = LOAD_STATUS_LOADING;
			new Thread() {
				@Override
				public void run() {
					if (mDelay) {
						try {
							sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					List<String> externalPaths = ResourceManager.ExternalStoragepaths;
					for(int i = 0;i<externalPaths.size();i++){
						scanDirNoRecursion(externalPaths.get(i));
					}

					mLoadDocumentStatus = LOAD_STATUS_FINISHED;
					handler.sendEmptyMessage(LOAD_DOCUMENT_SUCC);
				}
			}.start();
		} else {
			handler.sendEmptyMessage(LOAD_DOCUMENT_SUCC);
		}

	}

	/**
	 * Walks the tree breadth-first with a queue instead of recursion: the root's entries are
	 * handled and their subdirectories queued, then each queued directory is listed in turn. Every
	 * kept entry, file or directory, goes into all_list and to Util.addfile, but the root itself
	 * is not added. A null root, or a root that cannot be listed, ends the call; a subdirectory
	 * that cannot be listed is skipped.
	 */
	private void scanDirNoRecursion(String sDir) {
		if (null != sDir) {
			ResourceManager res = ResourceManager.instance();
			File[] file;
			LinkedList<File> list = new LinkedList<File>();
			File dir = new File(sDir);
			file = dir.listFiles();
			if (file == null){
				return;}

			int i;
			for (i = 0; i < file.length; i++) {
				// A skipped hidden directory is never queued, so its whole subtree is left out.
				if (!res.displayHideFile) {
					if (file[i].getName().startsWith(".")) {
						continue;
					}
				}
				if (file[i].isDirectory()) {
					list.add(file[i]);
				}
				all_list.add(file[i]);
				Util.addfile(file[i]);
			}
			File tmp;

			while (!list.isEmpty()) {
				tmp = list.removeFirst();
				if (tmp.isDirectory()) {
					file = tmp.listFiles();
					if (file == null)
						continue;
					for (i = 0; i < file.length; i++) {
						if (!res.displayHideFile) {
							if (file[i].getName().startsWith(".")) {
								continue;
							}
						}
						if (file[i].isDirectory()) {
							list.add(file[i]);
						}
						all_list.add(file[i]);
						Util.addfile(file[i]);
					}
				}
			}
		}
	}

	/**
	 * Receives one of the LOAD_*_SUCC codes on the handler's thread.
	 */
	public interface FileLoadCallback {
		void loadFileSuccess(int type);
	}

	private ArrayList<FileLoadCallback> callback = new ArrayList<ResourceManager.FileLoadCallback>();

	/**
	 * Duplicates are ignored, so each registered callback is called once per message.
	 */
	public synchronized void addCallbackObject(FileLoadCallback cb) {
		if (!callback.contains(cb)) {
			callback.add(cb);
		}
	}

	public synchronized void delCallbackObject(FileLoadCallback cb) {
		if (callback.contains(cb)) {
			callback.remove(cb);
		}
	}

	/**
	 * Created together with the singleton, so this no-argument Handler is bound to the looper of
	 * the thread that first calls instance(). Loader threads post here, so callbacks run on that
	 * thread in registration order.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			for (int i = 0; i < callback.size(); i++) {
				callback.get(i).loadFileSuccess(msg.what);
			}
		};
	};

}
