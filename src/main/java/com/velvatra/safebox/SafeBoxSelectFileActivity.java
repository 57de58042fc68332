/*
 * Lets the user pick files and folders from a directory browser or from a photo, music, video or
 * document list, then encrypts each pick into a hidden box folder and deletes the original. The
 * category lists are filled on background threads into shared ResourceManager lists and then
 * copied into arraylist when the handler gets LOAD_SUCC. The directory mode lists currentPath
 * directly and keeps a stack of parent paths plus saved scroll offsets for going back. Adding runs
 * on a worker thread that reports progress per chunk through the handler, while the progress
 * dialog's cancel button clears a shared flag that every copy loop checks.
 */
package com.velvatra.safebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvatra.common.DB;
import com.velvatra.common.EncryptInputStream;
import com.velvatra.common.FileComparator;
import com.velvatra.common.Filetype;
import com.velvatra.common.MediaFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.SafeBoxFile;
import com.velvatra.common.Util;
import com.velvatra.customview.RoundProgressBar;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SafeBoxSelectFileActivity extends Activity implements AdapterView.OnItemClickListener{
	protected ListView listView;
	protected SelectAdapter listadapter;
	protected Dialog loadingdialog = null;
	private HorizontalScrollView box_path_hs;
	private TextView box_path_txt, box_title_txt;
	/**
	 * Maps a directory path to its saved scroll state as "firstVisiblePosition/topOffset", e.g.
	 * "12/-34"; written when entering a subfolder and removed when that path is listed again.
	 */
	private HashMap<String, String> toTops = new HashMap<String, String>();
	/**
	 * Rows currently shown by SelectAdapter; item clicks and checkbox taps index into it by
	 * position.
	 */
	private ArrayList<File> arraylist = new ArrayList<File>();
	private ArrayList<File> selectFiles = new ArrayList<File>();
	/**
	 * Stack of parent directories; onItemClick pushes and onBackPressed pops.
	 */
	private ArrayList<String> paths = new ArrayList<String>();
	private String currentPath = ResourceManager.SD_ROOT;//当前路径
	RoundProgressBar mProgress = null;
	TextView lab_message = null;
	AlertDialog mDownloadDialog = null;
	/**
	 * progress, totalLength and currentLength are written by the worker thread and read by the
	 * ADD_BOX_UPDATE case to compute the percentage.
	 */
	int progress = 0;
	long totalLength = 0;
	double currentLength = 0;
	/**
	 * 901 photos, 902 music, 903 video, 904 documents and 905 the directory browser, as used by
	 * refresh and refreshData.
	 */
	private int TYPE_BOXCATE = 905;// 查看哪种类型的资源。进入保险箱添加文件，自定义新的类型
	/**
	 * Starts true so no copy runs until the add button clears it; the cancel button and
	 * ADD_BOX_SUCC set it back to true.
	 */
	private boolean isthreadcanceled = true;
	/**
	 * True while LOAD_SUCC is handled, so an empty category list is shown instead of reloaded.
	 */
	private boolean loadFinished = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.safebox_select_file);
		Intent intent = this.getIntent();
		// The category comes from the launching intent and defaults to the directory browser; the
		// DIRPATH extra replaces the SD_ROOT default for currentPath.
		TYPE_BOXCATE = intent.getIntExtra("MenuInfo.BOXCATE_",
				905);
		currentPath = intent.getStringExtra("DIRPATH");
		// init must run first because refreshData uses box_path_hs, box_title_txt and listadapter,
		// which init sets up.
		init();
		refreshData();
	}


	private void init() {
		box_path_hs = (HorizontalScrollView) findViewById(R.id.box_path_hs);
		box_path_txt = (TextView) findViewById(R.id.box_path_txt);
		box_title_txt = (TextView) findViewById(R.id.box_title_txt);
		
		listView = (ListView) findViewById(R.id.listview);
		listadapter = new SelectAdapter();
		listView.setAdapter(listadapter);
		listView.setOnItemClickListener(this);
		
		RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		bottomLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The bottom bar acts as the add button.
				if(selectFiles.isEmpty()){
					Toast.makeText(SafeBoxSelectFileActivity.this, getString(R.string.no_file_selected), Toast.LENGTH_SHORT).show();
				}else{
					isthreadcanceled = false;
					totalLength = 0;
					currentLength = 0;
					// The total is summed before the copy thread starts so ADD_BOX_UPDATE has a
					// denominator; if getFileSize throws, the total stays at whatever was summed
					// so far.
					try{
					for(int i = 0;i<selectFiles.size();i++){
						totalLength += getFileSize(selectFiles.get(i));
					}
					}catch(Exception ex){}
					// The dialog is created before the thread starts, so mProgress and lab_message
					// exist when the first ADD_BOX_UPDATE arrives.
					SafeBoxSelectFileActivity.this.startLoading(getString(R.string.box_adding));
					new Thread(){
						public void run(){
							try{
								for (int i = 0; i < selectFiles.size(); i++){
									// Once cancelled, the remaining selected files are skipped,
									// but the loop still ends with ADD_BOX_SUCC, which closes the
									// activity.
									if(!isthreadcanceled){
										File file =  selectFiles.get(i);
										changeFileToBox(file, "");
									}
								}
								handler.sendEmptyMessage(ADD_BOX_SUCC);
							}
							catch(Exception ex){
								ex.printStackTrace();
							handler.sendEmptyMessage(ADD_BOX_FAILED);
							}
						}
					}.start();
				}
			}
		});
	}

	/**
	 * Reloads the current source without condition, for the refresh button; the category loaders
	 * end in LOAD_SUCC, which copies the new list into arraylist through refreshData.
	 */
	private void refresh() {
		switch (TYPE_BOXCATE) {
		case 901:
			getPicturefile();
			break;
		case 902:
			getMusicfile();
			break;
		case 903:
			getVideofile();
			break;
		case 904:
			readFile();
			break;
		case 905:
			getdata(currentPath);
			break;
		}
	}
	/**
	 * Sets the title and fills arraylist from the cached ResourceManager list. It starts an async
	 * load only when that list is empty and no load has just finished. The path bar is visible
	 * only in directory mode.
	 */
	private void refreshData() {
		arraylist.clear();
		box_path_hs.setVisibility(View.GONE);
		switch (TYPE_BOXCATE) {
		case 901:
			box_title_txt.setText(getString(R.string.box_localphoto));
			if (ResourceManager.picture_list.size() == 0 && !loadFinished) {
				getPicturefile();
			}else{
				arraylist.addAll(ResourceManager.picture_list);
				listadapter.notifyDataSetChanged();
			}
			break;
		case 902:
			box_title_txt.setText(getString(R.string.box_localmusic));
			if (ResourceManager.music_list.size() == 0 && !loadFinished) {
				getMusicfile();
			}else{
				arraylist.addAll(ResourceManager.music_list);
				listadapter.notifyDataSetChanged();
			}
			break;
		case 903:
			box_title_txt.setText(getString(R.string.box_localvideo));
			if (ResourceManager.video_list.size() == 0 && !loadFinished) {
				getVideofile();
			}else{
				arraylist.addAll(ResourceManager.video_list);
				listadapter.notifyDataSetChanged();
			}
			break;
		case 904:
			box_title_txt.setText(getString(R.string.box_localdocument));
			if (ResourceManager.document_list.size() == 0 && !loadFinished) {
				readFile();
			}else{
				arraylist.addAll(ResourceManager.document_list);
				listadapter.notifyDataSetChanged();
			}
			break;
		case 905:
			box_title_txt.setText(getString(R.string.box_localdir));
			box_path_hs.setVisibility(View.VISIBLE);
			getdata(currentPath);
			break;
		}
	}

	/**
	 * 扫描出文件夹目录下面的所有文件
	 * 
	 * @param path
	 */
	private void getdata(String path) {
		File curfile = new File(path);
		if (!curfile.exists()) {
			return;
		}
		File[] files = curfile.listFiles();
		if (files == null) {
			return;
		}
		// Cleared only after the listing succeeded, so a missing or unreadable path leaves the
		// previous rows on screen.
		arraylist.clear();
		for (int i = 0; i < files.length; i++) {
			// Entries whose name starts with a dot are hidden in directory mode.
			if (!files[i].getName().substring(0, 1).equals(".")) {
				arraylist.add(files[i]);
			}
		}
		// 按文件名字排序
		FileComparator.changenameSort(arraylist);
		listadapter.notifyDataSetChanged();
		// Restores the scroll saved by onItemClick when returning to this path; e.g. "12/-34" puts
		// row 12 at 34 pixels above the list top. A path with no saved entry starts at the top.
		String pos = toTops.remove(currentPath);
		if (pos != null) {
			String[] array = pos.split("/");
			listView.setSelectionFromTop(Integer.valueOf(array[0]),
					Integer.valueOf(array[1]));
		} else {
			listView.setSelection(0);
		}
		box_path_txt.setText(path);
		// The scroll is delayed so the path text is laid out first; the large x value pushes the
		// bar to its right end so the deepest folder name shows.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				box_path_hs.scrollTo(20000, 0);
			}
		}, 100);
	}

	/**
	 * 将普通版的文件添加到保险箱，并加密文件，删除原文件
	 * 
	 * @param file
	 */
	private void changeFileToBox(File file, String parentPath) throws Exception {
		// Directories are handled by recursion, with each child passed the directory's absolute
		// path as its parentPath. Each file is encrypted to rootpath/md5(absolute path), recorded
		// in DB with type 0, and the original is removed. Each directory is recorded with type 1
		// after its children, and is removed only if no cancel has happened.
		if (file != null) {
			SafeBoxFile boxfile = new SafeBoxFile();
			String md5 = Util.md5(file.getAbsolutePath());
			if (file.isDirectory()) {
				// md5 加密
				File[] files = file.listFiles();
				if (files == null) {
					return;
				}
				// Children are handled before the directory itself so the directory is empty by
				// the time it is removed.
				for (int i = files.length - 1; i >= 0; i--) {
					changeFileToBox(files[i], file.getAbsolutePath());
				}
				if (!isthreadcanceled) {
					boxfile.name = md5;
					boxfile.path = file.getAbsolutePath();
					boxfile.parentpath = parentPath;
					boxfile.type = 1;
					DB.instance().addBox(boxfile);

					Util.removefile(file);
					file.delete();
				}
			} else {
				// md5(path) 加密
				String rootpath = ResourceManager.ExternalStoragepaths.get(0)
						+ "/.filemasterBox";
				if (ResourceManager.ExternalStoragepaths.size() > 1) {
					if (file.getAbsolutePath().contains(
							ResourceManager.ExternalStoragepaths.get(0))) {
						rootpath = ResourceManager.ExternalStoragepaths.get(0)
								+ "/.filemasterBox";
					} else if (file.getAbsolutePath().contains(
							ResourceManager.ExternalStoragepaths.get(1))) {
						rootpath = ResourceManager.ExternalStoragepaths.get(1)
								+ "/.filemasterBox";
					}
				}
				String newpath = rootpath + "/" + md5;

				FileInputStream in = null;
				EncryptInputStream encryptIn = null;
				FileOutputStream out = null;
				try {
					in = new FileInputStream(
							file.getAbsolutePath());
					// Bytes are read through EncryptInputStream, so what reaches newpath is the
					// transformed stream rather than a plain copy.
					encryptIn = new EncryptInputStream(in);
					out = new FileOutputStream(newpath);// 创建文件输出流
					byte[] buff = new byte[1024];
					int len = encryptIn.read(buff);
					// Cancellation is checked per 1024-byte chunk, and each chunk sends one
					// ADD_BOX_UPDATE so the dialog tracks bytes written against totalLength.
					while (len != -1 && !isthreadcanceled) {
						out.write(buff, 0, len);
						currentLength += len;
						handler.sendEmptyMessage(ADD_BOX_UPDATE);
						len = encryptIn.read(buff);
					}
					in.close();
					encryptIn.close();
					out.close();
					// The database record and the deletion of the source happen only after a full
					// copy; a cancelled copy instead deletes the partial output below.
					if(!isthreadcanceled){
						boxfile.name = md5;
						boxfile.path = file.getAbsolutePath();
						boxfile.parentpath = parentPath;
						boxfile.filesize = file.length();
						boxfile.type = 0;
						// A thumbnail is kept in the record for videos and photos. For a photo
						// without a cached thumb, a decoded copy is saved under md5(path) and the
						// lookup is tried again, and a failure there leaves thumb null without
						// stopping the add.
						if (Filetype.isVideoType(file)
								|| Filetype.isPhotoType(file)) {
							Bitmap bm = Util.getThumb(file.getAbsolutePath());
							if (bm == null && Filetype.isPhotoType(file)) {
								try {
									Bitmap src_bitmap = Util.decodeFile(file, 60);
									Util.saveBitmap(src_bitmap,Util.md5(file.getAbsolutePath()));
									bm = Util.getThumb(file.getAbsolutePath());
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							boxfile.thumb = bm;
						} else if (Filetype.isApkType(file)) {
							boxfile.thumb = Util.drawableToBitmap(Util
									.loadApkFileIcon(SafeBoxSelectFileActivity.this,
											file.getAbsolutePath()));
						}
						DB.instance().addBox(boxfile);

						Util.removefile(file);
						file.delete();
					}else{
						if(new File(newpath).exists()){
							new File(newpath).delete();
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// 可以向外抛异常。可以处理停止线程的事务
					throw e;
				} catch (IOException e) {
					e.printStackTrace();
					// 可以向外抛异常。可以处理停止线程的事务
					throw e;
				} finally {
					// These closes run on every path, including after the explicit closes above;
					// their exceptions are ignored so one failed close does not skip the others.
					try {
						if (encryptIn != null) encryptIn.close();
					} catch (Exception ex) {
					}
					try {
						if (in != null) in.close();
					} catch (Exception ex) {
					}
					try {
						if (out != null) out.close();
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		File data = arraylist.get(position);
		if (data.isDirectory()) {
			paths.add(currentPath);
			// The saved offset is the top of the first visible child, so returning lands on the
			// same pixel position, not just the same row.
			int scrollPos = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			int i = (v == null) ? 0 : v.getTop();
			toTops.put(currentPath, scrollPos + "/" + i);
			currentPath = data.getAbsolutePath();
			// The selection is dropped on entering a folder, so only files from one folder can be
			// added at a time.
			selectFiles.clear();
			getdata(currentPath);
		}else{
			if(selectFiles.contains(data)){
				selectFiles.remove(data);
			}else{
				selectFiles.add(data);
			}
			listadapter.notifyDataSetChanged();
		}
	}
	/**
	 * Message codes the worker threads post to handler, which runs them on the thread that created
	 * it.
	 */
	protected final int LOAD_SUCC = 0;
	protected final int ADD_BOX_SUCC = 1;
	protected final int ADD_BOX_FAILED = 2;
	protected final int ADD_BOX_UPDATE = 3;
	protected Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_SUCC:
				// The flag stays true only during this refreshData call, so an empty category list
				// is shown once instead of starting another load, and later calls can load again.
				loadFinished = true;
				refreshData();
				loadFinished = false;
				stoprefreshLoading();
				break;
			case ADD_BOX_SUCC:
				isthreadcanceled = true;
				stopLoading();
				finish();
				break;
			case ADD_BOX_FAILED:
				stopLoading();
				showErrorDialog(getString(R.string.box_addboxfailed_txt));
				break;
			case ADD_BOX_UPDATE:
				// Guards the division when nothing had size; e.g. 512 of 2048 bytes gives
				// (512/2048)*100 = 25, shown as "25%".
				if(totalLength != 0){
					progress = (int)((currentLength/totalLength) * 100);
					lab_message.setText(progress + "%");
				}
				mProgress.setProgress(progress);
				break;
			}
		};
	};
	/**
	 * The dialog cannot be dismissed by back or an outside touch; only the cancel button dismisses
	 * it, and that button also sets isthreadcanceled so the worker stops after the current chunk.
	 */
	protected void startLoading(String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.safebox_loading_progress, null);
		mProgress = (RoundProgressBar) v.findViewById(R.id.update_progress);
		lab_message = (TextView) v.findViewById(R.id.message);
		TextView title_txt = (TextView) v.findViewById(R.id.title_txt);
		Button btn_cancel = (Button) v.findViewById(R.id.btn_box_pro_cancel);
		//文本加载
		title_txt.setText(message);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isthreadcanceled = true;
				mDownloadDialog.dismiss();
			}
		});
		builder.setView(v);
		mDownloadDialog = builder.create();
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.setCanceledOnTouchOutside(false);
		mDownloadDialog.show();
	}
	/**
	 * Errors from dismissing are ignored.
	 */
	protected void stopLoading(){
		try{
			mDownloadDialog.dismiss();
		}catch(Exception ex){
		}
	}
	/**
	 * 数据加载失败提示框
	 * @param message
	 */
	protected void showErrorDialog(String message) {
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.error))
		.setMessage(message)
		.setPositiveButton(getString(R.string.ok),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
			}
		}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Dispatches by view id: back goes through onBackPressed so folder history is used, and
	 * refresh reloads the current source.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.box_btn_back:
			onBackPressed();
			break;
		case R.id.btn_refresh:
			refresh();
			break;
		default:
			break;
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		// When the app is no longer in the foreground, the password screen is started with
		// isAppOnFromBack set.
		if(!Util.isAppOnForeground(this)){
			Intent mainIntent = new Intent();
			mainIntent.setClass(this, SafeBoxPassWordActivity.class);
			mainIntent.putExtra("isAppOnFromBack", true);
			startActivity(mainIntent);
		}
	}
	@Override
	public void onBackPressed() {
		// Back first climbs the folder stack and restores each parent's saved scroll through
		// getdata; only with an empty stack does the activity close.
		if (paths.size() > 0) {
			currentPath = paths.remove(paths.size() - 1);
			getdata(currentPath);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 获取文件的大小
	 * 
	 * @param f
	 * @return
	 * @throws Exception
	 */
	public long getFileSize(File f) throws Exception {
		// Returns a file's length or, for a directory, the sum of all files under it found by
		// recursion, e.g. a folder with 100- and 300-byte files plus a subfolder holding 50 bytes
		// gives 450.
		long size = 0;
		if (f.isFile()) {
			size = f.length();
		} else {
			File flist[] = f.listFiles();
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + getFileSize(flist[i]);
				} else {
					size = size + flist[i].length();
				}
			}
		}
		return size;
	}

	// ======================异步加载分类资源,videofilelist
	private void getVideofile() {
		startrefreshLoading();
		// The shared list is emptied on the UI thread right away, then replaced by a new list on
		// the worker thread before results are added.
		ResourceManager.video_list.clear();
		new Thread() {
			public void run() {
				// 使用ContentProvider读取SD卡所有视频文件
				Cursor cursor = SafeBoxSelectFileActivity.this
						.getContentResolver().query(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								null, null, null, null);
				ResourceManager.video_list = new ArrayList<File>();
				if (cursor != null && cursor.moveToFirst()) {
					do {
						MediaFile mf = new MediaFile();
						mf.path = cursor.getString(cursor
								.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
						int id = cursor
								.getInt(cursor
										.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inDither = false;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						// A micro thumbnail is fetched from MediaStore for each video and saved
						// under md5(path), the same key Util.getThumb is called with later.
						mf.thumb = MediaStore.Video.Thumbnails.getThumbnail(
								getContentResolver(), id,
								MediaStore.Video.Thumbnails.MICRO_KIND, options);
						File file = new File(mf.path);
						// Only rows whose file still exists on disk are kept, as in the music and
						// picture loaders.
						if (file.exists()) {
							if (mf.thumb != null) {
								Util.saveBitmap(mf.thumb,
										Util.md5(mf.path));
							}
							ResourceManager.video_list.add(file);
						}
					} while (cursor.moveToNext());
					cursor.close();
				} else if (cursor != null) {
					cursor.close();
				}
				// Sent even when the query returns nothing, so the loading dialog is always
				// closed.
				handler.sendEmptyMessage(LOAD_SUCC);
			}
		}.start();
	}

	// ======================异步加载分类资源,musicfilelist
	private void getMusicfile() {
		startrefreshLoading();
		ResourceManager.music_list.clear();
		new Thread() {
			public void run() {
				// 使用ContentProvider读取SD卡所有音频文件
				Cursor cursor = SafeBoxSelectFileActivity.this
						.getContentResolver().query(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								null, null, null, null);
				ResourceManager.music_list = new ArrayList<File>();
				if (cursor != null) {
					while (cursor.moveToNext()) {
						MediaFile mf = new MediaFile();
						mf.path = cursor.getString(cursor
								.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
						File file = new File(mf.path);
						if (file.exists()) {
							ResourceManager.music_list.add(file);
						}
					}
					cursor.close();
				}
				handler.sendEmptyMessage(LOAD_SUCC);
			}
		}.start();

	}

	// ======================异步加载分类资源,picturefilelist
	private void getPicturefile() {
		startrefreshLoading();
		ResourceManager.picture_list.clear();
		new Thread() {
			public void run() {
				// 使用ContentProvider读取SD卡所有图片
				Cursor cursor = SafeBoxSelectFileActivity.this
						.getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								null, null, null, null);
				ResourceManager.picture_list = new ArrayList<File>();
				if (cursor != null) {
					while (cursor.moveToNext()) {
						MediaFile mf = new MediaFile();
						mf.path = cursor
								.getString(cursor
										.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
						File file = new File(mf.path);
						// Directories returned by the image query are skipped.
						if (file.exists() && (!file.isDirectory())) {
							ResourceManager.picture_list.add(file);
						}
					}
					cursor.close();
				}
				handler.sendEmptyMessage(LOAD_SUCC);
			}
		}.start();

	}

	// ======================异步加载分类资源,doclist.apklist
	private void readFile() {
		// With no storage roots nothing is scanned and no dialog is shown.
		if (ResourceManager.ExternalStoragepaths.size() == 0)
			return;
		startrefreshLoading();
		// These shared lists are cleared before every entry found by the scan is passed to
		// Util.addfile; refreshData then reads document_list.
		ResourceManager.all_list.clear();
		ResourceManager.document_list.clear();
		ResourceManager.apk_list.clear();
		new Thread() {
			public void run() {
				List<String> files = ResourceManager.ExternalStoragepaths;
				for (int i = 0; i < files.size(); i++) {
					scanDirNoRecursion(files.get(i));
				}
				handler.sendEmptyMessage(LOAD_SUCC);
			}
		}.start();
	}

	/**
	 * 非递归循环加载SD卡所有文件
	 * 
	 * @param path
	 */
	private void scanDirNoRecursion(String path) {
		ResourceManager res = ResourceManager.instance();
		LinkedList<File> list = new LinkedList<File>();
		File dir = new File(path);
		File[] file = dir.listFiles();
		if (file == null)
			return;
		for (int i = 0; i < file.length; i++) {
			if (res.displayHideFile || !file[i].getName().startsWith(".")) {
				if (file[i].isDirectory()) // 子文件夹加入待扫描队列
					list.add(file[i]);
				Util.addfile(file[i]);
			}
		}
		File tmp;
		while (!list.isEmpty()) // 将文件夹的路径再添加到容器当中，循环。
		{
			tmp = list.removeFirst();
			if (tmp.isDirectory()) {
				file = tmp.listFiles();
				if (file == null)
					continue; // 如果这一次文件夹里没有文件，则跳入下一次
				for (int i = 0; i < file.length; i++) {
					if (res.displayHideFile
							|| !file[i].getName().startsWith(".")) {
						if (file[i].isDirectory()) // 子文件夹加入待扫描队列
							list.add(file[i]);
						Util.addfile(file[i]);
					}
				}
			}
		}
	}

	/**
	 * Replaces loadingdialog on every call, so only the last dialog is kept in the field.
	 */
	private void startrefreshLoading() {
		loadingdialog = new Dialog(this, R.style.theme_dialog_alert);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.loadingdialog_layout, null);
		loadingdialog.setContentView(view);
		loadingdialog.setCancelable(true);
		loadingdialog.setCanceledOnTouchOutside(false);
		loadingdialog.show();
	}

	/**
	 * Clearing the field makes a second call do nothing; dismiss errors are ignored.
	 */
	private void stoprefreshLoading() {
		try {
			if (loadingdialog != null) {
				loadingdialog.dismiss();
				loadingdialog = null;
			}
		} catch (Exception ex) {
		}
	}
	private class SelectAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return arraylist.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView fileimage = null;
			if (convertView == null) {
				LayoutInflater factory = LayoutInflater
						.from(SafeBoxSelectFileActivity.this);
				convertView = factory.inflate(R.layout.safebox_select_file_cell,
						null);
				fileimage = (ImageView) convertView.findViewById(R.id.file_img);
			} else {
				fileimage = (ImageView) convertView.findViewById(R.id.file_img);
				// A recycled row may still have an image load pending for its old file; cancelling
				// it keeps that image from landing on the new row.
				ImageLoader.getInstance().cancelDisplayTask(fileimage);
			}
			TextView lab_fileName = (TextView) convertView
					.findViewById(R.id.lab_file);
			TextView lab_time = (TextView) convertView
					.findViewById(R.id.lab_time);
			TextView lab_size = (TextView) convertView
					.findViewById(R.id.lab_size);
			CheckBox select_check = (CheckBox)convertView.findViewById(R.id.select_icon);
			RelativeLayout file_img_bglayout = (RelativeLayout) convertView
					.findViewById(R.id.file_img_bglayout);
			convertView
					.setBackgroundResource(R.drawable.safebox_listview_selector);
			file_img_bglayout.setBackgroundResource(R.color.nullcolor);
			File file = arraylist.get(position);
			String fileName = file.getName();
			lab_fileName.setText(fileName);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String time = sdf.format(file.lastModified());
			lab_time.setText(time);
			// The row position is kept in the tag so the shared listener can look up the file when
			// the checkbox is tapped.
			select_check.setTag(position);
			select_check.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Integer position = (Integer) v.getTag();
					File file = arraylist.get(position);
					// Toggles selection without notifying the adapter, since the checkbox already
					// shows its own new state.
					if(selectFiles.contains(file)){
						selectFiles.remove(file);
					}else{
						selectFiles.add(file);
					}
				}
			});
			if(selectFiles.contains(file)){
				select_check.setChecked(true);
			}else{
				select_check.setChecked(false);
			}
			if (file.isDirectory()) {
				fileimage.setImageResource(R.drawable.foldericon);
				lab_size.setText("");
			} else {
				long filesize = file.length();
				lab_size.setText(Util.longtoString(filesize));

				// The icon is picked by the first matching file-name type in this order, falling
				// back to the unknown icon.
				if (Filetype.isMusicType(fileName)) {
					fileimage.setImageResource(R.drawable.musicicon);
				} else if (Filetype.isVideoType(fileName)) {
					// 加载缩略图
					Bitmap bm = null;
					// Video thumbnails come only from the md5-keyed cache; without showThumb or a
					// cached bitmap the generic video icon is used.
					if (ResourceManager.instance().showThumb) {
						bm = Util.getThumb(file.getAbsolutePath());
					}
					if (bm != null) {
						fileimage.setImageBitmap(bm);
						file_img_bglayout
								.setBackgroundResource(R.drawable.thumb_bg);
					} else {
						fileimage.setImageResource(R.drawable.video);
					}
				} else if (Filetype.isPhotoType(fileName)) {
					if (ResourceManager.instance().showThumb) {
						ImageLoader.getInstance().displayImage(
								"file://" + file.getAbsolutePath(), fileimage,
								ResourceManager.instance().options);
						file_img_bglayout
								.setBackgroundResource(R.drawable.thumb_bg);
					} else {
						fileimage.setImageResource(R.drawable.photo);
					}
				} else if (Filetype.isApkType(fileName)) {
					Drawable logo = null;
					if (ResourceManager.instance().showThumb) {
						logo = Util.loadApkFileIcon(SafeBoxSelectFileActivity.this,
								file.getAbsolutePath());
					}
					if (logo != null) {
						fileimage.setImageDrawable(logo);
					} else {
						fileimage.setImageResource(R.drawable.apkicon);
					}
				} else if (Filetype.isWordType(fileName)) {
					fileimage.setImageResource(R.drawable.word);
				} else if (Filetype.isExcelType(fileName)) {
					fileimage.setImageResource(R.drawable.excel);
				} else if (Filetype.isPdfType(fileName)) {
					fileimage.setImageResource(R.drawable.pdf);
				} else if (Filetype.isPptType(fileName)) {
					fileimage.setImageResource(R.drawable.ppt);
				} else if (Filetype.isTxtType(fileName)) {
					fileimage.setImageResource(R.drawable.txt);
				} else if (Filetype.iscompararatorType(fileName)) {
					fileimage.setImageResource(R.drawable.zip);
				} else {
					fileimage.setImageResource(R.drawable.unknow);
				}

			}
			return convertView;
		}
	}

}
