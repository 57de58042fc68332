/*
 * Lets the user pick files and then either hands them to FileTransferFragment.selectFiles or moves
 * them into the safe box. Which files are listed depends on the intent extra TYPE_BOXCATE. Codes
 * 1100 and 1101 browse directories, starting at currentPath. Codes 1102 to 1106 show the cached
 * lists held by ResourceManager. The displayed list arraylist, the selection selectFiles, the back
 * stack paths and the saved scroll offsets in toTops are shared by every handler. Sorting and
 * safe-box moves run on worker threads, which report only through messages to handler, so that
 * list and dialog changes happen on the main thread.
 */
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvatra.common.FileComparator;
import com.velvatra.common.Filetype;
import com.velvatra.common.GetviewForAdapter;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.SafeBoxUtils;
import com.velvatra.common.Util;
import com.velvatra.customview.RoundProgressBar;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Implements FileLoadCallback so that ResourceManager can call loadFileSuccess when a category
 * load it was asked to start has finished.
 */
public class ChooseFilesActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener, ResourceManager.FileLoadCallback{
	//底部浏览
	private HorizontalScrollView box_path_hs;
	private TextView box_path_txt;
	private LinearLayout sendto_layout;//发送到
	
	protected ListView listView;
	protected SelectAdapter  listadapter;
	private EditText edit_search;
	private ProgressBar loading_pro;
	protected Dialog   loadingdialog=null;
	//添加至安全盒
	private AlertDialog mDownloadDialog = null;
	private SafeBoxUtils utils = null;
	private RoundProgressBar mProgress = null;
	private TextView lab_message = null;

	/**
	 * Maps a directory path to "firstVisiblePosition/topOffset", saved when leaving that directory
	 * for a child and consumed once when getdata shows it again.
	 */
	private HashMap<String, String> toTops = new HashMap<String, String>();
	/**
	 * Files currently on screen; SelectAdapter reads this list directly by position, so every
	 * change must be followed by notifyDataSetChanged.
	 */
	private List<File> arraylist = new ArrayList<File>();
	/**
	 * Checked files, compared with equals; cleared whenever a subdirectory is entered, so a
	 * selection only ever covers one directory.
	 */
	private List<File> selectFiles = new ArrayList<File>();

	/**
	 * Stack of parent directories; onBackPressed pops it before it lets the activity close.
	 */
	private List<String> paths = new ArrayList<String>();
	private String currentPath = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Chooses what the send button does: false adds the selection to the transfer list, true moves
	 * it into the safe box.
	 */
	private boolean isToSafeBox = false;
	//添加至安全盒
	private boolean isthreadcanceled = true;
	private int progress = 0;//进度条长度（百分比）
	private long totalLength = 0;//总长度
	/**
	 * Kept as a double so that the division in ADD_BOX_UPDATE gives a fraction instead of integer
	 * zero.
	 */
	private double currentLength = 0;//已添加的长度
	private int TYPE_BOXCATE = 1100;

	protected final int SORT_SUCC = 0;
	protected final int ADD_BOX_SUCC = 1;
	protected final int ADD_BOX_FAILED = 2;
	protected final int ADD_BOX_UPDATE = 3;
	/**
	 * Created while the activity is constructed on the main thread, so messages posted from worker
	 * threads are handled on that thread.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SORT_SUCC:
				List<File> sorted = (List<File>) msg.obj;
				// The sorted copy is applied only if it holds exactly the same files as the
				// current list. If the user opened another directory while the sort ran, the sets
				// differ and the stale order is dropped. For example, a sort started in /a and
				// delivered after entering /a/b leaves the list of /a/b unchanged.
				if (new HashSet<File>(sorted).equals(new HashSet<File>(arraylist))) {
					arraylist.clear();
					arraylist.addAll(sorted);
				}
				listadapter.notifyDataSetChanged();
				stoprefreshLoading();
				break;
			case ADD_BOX_SUCC:
				isthreadcanceled = true;
				stopmovetosafeboxLoading();
				finish();
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.slide_out_right);
				break;
			case ADD_BOX_FAILED:
				stopmovetosafeboxLoading();
				showErrorDialog(getResources().getString(R.string.box_addboxfailed_txt));
				break;
			case ADD_BOX_UPDATE:
				if (totalLength != 0) {
					// Worked example: 512 of 2048 bytes gives 0.25 * 100 = 25. When totalLength is
					// 0 the percentage is not recomputed, and the bar keeps its previous value.
					progress = (int)((currentLength / totalLength) * 100);
					lab_message.setText(progress + "%");
				}
				mProgress.setProgress(progress);
				break;
			}
		}
	};
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choosefiles);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		Intent intent = getIntent();
		TYPE_BOXCATE = intent.getIntExtra("MenuInfo.BOXCATE_", 1100);
		currentPath = intent.getStringExtra("DIRPATH");
		isToSafeBox = intent.getBooleanExtra("SAFEBOX", false);
		init();

		// Registered before refreshData, because refreshData may start an asynchronous
		// ResourceManager load whose completion calls back into loadFileSuccess.
		ResourceManager.instance().addCallbackObject(this);
		refreshData(false);
	}

	private void init(){
		box_path_hs = (HorizontalScrollView)findViewById(R.id.box_path_hs);
		box_path_txt = (TextView)findViewById(R.id.box_path_txt);
		sendto_layout = (LinearLayout)findViewById(R.id.sendto_layout);
		sendto_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Transfer mode merges the selection into the shared static list, skipping files
				// already present, then closes. Nothing is returned through an intent result.
				if(!isToSafeBox){
					for (int i = 0; i < selectFiles.size(); i++) {
						File file = selectFiles.get(i);
						if(!FileTransferFragment.selectFiles.contains(file)){
							FileTransferFragment.selectFiles.add(file);
						}
					}
					finish();
					overridePendingTransition(android.R.anim.fade_in,android.R.anim.slide_out_right);
				}else{
					// In safe-box mode an empty selection does nothing and the activity stays
					// open.
					if(!selectFiles.isEmpty()){
						toSafeBox();
					}
				}

			}
		});
		listView = (ListView)findViewById(R.id.listview); //数据列表

		listadapter =new SelectAdapter(); 
		listView.setAdapter(listadapter); 
		listView.setOnItemClickListener(this);
	}
	/**
	 * 添加至保险箱
	 */
	private void toSafeBox() {
		// The flag is cleared before the worker starts. Pressing cancel sets it again, so the
		// remaining files are skipped, yet the loop still ends with ADD_BOX_SUCC, which closes the
		// activity.
		isthreadcanceled = false;
		totalLength = 0;
		currentLength = 0;
		// If measuring a file throws, the loop stops and totalLength keeps the partial sum
		// gathered so far.
		try {
			for (int i = 0; i < selectFiles.size(); i++) {
				totalLength += getFileSize(selectFiles.get(i));
			}
		} catch (Exception e) {
		}
		startmovetosafeboxLoading(getString(R.string.box_adding));
		//运用多线程实现文件添加
		new Thread() {
			public void run() {
				try {
					for (int i = 0; i < selectFiles.size(); i++) {
						if (!isthreadcanceled) {
							File file = selectFiles.get(i);
							// A fresh SafeBoxUtils is made for each file and kept in the field, so
							// the cancel button always reaches the one currently working.
							utils = new SafeBoxUtils(ChooseFilesActivity.this);
							utils.setIntoBoxListener(new SafeBoxUtils.IntoBoxListener() {
								@Override
								public void Progress(long size) {
									// Adds the byte count reported for this step. The dialog is
									// updated only through the posted message, never directly from
									// here.
									currentLength += size;
									handler.sendEmptyMessage(ADD_BOX_UPDATE);
								}
							});
							utils.Rename_changeFileToBox(file, "");
						}
					}
					handler.sendEmptyMessage(ADD_BOX_SUCC);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(ADD_BOX_FAILED);
				}
			}
		}.start();
	}
	/**
	 * 添加至保险箱图层
	 * @param message
	 */
	protected void startmovetosafeboxLoading(String message) {
		// Builds the progress dialog. It cannot be dismissed by back or an outside touch, so it
		// closes only through its cancel button or through stopmovetosafeboxLoading.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// 给对话框增加进度条
	    LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.safebox_loading_progress , null);
        mProgress = (RoundProgressBar) v.findViewById(R.id.update_progress);
        lab_message = (TextView)v.findViewById(R.id.message);
        TextView title_txt = (TextView) v.findViewById(R.id.title_txt);
        Button btn_cancel = (Button) v.findViewById(R.id.btn_box_pro_cancel);
        
        title_txt.setText(message);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isthreadcanceled = true;
				utils.cancel();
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
	 * 取消添加至保险箱图层
	 */
	protected void stopmovetosafeboxLoading() {
		// Any exception thrown by dismiss is swallowed.
		try {
			mDownloadDialog.dismiss();
		} catch (Exception e) {
		}
	}
	/**
	 * 递归 计算出选中文件/文件夹的总大小
	 * @param f
	 * @return
	 * @throws Exception
	 */
	public long getFileSize(File f) throws Exception {
		// A plain file returns its length. A directory returns the sum over its children,
		// recursing into subdirectories. Example: a folder with a 100-byte file and a subfolder
		// holding a 50-byte file gives 150.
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
	/**
	 * 刷新数据
	 */
	private void refresh(){
		// Used by the refresh menu item. Directory modes reload at once. Category modes ask
		// ResourceManager to reload with true, and the list is filled later by loadFileSuccess.
		// 1105 and 1106 make the same readFile call.
		startrefreshLoading();
		switch (TYPE_BOXCATE) {
		case 1100:
			getdata(currentPath);
			break;
		case 1101:
			getdata(currentPath);
			break;
		case 1102:
			ResourceManager.instance().getPicturefile(this, true);
			break;
		case 1103:
			ResourceManager.instance().getVideofile(this, true);
			break;
		case 1104:
			ResourceManager.instance().getMusicfile(this, true);
			break;
		case 1105:
			ResourceManager.instance().readFile(true, true);
			break;
		case 1106:
			ResourceManager.instance().readFile(true, true);
			break;
		}
	}
	/**
	 * 刷新数据(页面刷新调用)
	 * @param refresh_finished
	 */
	private void refreshData(boolean refresh_finished) {
		// The path bar is hidden first and shown again only for the directory modes 1100 and 1101.
		arraylist.clear();
		box_path_hs.setVisibility(View.GONE);
		switch (TYPE_BOXCATE) {
		case 1100:
			setTitle(getString(R.string.sdcard));
			box_path_hs.setVisibility(View.VISIBLE);
			getdata(currentPath);
			break;
		case 1101:
			setTitle(getString(R.string.sdcard01));
			box_path_hs.setVisibility(View.VISIBLE);
			getdata(currentPath);
			break;
		case 1102:
			setTitle(getString(R.string.box_localphoto));
			// A load is started only on the first call, when the cache is empty. Otherwise, and
			// always when called from loadFileSuccess, the cached list is copied.
			if(!refresh_finished && ResourceManager.picture_list.size()==0){
				startrefreshLoading();
				ResourceManager.instance().getPicturefile(this, true);
			}else{

				arraylist.addAll(ResourceManager.picture_list);
				listadapter.notifyDataSetChanged();
			}
			break;
		case 1103:
			setTitle(getString(R.string.box_localvideo));
			if(!refresh_finished && ResourceManager.video_list.size()==0){
				startrefreshLoading();
				ResourceManager.instance().getVideofile(this, true);
			}else{
				arraylist.addAll(ResourceManager.video_list);
				listadapter.notifyDataSetChanged();
			}
			break;
		case 1104:
			setTitle(getString(R.string.box_localmusic));
			if(!refresh_finished && ResourceManager.music_list.size()==0){
				startrefreshLoading();
				ResourceManager.instance().getMusicfile(this, true);
			}else{
				arraylist.addAll(ResourceManager.music_list);
				listadapter.notifyDataSetChanged();
			}
			break;
		case 1105:
			setTitle(getString(R.string.box_localdocument));
			if(!refresh_finished && ResourceManager.document_list.size()==0){
				startrefreshLoading();
				ResourceManager.instance().readFile(true, true);
			}else{
				// Documents and apks come from the same readFile load. Until it reports that
				// documents are loaded, the spinner stays on and the list is left empty.
				if(!ResourceManager.instance().isDocumentLoaded()){
					startrefreshLoading();
					return ;
				}else{
					arraylist.addAll(ResourceManager.document_list);
					listadapter.notifyDataSetChanged();
				}
			}
			break;
		case 1106:
			setTitle(getString(R.string.apk));
			if(!refresh_finished && ResourceManager.apk_list.size()==0){
				startrefreshLoading();
				ResourceManager.instance().readFile(true, true);
			}else{
				if(!ResourceManager.instance().isDocumentLoaded()){
					startrefreshLoading();
					return ;
				}else{
					arraylist.addAll(ResourceManager.apk_list);
					listadapter.notifyDataSetChanged();
				}
			}
			break;
		}
	}
	/**
	 * 资源获取（文件夹）
	 * @param path
	 */
	private void getdata(String path) {

		// A missing path, or one whose listing returns null, leaves arraylist and the screen as
		// they were.
		File curfile = new File(path);
		if(!curfile.exists()){
			return ;
		}
		File[] files =curfile.listFiles();
		if (files == null)
			return ;
		arraylist.clear();

		for(int i = 0; i < files.length; i++){
			// Names starting with "." are hidden.
			if (files[i].getName().substring(0, 1).equals(".")) continue; 
			arraylist.add(files[i]);
		}
		FileComparator.changenameSort(arraylist);
		listadapter.notifyDataSetChanged();

		// Restores the position saved in onItemClick, for example "12/-30" becomes
		// setSelectionFromTop(12, -30). Directories without a saved entry start at the top.
		String pos = toTops.remove(currentPath);
		if(pos != null){
			String array[] = pos.split("/");
			listView.setSelectionFromTop(Integer.valueOf(array[0]), Integer.valueOf(array[1]));
		}else{
			listView.setSelection(0);
		}
		box_path_txt.setText(path);
		// After 100 ms the path bar is scrolled to a very large x, so that the end of a long path
		// is visible.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				box_path_hs.scrollTo(20000, 0);
			}
		}, 100);
		stoprefreshLoading();
	}

	/** listview 行监听*/
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Directories are opened in place, and the current path and scroll offset are pushed first
		// so that back can restore them. Text and xml files go to TxtActivity, pictures to
		// ImageViewActivity, and anything else to any app that accepts ACTION_VIEW with the
		// guessed MIME type.
		File file = arraylist.get(position);

		if(file.isDirectory()){
			paths.add(currentPath);
			int scrollPos = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			int i = (v == null) ? 0 : v.getTop();
			toTops.put(currentPath, new StringBuilder(String.valueOf(scrollPos)).append("/").append(i).toString());
			currentPath = file.getAbsolutePath();
			selectFiles.clear();
			getdata(currentPath);
		} else if (Filetype.isTxtType(file) || Filetype.isXmlType(file)) {
			// TxtActivity takes its input through static fields, which must be set before
			// startActivity.
			TxtActivity.txt_path = file.getAbsolutePath();
			TxtActivity.txt_title = file.getName();
			startActivity(new Intent(this, TxtActivity.class));
		} else if(Filetype.isPhotoType(file)) {//若是图片则进入预览
			List<OFile> pathArray = new ArrayList<OFile>();
			pathArray.addAll(Util.getlocalpicturefilepath(arraylist));
			// The viewer receives every picture of the current list through its static list, and
			// the extra "id" points at the tapped one.
			ImageViewActivity.paths.addAll(pathArray);
			Intent intent = new Intent();
			intent.setClass(this, ImageViewActivity.class);
			intent.putExtra("id", indexOfArray(file, pathArray));
			startActivity(intent);
		}else{
			try {
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setDataAndType(Uri.fromFile(file), Util.getMIMEType(file.getAbsolutePath()));
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				// With no app to open the file, the error is only logged and nothing else happens.
				e.printStackTrace();
			}
		}
	}
	/**
	 * Linear search comparing absolute paths with OFile.path. It returns 0 when nothing matches,
	 * so the viewer then opens at the first picture.
	 */
	private int indexOfArray(File file, List<OFile> paths){
		for (int i = 0; i < paths.size(); i++) {
			if(file.getAbsolutePath().equals(paths.get(i).path))
				return i;
		}
		return 0;
	}
	/**
	 * Builds rows straight from arraylist and selectFiles. getItem and getItemId are not used by
	 * the click handlers, which index arraylist themselves.
	 */
	private class SelectAdapter extends BaseAdapter{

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

		public View getView(final int position, View cellView, ViewGroup parent) {
			final ImageView fileimage;
			if (cellView == null) {
				cellView = LayoutInflater.from(ChooseFilesActivity.this).inflate(R.layout.activity_selectfile_cell, null);
				fileimage = (ImageView) cellView.findViewById(R.id.app_icon); //文件图标
			} else {
				fileimage = (ImageView) cellView.findViewById(R.id.app_icon); //文件图标
				// A recycled row first cancels the image load still pending for its icon, so an
				// image meant for an earlier row cannot land in it.
				ImageLoader.getInstance().cancelDisplayTask(fileimage);
			}
			final ImageView select_layout = (ImageView)cellView.findViewById(R.id.select_layout);//选择图标整体布局
			final TextView lab_fileName = (TextView) cellView.findViewById(R.id.lab_file); //文件名
			final TextView lab_time = (TextView) cellView.findViewById(R.id.lab_time); //修改时间
			final TextView lab_size = (TextView) cellView.findViewById(R.id.lab_size);
			
			CheckBox select_check = (CheckBox)cellView.findViewById(R.id.select_icon);//复选框
			RelativeLayout file_img_bglayout = (RelativeLayout)cellView.findViewById(R.id.file_img_bglayout);
			
			cellView.setBackgroundResource(R.drawable.safebox_listview_selector);
			file_img_bglayout.setBackgroundResource(R.color.nullcolor);
			File file = arraylist.get(position);
			String name = file.getName();
			String key = "";
			if(edit_search!=null){
				key = edit_search.getText().toString();
			}
			lab_fileName.setText(Util.gettextstyle(name, key, Color.RED));//搜索文字红色
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");//修改时间样式及格式
			String time = date.format(file.lastModified());
			lab_time.setText(time);//修改时间

			select_layout.setClickable(true);
			// The row position is stored as the tag and read back on click, so the toggle acts on
			// the file at the position this row was last bound to.
			select_layout.setTag(position);
			select_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Integer position = (Integer)v.getTag();
					File file = arraylist.get(position);
					if(selectFiles.contains(file)){
						selectFiles.remove(file);
					}else{
						selectFiles.add(file);
					}
					listadapter.notifyDataSetChanged();
				}
			});
			// The checkbox ignores touches. Its state is redrawn from selectFiles after the
			// select_layout click toggles the file.
			select_check.setClickable(false);
			if(selectFiles.contains(file)){
				select_check.setChecked(true);
			}else{
				select_check.setChecked(false);
			}

			// Directories get a fixed icon and no size. Files get a size text and an icon chosen
			// by GetviewForAdapter.
			if(file.isDirectory()){//若是目录 则显示目录图片
				fileimage.setImageResource(R.drawable.foldericon);
				lab_size.setText("");
			}else{
				lab_size.setText(Util.longtoString(file.length()));
				GetviewForAdapter view = new GetviewForAdapter(ChooseFilesActivity.this, file_img_bglayout, fileimage);
				view.setView(file);
			}
			return cellView;
		}
	}
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Item ids 401 to 408 are the sort orders handled in onOptionsItemSelected, 306 is
		// refresh, 315 selects all and 316 clears the selection.
		SubMenu subMenu1 = menu.addSubMenu(Menu.NONE, 303, 2,getResources().getString(R.string.sort));
		subMenu1.add(1, 401, 0, getString(R.string.sort_mod_name_up));
		subMenu1.add(1, 402, 1, getString(R.string.sort_mod_name_down));
		subMenu1.add(1, 407, 2, getString(R.string.sort_mod_date_up));
		subMenu1.add(1, 408, 3, getString(R.string.sort_mod_date_down));
		subMenu1.add(1, 405, 4, getString(R.string.sort_mod_size_up));
		subMenu1.add(1, 406, 5, getString(R.string.sort_mod_size_down));
		subMenu1.add(1, 403, 6, getString(R.string.sort_mod_type_up));
		subMenu1.add(1, 404, 7, getString(R.string.sort_mod_type_down));
		subMenu1.getItem().setIcon(R.drawable.topbar_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(Menu.NONE, 306, 3,getResources().getString(R.string.refresh)).setIcon(R.drawable.refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(Menu.NONE, 315, 4,getResources().getString(R.string.selectall)).setIcon(R.drawable.topbar_select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(Menu.NONE, 316, 5,getResources().getString(R.string.cancelselectall)).setIcon(R.drawable.topbar_no_select).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sorting works on this copy in a worker thread, so the list the adapter is reading is
		// never reordered off the main thread. SORT_SUCC swaps the result in.
		final List<File> sorted = new ArrayList<File>(arraylist);
		switch (item.getItemId()) {
		case 306:
			refresh();
			break;
		case 315:
			selectFiles.clear();
			// Select all replaces the selection with every file currently shown.
			selectFiles.addAll(arraylist);
			listadapter.notifyDataSetChanged();
			break;
		case 316:
			selectFiles.clear();
			listadapter.notifyDataSetChanged();
			break;
		case 401://名称正序排序
			startrefreshLoading();
			new Thread(){
				@Override
				public void run() {
					FileComparator.upnameSort(sorted);
					handler.obtainMessage(SORT_SUCC, sorted).sendToTarget();
				}
			}.start();
			break;
		case 402://名称倒叙排序
			startrefreshLoading();
			new Thread(){
				@Override
				public void run() {
					FileComparator.downnameSort(sorted);
					handler.obtainMessage(SORT_SUCC, sorted).sendToTarget();
				}
			}.start();

			break;
		case 403://文件类型正序排序
			startrefreshLoading();
			new Thread(){
				@Override
				public void run() {
					FileComparator.uptypeSort(sorted);
					handler.obtainMessage(SORT_SUCC, sorted).sendToTarget();
				}
			}.start();	
			break;
		case 404://文件类型倒序排序
			startrefreshLoading();
			new Thread(){
				@Override
				public void run() {
					FileComparator.downtypeSort(sorted);
					handler.obtainMessage(SORT_SUCC, sorted).sendToTarget();
				}
			}.start();	
			break;
		case 405://文件大小正序排序
			startrefreshLoading();
			new Thread(){
				@Override
				public void run() {
					FileComparator.upsizeSort(sorted);
					handler.obtainMessage(SORT_SUCC, sorted).sendToTarget();
				}
			}.start();	
			break;
		case 406://文件大小倒序排序
			startrefreshLoading();
			new Thread(){
				@Override
				public void run() {
					FileComparator.downsizeSort(sorted);
					handler.obtainMessage(SORT_SUCC, sorted).sendToTarget();
				}
			}.start();
			break;
		case 407://修改日期正序排序
			startrefreshLoading();
			new Thread(){
				@Override
				public void run() {
					FileComparator.downdateSort(sorted);
					handler.obtainMessage(SORT_SUCC, sorted).sendToTarget();
				}
			}.start();	
			break;
		case 408://修改日期倒序排序
			startrefreshLoading();
			new Thread(){
				@Override
				public void run() {
					FileComparator.updateSort(sorted);
					handler.obtainMessage(SORT_SUCC, sorted).sendToTarget();
				}
			}.start();	
			break;
		case android.R.id.home:
			// The up button acts like back, so in directory mode it climbs one level before it
			// closes the activity.
			this.onBackPressed();
			break;
		}
		return true;
	}
	/**开启正在加载数据进度条*/
	private void startrefreshLoading(){
		// Looks the bar up again on each call. stoprefreshLoading checks for null, because getdata
		// can run before any loading was started.
		loading_pro = (ProgressBar)findViewById(R.id.loading_pro);
		loading_pro.setVisibility(View.VISIBLE);
		loading_pro.setIndeterminate(true);
	}
	/**关闭正在加载数据进度条*/
	private void stoprefreshLoading(){
		if(loading_pro != null){
			loading_pro.setVisibility(View.GONE);
			loading_pro.setIndeterminate(false);
		}
	}
	protected void showErrorDialog(String str)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = builder.setTitle(getString(R.string.error))
				.setMessage(str)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,
							int which)
					{
						dialog.dismiss();
					}
				}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		// Each back press pops one directory and shows it. Only when the stack is empty does the
		// activity close.
		if(paths.size()>0){
			currentPath = paths.remove(paths.size()-1);
			getdata(currentPath);
		}else{
			super.onBackPressed();
			overridePendingTransition(android.R.anim.fade_in,android.R.anim.slide_out_right);
		}
	}
	@Override
	public void loadFileSuccess(int fileType) {
		// The loaded type is ignored; refreshData(true) fills the list from whichever cached list
		// matches TYPE_BOXCATE.
		refreshData(true);
		stoprefreshLoading();
	}
}
