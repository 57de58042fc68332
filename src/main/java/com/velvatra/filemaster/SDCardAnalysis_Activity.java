/*
 * Scans a storage volume and shows how much space each entry in a folder takes, as a list sorted
 * largest first, with a coloured bar splitting used space into photo, audio, video, document and
 * other. readFile starts a worker thread that walks the folder into templist and adds to the
 * category totals. It posts progress to the main-thread handler, which, on the last entry, moves
 * templist into arraylist and caches a copy in ResourceManager.analysis_maps under the folder
 * path. Opening a folder, going back or switching volume reruns readFile. A long press starts a
 * selection mode whose delete also runs on a thread and reports back through the handler.
 */
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvatra.common.AnalysisFileInfo;
import com.velvatra.common.AnalysisFileInfoComparator;
import com.velvatra.common.AppDirNameDB;
import com.velvatra.common.Filetype;
import com.velvatra.common.GetviewForAdapter;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SDCardAnalysis_Activity extends SherlockFragmentActivity implements
		ActionBar.OnNavigationListener {

	/**
	 * Dialog widgets are rebuilt by startLoading on every scan, so these always point at the
	 * current progress dialog.
	 */
	private ProgressBar mProgress = null;
	private Dialog loadingdialog;
	private AlertDialog mDownloadDialog;
	private TextView path_txt;
	private TextView pro_txt;
	private TextView size_txt;
	private View bottom_view;
	/**
	 * Root paths of all volumes, filled only when more than one exists; CurExternalStorage_ID
	 * indexes into it.
	 */
	private String[] sdcard_path;

	private ListView listView;
	private GridView gridView;
	private ListAdapter listAdapter;
	private GridAdapter gridAdapter;
	private TextView txt_totalsize;
	private TextView txt_usedsize;
	private TextView txt_freesize;
	private LinearLayout probar_layout;
	private ImageView p_probar;
	private ImageView m_probar;
	private ImageView v_probar;
	private ImageView d_probar;
	private ImageView o_probar;
	private GestureDetector gesture;

	/**
	 * Rows shown by ListAdapter, written only on the main thread.
	 */
	private List<AnalysisFileInfo> arraylist = new ArrayList<AnalysisFileInfo>();
	/**
	 * Scan buffer filled by the worker thread, one entry per listed child in listing order, and
	 * copied into arraylist when the scan finishes.
	 */
	private List<AnalysisFileInfo> templist = new ArrayList<AnalysisFileInfo>();
	/**
	 * Entries picked in selection mode; isSelected stays true while it is non-empty.
	 */
	private List<AnalysisFileInfo> selectedlist = new ArrayList<AnalysisFileInfo>();
	/**
	 * totalsize and usedsize come from StatFs in getDiskSizeInfo and are the denominators for the
	 * bars and row percentages.
	 */
	private long totalsize = 0;
	private long usedsize = 0;
	/**
	 * Bytes of top-level entries scanned so far in the current readFile run, shown against
	 * totalsize in the dialog.
	 */
	private long curallsize = 0;
	private long p_totalsize = 0;// 图片大小
	private long v_totalsize = 0;// 电影大小
	private long m_totalsize = 0;// 音频大小
	private long d_totalsize = 0;// 文档大小
	private String curanalysispath = "";
	private String curdirpath = "";
	private int files_count = 0;
	private int curpro = 0;
	/**
	 * These four are reset by readFilemessage for each top-level folder and filled by the
	 * recursive getFilemessage.
	 */
	private int foldernum = 0; // 递归计算文件夹
	private int filenum = 0; // 递归计算文件
	private long foldersize = 0; // 递归计算文件大小
	private String folderlength = "0B";

	private int CurExternalStorage_ID = 0;
	private int totalbar_width = 0;

	/**
	 * Set by the worker when it reaches the last entry, so the next LOAD_SUCC finalises instead of
	 * only updating progress.
	 */
	private boolean isfinished = false;
	private boolean isSelected = false;
	/**
	 * False while a scan runs; set by cancel or back to stop the worker, and set again after a
	 * scan finishes, so refresh and onBackPressed read it as "no scan running".
	 */
	private boolean isStopRead = false;
	private boolean isChineseLanguage = true;

	protected final int LOAD_SUCC = 0;
	protected final int LOAD_STOP = 1;
	protected final int DELETE_SUCC = 2;
	protected final int LOAD_DELAYED = 4;
	/**
	 * Runs on the main thread and applies everything the scan and delete workers produce, since
	 * those threads never touch views.
	 */
	protected Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			case LOAD_SUCC:

				// Final message of a scan: draw the bar, publish the results, cache a copy and
				// close the dialog shortly after.
				if (isfinished) {

					makeBar();

					arraylist.clear();
					arraylist.addAll(templist);
					templist.clear();
					AnalysisFileInfoComparator.downsizeSort(arraylist);
					listAdapter.notifyDataSetChanged();
					gridAdapter.notifyDataSetChanged();

					isfinished = false;
					isStopRead = true;

					List<AnalysisFileInfo> maplist = new ArrayList<AnalysisFileInfo>();
					maplist.addAll(arraylist);
					// A separate copy is cached so later deletes or sorts of arraylist do not
					// change the cached list.
					ResourceManager.analysis_maps.put(curdirpath, maplist);

					// The dialog is closed through LOAD_DELAYED rather than here.
					handler.sendEmptyMessageDelayed(LOAD_DELAYED, 10);

				} else {

					path_txt.setText(curanalysispath);
					mProgress.setProgress(curpro);
					// Percent text, with the number part passed as the styled key, for example
					// "37%" with key "37".
					pro_txt.setText(Util
							.gettextstyle(
									new StringBuilder(String.valueOf(curpro))
											.append("%").toString(),
									new StringBuilder(String.valueOf(curpro))
											.toString(), 0xfff16b61));
					// Shows scanned bytes over disk total, the scanned part styled, for example
					// "1.2G/8.0G".
					size_txt.setText(Util.gettextstyle(
							new StringBuilder(String.valueOf(Util
									.longtoString(curallsize))).append("/")
									.append(Util.longtoString(totalsize))
									.toString(), Util.longtoString(curallsize),
							0xff09cbfc));

				}

				break;

			// Sent after a cancelled scan; the partial results are dropped and the list keeps what
			// it showed before.
			case LOAD_STOP:

				templist.clear();
				isfinished = false;
				stopLoading();

				break;

			case DELETE_SUCC:

				// Leaves selection mode, drops deleted entries from the list and the cache, and
				// re-reads disk usage for the current volume.
				isSelected = false;
				arraylist.removeAll(selectedlist);
				ResourceManager.analysis_maps.put(curdirpath, new ArrayList<AnalysisFileInfo>(arraylist));
				selectedlist.clear();
				if (ResourceManager.ExternalStoragepaths.size() > 1) {
					getDiskSizeInfo(sdcard_path[CurExternalStorage_ID]);
				} else {
					getDiskSizeInfo(ResourceManager.ExternalStoragepaths.get(0));
				}
				listAdapter.notifyDataSetChanged();
				supportInvalidateOptionsMenu();
				stopDeleteLoading();
				// arg1 is 1 for delete-and-refresh, which rescans the current volume root.
				if (msg.arg1 == 1) {
					refresh();
				}

				break;

			case LOAD_DELAYED:

				stopLoading();

				break;

			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sdcard_analysis);
		setTitle(R.string.menu_sdanalysis);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		isChineseLanguage = "zh".equalsIgnoreCase(Locale.getDefault()
				.getLanguage());

		initView();
		initBottomView();

		// With several volumes an action-bar drop-down lists them by folder name; loading is left
		// to onNavigationItemSelected. With one volume it is measured and scanned here.
		if (ResourceManager.ExternalStoragepaths.size() > 1) {
			sdcard_path = new String[ResourceManager.ExternalStoragepaths
					.size()];
			for (int i = 0; i < sdcard_path.length; i++)
				sdcard_path[i] = ResourceManager.ExternalStoragepaths.get(i);

			String[] titles = new String[sdcard_path.length];
			for (int i = 0; i < sdcard_path.length; i++) {
				File f = new File(sdcard_path[i]);
				titles[i] = f.getName();
			}
			Context context = getSupportActionBar().getThemedContext();
			ArrayAdapter<CharSequence> list = new ArrayAdapter<CharSequence>(
					context,
					com.actionbarsherlock.R.layout.sherlock_spinner_item, titles);
			list.setDropDownViewResource(com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item);
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_LIST);
			getSupportActionBar().setListNavigationCallbacks(list, this);
			getSupportActionBar().setTitle("");
			getSupportActionBar().setSelectedNavigationItem(0);
		} else {
			getDiskSizeInfo(ResourceManager.ExternalStoragepaths.get(0));
			readFile(ResourceManager.ExternalStoragepaths.get(0), false);
		}

	}

	private void initView() {

		listView = (ListView) findViewById(R.id.listview);
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);

		// A long press only starts selection mode with that row; once selecting, it returns false
		// and does nothing.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if (!isSelected) {
					isSelected = true;
					selectedlist.add(arraylist.get(arg2));
					listAdapter.notifyDataSetChanged();
					supportInvalidateOptionsMenu();
					return true;
				}
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// In selection mode a tap toggles the row, and removing the last one leaves the
				// mode and rebuilds the menu.
				if (isSelected) {
					if (selectedlist.contains(arraylist.get(arg2))) {
						selectedlist.remove(arraylist.get(arg2));
						if (selectedlist.size() == 0) {
							isSelected = false;
							supportInvalidateOptionsMenu();
						}
					} else {
						selectedlist.add(arraylist.get(arg2));
					}

				} else {
					if (arraylist.get(arg2).isDirectory()) {
						curdirpath = arraylist.get(arg2).path;
						// A folder with no files and no subfolders clears the list without
						// scanning; curdirpath already points at it so back returns to the parent.
						if (arraylist.get(arg2).childfile == 0
								&& arraylist.get(arg2).childfolder == 0) {
							arraylist.clear();
							listAdapter.notifyDataSetChanged();
							return;
						}
						readFile(curdirpath, false);
					} else {
						File f = new File(arraylist.get(arg2).path);
						// Text and XML open in TxtActivity through its static fields, photos in
						// ImageViewActivity as a one-item list, and other files through
						// ACTION_VIEW with a MIME type from the file name.
						if (Filetype.isTxtType(f) || Filetype.isXmlType(f)) {
							TxtActivity.txt_path = f.getAbsolutePath();
							TxtActivity.txt_title = f.getName();
							startActivity(new Intent(
									SDCardAnalysis_Activity.this,
									TxtActivity.class));
						} else {
							if (Filetype.isPhotoType(f)) {
								List<OFile> pathArray = new ArrayList<OFile>();
								pathArray.add(new OFile(f));
								Intent intent = new Intent();
								intent.setClass(SDCardAnalysis_Activity.this,
										ImageViewActivity.class);
								intent.putExtra("issafeboxfile", true);
								intent.putExtra("id", 0);
								intent.putExtra("data",
										(Serializable) pathArray);
								startActivity(intent);

							} else {
								try {
									Intent it = new Intent();
									it.setAction(Intent.ACTION_VIEW);
									it.setDataAndType(Uri.fromFile(f),
											Util.getMIMEType(f.getName()));
									startActivity(it);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
									Toast.makeText(
											SDCardAnalysis_Activity.this,
											getString(R.string.nowaytoopen),
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				listAdapter.notifyDataSetChanged();
			}
		});
		gesture = new GestureDetector(this, new GestureListener());
		// Touches go to the gesture detector so a right swipe acts as back; its result decides
		// whether the list sees the event.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gesture.onTouchEvent(event);
			}
		});

	}

	private void initBottomView() {

		bottom_view = findViewById(R.id.bottom_view);
		txt_totalsize = (TextView) bottom_view.findViewById(R.id.txt_allsize);
		txt_usedsize = (TextView) bottom_view.findViewById(R.id.txt_usedsize);
		txt_freesize = (TextView) bottom_view.findViewById(R.id.txt_freesize);
		probar_layout = (LinearLayout) bottom_view
				.findViewById(R.id.probar_layout);

		gridView = (GridView) bottom_view.findViewById(R.id.bottom_gridview);
		gridAdapter = new GridAdapter();
		gridView.setAdapter(gridAdapter);
		// The grid only serves as a legend for the bar colours.
		gridView.setClickable(false);
	}

	/**
	 * The bar width is only known after layout, so it is read and the bar redrawn once the window
	 * has focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		totalbar_width = probar_layout.getWidth();
		makeBar();
	}

	/**
	 * Sizes the five bar segments in proportion to disk space; the "other" part is used space
	 * minus the four category totals. Nothing is drawn before getDiskSizeInfo has set totalsize.
	 */
	private void makeBar() {
		p_probar = (ImageView) bottom_view.findViewById(R.id.p_probar);
		m_probar = (ImageView) bottom_view.findViewById(R.id.m_probar);
		v_probar = (ImageView) bottom_view.findViewById(R.id.v_probar);
		d_probar = (ImageView) bottom_view.findViewById(R.id.d_probar);
		o_probar = (ImageView) bottom_view.findViewById(R.id.o_probar);

		if (totalsize == 0)
			return;

		makeBar(p_probar, p_totalsize);
		makeBar(m_probar, m_totalsize);
		makeBar(v_probar, v_totalsize);
		makeBar(d_probar, d_totalsize);
		makeBar(o_probar, usedsize - p_totalsize - m_totalsize - v_totalsize
						- d_totalsize);
	}

	private void makeBar(ImageView mbar, long length) {

		// Width is the share of total disk space, for example a 600 px bar with 1 GB of photos on
		// a 4 GB disk gives 600 * 1 / 4 = 150 px.
		int mwidth = (int) (totalbar_width * length / totalsize);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				mwidth, LinearLayout.LayoutParams.MATCH_PARENT);
		mbar.setLayoutParams(params);

	}

	/**
	 * Shows the folder's cached results when there are some and refresh is false; otherwise it
	 * resets the scan state and starts a worker thread.
	 */
	private void readFile(final String path, boolean refresh) {
		curdirpath = path;

		// Refresh, no cached entry, or an empty cached list all fall through to a new scan.
		if (refresh || ResourceManager.analysis_maps.get(curdirpath) == null
				|| ResourceManager.analysis_maps.get(curdirpath).isEmpty()) {
			;
		} else {
			arraylist.clear();
			arraylist.addAll(ResourceManager.analysis_maps.get(curdirpath));
			AnalysisFileInfoComparator.downsizeSort(arraylist);
			listAdapter.notifyDataSetChanged();
			return;
		}

		// Category totals are reset only here, so the bar describes the last scanned folder.
		isStopRead = false;
		isfinished = false;
		templist.clear();
		curallsize = 0;
		p_totalsize = 0;
		v_totalsize = 0;
		m_totalsize = 0;
		d_totalsize = 0;

		startLoading();
		new Thread() {
			public void run() {
				File[] files = new File(path).listFiles();
				// A folder that cannot be listed (gone, or not readable) is shown empty.
				files_count = files == null ? 0 : files.length;
				for (int i = 0; i < files_count; i++) {
					// After a cancel the remaining iterations do nothing and LOAD_STOP is sent
					// once the loop ends.
					if (!isStopRead) {
						AnalysisFileInfo info = null;
						// A folder is summed recursively into one entry; a file becomes one entry.
						// Both paths add exactly one item to templist.
						if (files[i].isDirectory()) {
							readFilemessage(files[i].getAbsolutePath());
						} else {
							info = new AnalysisFileInfo(files[i]);
							templist.add(info);
						}
						getcatesize(files[i]);
						// Since each iteration adds one item, templist index i matches files[i].
						if (i < files_count && i < templist.size()) {
							curallsize += templist.get(i).length;
							curanalysispath = files[i].getAbsolutePath();
						}
						// Progress is by entry count, not bytes, for example the 3rd of 8 entries
						// gives 3 * 100 / 8 = 37.
						curpro = (i + 1) * 100 / files_count;
						Message msg = new Message();
						msg.what = LOAD_SUCC;
						if (i == files_count - 1)
							isfinished = true;
						else
							isfinished = false;
						// Progress goes to the handler only while the dialog is open; after it
						// closes the worker still scans.
						if (mDownloadDialog.isShowing()) {
							handler.sendMessage(msg);
						}
					}
				}
				// An empty or unlistable folder still finishes normally, so the handler publishes
				// an empty list and closes the dialog.
				if (files_count == 0 && !isStopRead) {
					isfinished = true;
					handler.sendEmptyMessage(LOAD_SUCC);
				}
				if (isStopRead)
					handler.sendEmptyMessage(LOAD_STOP);
			}
		}.start();
	}

	/**
	 * Adds the file's size to the first matching category; files of no category are left for the
	 * "other" share.
	 */
	private void getcatesize(File file) {
		if (Filetype.isPhotoType(file)) {
			p_totalsize += file.length();
		} else if (Filetype.isMusicType(file)) {
			m_totalsize += file.length();
		} else if (Filetype.isVideoType(file)) {
			v_totalsize += file.length();
		} else if (Filetype.isDocumentType(file)) {
			d_totalsize += file.length();
		}
	}

	/**
	 * Builds one list entry for a top-level folder with the recursive file count, folder count and
	 * byte total from getFilemessage.
	 */
	private void readFilemessage(String path) {

		foldernum = 0;
		filenum = 0;
		foldersize = 0;
		folderlength = "0B";

		File file = new File(path);
		File[] files = file.listFiles();

		getFilemessage(files);

		AnalysisFileInfo info = new AnalysisFileInfo();
		info.path = path;
		info.length = foldersize;
		info.size = folderlength;
		info.childfile = filenum;
		info.childfolder = foldernum;
		// In a Chinese locale, a folder name known to AppDirNameDB gets that app name appended in
		// brackets.
		if (isChineseLanguage && AppDirNameDB.is_Exists(this)) {
			String appdirname = AppDirNameDB.instance(this).queryAppDirName(
					info.path);
			if (appdirname != null)
				info.dirname = "    (" + appdirname + ")";
		}
		// The condition groups as (more than one volume and under the second volume's
		// Android/data) or under the first volume's Android/data; such folders get the app name
		// for their package-named folder.
		if (ResourceManager.ExternalStoragepaths.size() > 1
				&& info.path.startsWith(ResourceManager.ExternalStoragepaths
						.get(1) + "/Android/data")
				|| info.path.startsWith(ResourceManager.ExternalStoragepaths
						.get(0) + "/Android/data")) {
			String appdirname = Util.getApkNameInfoFromPackageName(this,
					info.getName());
			if (appdirname != null)
				info.dirname = "    (" + appdirname + ")";
		}

		templist.add(info);

	}

	/**
	 * Recursively counts folders and files under the given entries and totals file bytes, also
	 * adding each file to the category totals. A null or empty array adds nothing.
	 */
	private void getFilemessage(File[] files) {

		if (files == null || files.length <= 0) {
			return;
		}

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				// Each subfolder entered is shown as the current scan path while the dialog is
				// open.
				if (mDownloadDialog.isShowing()) {
					curanalysispath = files[i].getAbsolutePath();
					Message msg = new Message();
					msg.what = LOAD_SUCC;
					handler.sendMessage(msg);
				}
				foldernum++;
				getFilemessage(files[i].listFiles());
			} else {
				filenum++;
				foldersize = foldersize + files[i].length();
				folderlength = Util.longtoString(foldersize);
				getcatesize(files[i]);
				continue;
			}
		}
	}

	/**
	 * Computes disk total, used and free bytes from StatFs block counts and shows them in the
	 * bottom view, for example 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000 bytes.
	 */
	private void getDiskSizeInfo(String path) {
		File root = new File(path);
		StatFs sf = new StatFs(root.getPath());
		long blockSize = sf.getBlockSize();
		long availCount = sf.getAvailableBlocks();
		long allCount = sf.getBlockCount();
		totalsize = blockSize * allCount;
		long availsize = blockSize * availCount;
		usedsize = totalsize - availsize;
		txt_totalsize.setText(getString(R.string.totalsize)
				+ Util.longtoString(totalsize));
		txt_usedsize.setText(getString(R.string.unavailablesize)
				+ Util.longtoString(usedsize));
		txt_freesize.setText(getString(R.string.availablesize)
				+ Util.longtoString(availsize));
	}

	/**
	 * Opens a new progress dialog for each scan. It ignores outside touches, but cancelling it
	 * with back sets isStopRead, which stops the worker.
	 */
	private void startLoading() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = LayoutInflater.from(this).inflate(
				R.layout.analysis_scaning_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progressBar);
		path_txt = (TextView) v.findViewById(R.id.path_txt);
		pro_txt = (TextView) v.findViewById(R.id.pro_txt);
		size_txt = (TextView) v.findViewById(R.id.size_txt);
		mProgress.setMax(100);
		builder.setView(v);
		mDownloadDialog = builder.create();
		mDownloadDialog.setCanceledOnTouchOutside(false);
		mDownloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isStopRead = true;
			}
		});
		mDownloadDialog.show();

	}

	/**
	 * Dismiss errors are ignored, as this can run after the dialog or window has gone.
	 */
	private void stopLoading() {
		try {
			mDownloadDialog.dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * Switching volume measures and scans its root; the chosen index is kept for refresh, delete
	 * and back.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		if (ResourceManager.ExternalStoragepaths.size() > 1) {
			getDiskSizeInfo(sdcard_path[itemPosition]);
			readFile(sdcard_path[itemPosition], false);
			CurExternalStorage_ID = itemPosition;
		}

		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Selection mode shows a delete submenu with plain delete and delete-and-refresh;
		// otherwise a refresh item. The sort submenu is always added. supportInvalidateOptionsMenu
		// rebuilds this when the mode changes.
		if (isSelected) {
			SubMenu subMenu2 = menu.addSubMenu(Menu.NONE, 0x137, Menu.NONE,
					getString(R.string.delete));
			subMenu2.add(1, 0x138, 6,
					getString(R.string.delete));
			subMenu2.add(1, 0x139, 7,
					getString(R.string.deleteandrefresh));
			subMenu2.getItem().setIcon(R.drawable.moremenu_delete)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			menu.add(Menu.NONE, 0x132, Menu.NONE, getString(R.string.refresh))
					.setIcon(R.drawable.refresh).setShowAsAction(
							MenuItem.SHOW_AS_ACTION_NEVER);
		}
		SubMenu subMenu1 = menu.addSubMenu(Menu.NONE, 0x12f, 1,
				getString(R.string.sort));
		subMenu1.add(1, 0x191, 0,
				getString(R.string.sort_mod_name_up));
		subMenu1.add(1, 0x192, 1,
				getString(R.string.sort_mod_name_down));
		subMenu1.add(1, 0x195, 2,
				getString(R.string.sort_mod_size_up));
		subMenu1.add(1, 0x196, 3,
				getString(R.string.sort_mod_size_down));
		subMenu1.add(1, 0x193, 4,
				getString(R.string.sort_mod_type_up));
		subMenu1.add(1, 0x194, 5,
				getString(R.string.sort_mod_type_down));
		subMenu1.getItem().setIcon(R.drawable.main_sort)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	/**
	 * Item ids here match those added in onCreateOptionsMenu; sorting reorders arraylist in place
	 * and leaves the cache as it was.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case 0x132:// 刷新
			refresh();
			break;
		case 0x138:// 删除
			delete(0);
			break;
		case 0x139:// 删除并刷新
			delete(1);
			break;
		case 0x191:
			// 根据文件名升序
			AnalysisFileInfoComparator.upnameSort(arraylist);
			listAdapter.notifyDataSetChanged();
			break;
		case 0x192:
			// 根据文件名降序
			AnalysisFileInfoComparator.downnameSort(arraylist);
			listAdapter.notifyDataSetChanged();
			break;
		case 0x193:
			// 根据文件类型升序
			AnalysisFileInfoComparator.uptypeSort(arraylist);
			listAdapter.notifyDataSetChanged();
			break;
		case 0x194:
			// 根据文件类型降序
			AnalysisFileInfoComparator.downtypeSort(arraylist);
			listAdapter.notifyDataSetChanged();
			break;
		case 0x195:
			// 根据文件大小升序
			AnalysisFileInfoComparator.upsizeSort(arraylist);
			listAdapter.notifyDataSetChanged();
			break;
		case 0x196:
			// 根据文件大小降序
			AnalysisFileInfoComparator.downsizeSort(arraylist);
			listAdapter.notifyDataSetChanged();
			break;
		}

		return true;
	}

	/**
	 * Rescans the current volume root, skipping the cache; nothing happens while a scan is still
	 * running.
	 */
	private void refresh() {
		if (isStopRead) {
			if (ResourceManager.ExternalStoragepaths.size() > 1) {
				getDiskSizeInfo(sdcard_path[CurExternalStorage_ID]);
				readFile(sdcard_path[CurExternalStorage_ID], true);
			} else {
				getDiskSizeInfo(ResourceManager.ExternalStoragepaths.get(0));
				readFile(ResourceManager.ExternalStoragepaths.get(0), true);
			}
		}
	}

	/**
	 * Deletes every selected path on a worker thread, folders as a whole tree, and reports through
	 * DELETE_SUCC with refreshornot as arg1.
	 */
	private void delete(final int refreshornot) {
		startDeleteLoading();
		new Thread() {
			public void run() {
				for (int i = 0; i < selectedlist.size(); i++) {
					File df = new File(selectedlist.get(i).path);
					if (df.isDirectory()) {
						Util.deleteFileOrDirectory(SDCardAnalysis_Activity.this,
								selectedlist.get(i).path);
					} else {
						Util.removefile(df);
						Util.deleteFile(SDCardAnalysis_Activity.this, df);
					}

				}

				Message msg = new Message();
				msg.what = DELETE_SUCC;
				msg.arg1 = refreshornot;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * The wait dialog cannot be cancelled, so it stays until DELETE_SUCC closes it.
	 */
	protected void startDeleteLoading() {

		loadingdialog = new Dialog(this, R.style.theme_dialog_alert);
		View view = LayoutInflater.from(this).inflate(
				R.layout.loadingdialog_layout, null);
		loadingdialog.setContentView(view);
		loadingdialog.setCancelable(false);
		loadingdialog.setCanceledOnTouchOutside(false);
		loadingdialog.show();

	}

	protected void stopDeleteLoading() {
		try {
			if (loadingdialog != null) {
				loadingdialog.dismiss();
				loadingdialog = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Back first stops a running scan, then leaves selection mode, then moves up one folder while
	 * below the volume root, and only at the root leaves the activity.
	 */
	@Override
	public void onBackPressed() {

		if (!isStopRead) {
			isStopRead = true;
		} else if (isSelected) {
			isSelected = false;
			selectedlist.clear();
			listAdapter.notifyDataSetChanged();
			supportInvalidateOptionsMenu();
		} else {
			if (ResourceManager.ExternalStoragepaths.size() > 1) {
				// A path longer than the root path is taken to be below it, so its parent is
				// loaded, from cache if present.
				if (curdirpath.length() > sdcard_path[CurExternalStorage_ID]
						.length()) {
					curdirpath = new File(curdirpath).getParent();
					readFile(curdirpath, false);
					return;
				}
			} else {
				if (curdirpath.length() > ResourceManager.ExternalStoragepaths
						.get(0).length()) {
					curdirpath = new File(curdirpath).getParent();
					readFile(curdirpath, false);
					return;
				}
			}
			super.onBackPressed();
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.slide_out_right);
		}

	}

	/**
	 * A fling counts as back when it moves over 200 px right, less than 150 px vertically, at over
	 * 500 px/s; it returns false so the list still gets the events.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent event_down, MotionEvent event_up,
				float velocityX, float velocityY) {
			try {
				if (event_up.getX() - event_down.getX() > 200
						&& Math.abs(event_up.getY() - event_down.getY()) < 150
						&& velocityX > 500) {
					onBackPressed();
				}
			} catch (Exception e) {
			}
			return false;
		}
	}

	private class ListAdapter extends BaseAdapter {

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

		/**
		 * Reused rows first cancel any pending ImageLoader task on the icon so an earlier image
		 * does not land on the recycled row.
		 */
		@Override
		public View getView(int position, View cellView, ViewGroup parent) {
			ImageView file_img = null;
			if (cellView == null) {
				cellView = LayoutInflater.from(SDCardAnalysis_Activity.this)
						.inflate(R.layout.activity_sdcard_analysis_listcell,
								null);
				file_img = (ImageView) cellView.findViewById(R.id.app_icon);
			} else {
				file_img = (ImageView) cellView.findViewById(R.id.app_icon);
				ImageLoader.getInstance().cancelDisplayTask(file_img);
			}

			cellView.setBackgroundResource(R.drawable.safebox_listview_selector);
			TextView lab_filename = (TextView) cellView
					.findViewById(R.id.lab_filename);
			TextView lab_message = (TextView) cellView
					.findViewById(R.id.lab_message);
			TextView lab_size = (TextView) cellView.findViewById(R.id.lab_size);
			TextView progressMessage = (TextView) cellView
					.findViewById(R.id.progressMessage);
			ProgressBar progressBar = (ProgressBar) cellView
					.findViewById(R.id.progressBar);
			RelativeLayout select_check = (RelativeLayout) cellView
					.findViewById(R.id.select_check);
			ImageView select_icon = (ImageView) cellView
					.findViewById(R.id.select_icon);

			if (isSelected)
				select_icon.setVisibility(View.VISIBLE);
			else
				select_icon.setVisibility(View.GONE);

			AnalysisFileInfo info = arraylist.get(position);

			// A folder with an app label shows name plus label, with the label styled in the light
			// text colour.
			if (info.isDirectory() && !info.dirname.equals("")) {
				String name = info.getName() + info.dirname;
				String key = info.dirname;
				lab_filename.setText(Util.gettextstyle(name, key,getResources().getColor(R.color.text_color_light)));
			} else {
				lab_filename.setText(info.getName());
			}
			lab_size.setText(info.size);
			progressBar.setMax(100);
			// Bar and text show the entry's share of the whole disk, for example 512 MB of 8 GB
			// gives a bar of 6 and the text "6.25%".
			int pro = (int) (info.length * 100 / totalsize);
			progressBar.setProgress(pro);

			DecimalFormat df = new DecimalFormat("###.##");
			double per = (double) (info.length * 100) / totalsize;
			progressMessage.setText(String.valueOf(df.format(per)) + "%");
			// Shows child file count over child folder count.
			lab_message.setText(info.childfile + "/" + info.childfolder);

			if (selectedlist.contains(info)) {
				select_check.setBackgroundColor(getResources().getColor(
						R.color.box_listview_selectoron_color));
				select_icon.setBackgroundResource(R.drawable.item_selected);
			} else {
				select_check.setBackgroundColor(getResources().getColor(
						R.color.nullcolor));
				select_icon.setBackgroundResource(R.drawable.item_unselected);
			}

			// Folders use a fixed icon; file icons are set by GetviewForAdapter from the file.
			if (info.isDirectory()) {
				file_img.setImageResource(R.drawable.foldericon);
			} else {
				File file = new File(info.path);
				GetviewForAdapter view = new GetviewForAdapter(
						SDCardAnalysis_Activity.this, null, file_img);
				view.setView(file);
			}

			return cellView;
		}

	}

	/**
	 * Five legend cells in bar order: photo, audio, video, document and other, each with its
	 * colour and byte total.
	 */
	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 5;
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
		public boolean isEnabled(int position) {
			// Only the first cell can be enabled; the rest return false.
			return position > 0 ? false : super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh cell is inflated each call, so convertView is not reused.
			View view = LayoutInflater.from(SDCardAnalysis_Activity.this)
					.inflate(R.layout.activity_sdcard_analysis_bottom_gridcell,
							null);
			TextView grid_name = (TextView) view.findViewById(R.id.grid_name);
			ImageView grid_icon = (ImageView) view.findViewById(R.id.grid_icon);

			switch (position) {
			case 0:
				grid_icon.setBackgroundColor(getResources().getColor(
						R.color.sd_analysis_color_photo));
				grid_name.setText(new StringBuilder(getString(R.string.image))
						.append(":").append(Util.longtoString(p_totalsize))
						.toString());
				break;
			case 1:
				grid_icon.setBackgroundColor(getResources().getColor(
						R.color.sd_analysis_color_music));
				grid_name.setText(new StringBuilder(getString(R.string.audio))
						.append(":").append(Util.longtoString(m_totalsize))
						.toString());
				break;
			case 2:
				grid_icon.setBackgroundColor(getResources().getColor(
						R.color.sd_analysis_color_video));
				grid_name.setText(new StringBuilder(getString(R.string.video))
						.append(":").append(Util.longtoString(v_totalsize))
						.toString());
				break;
			case 3:
				grid_icon.setBackgroundColor(getResources().getColor(
						R.color.sd_analysis_color_document));
				grid_name.setText(new StringBuilder(
						getString(R.string.document)).append(":")
						.append(Util.longtoString(d_totalsize)).toString());
				break;
			case 4:
				grid_icon.setBackgroundColor(getResources().getColor(
						R.color.sd_analysis_color_other));
				// "Other" is used disk space minus the four category totals, matching the last bar
				// segment.
				grid_name.setText(new StringBuilder(getString(R.string.other))
						.append(":")
						.append(Util.longtoString(usedsize - p_totalsize
										- m_totalsize - v_totalsize - d_totalsize))
						.toString());

				break;
			}

			return view;
		}

	}

}
