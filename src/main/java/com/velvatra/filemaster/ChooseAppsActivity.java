/*
 * Lets the user pick installed non-system apps and adds the picks to
 * FileTransferFragment.selectApps. The list comes from the shared ResourceManager.myappList when
 * it is non-empty; otherwise a background scan of the package manager rebuilds it. For each app,
 * the scan saves the icon as a PNG named by the md5 of its apk path under TEMP_PATH, and getView
 * later looks for that same file. Results reach the UI thread through the handler. The handler
 * sorts with the last chosen sort type and hides the spinner.
 */
package com.velvatra.filemaster;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.velvatra.common.AppComparator;
import com.velvatra.common.AppInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ChooseAppsActivity  extends SherlockFragmentActivity{
	
	/**
	 * The sort applied after every load, starting with 408. updata_sortview stores each new choice
	 * here, so a refresh keeps the user's order.
	 */
	private int curSortType = 408;
	private List<AppInfo> arraylist = new ArrayList<AppInfo>();
	private ProgressBar loading_pro;
	
	/**
	 * Membership is tested with List.contains, so selection follows AppInfo's equals.
	 */
	private List<AppInfo> selectlist = new ArrayList<AppInfo>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choosefiles);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeButtonEnabled(true);
		setTitle(getString(R.string.app));
		
		init();
		getdata();
	}
	
	private ListView applistview;
	private void init(){
		
		HorizontalScrollView horizon_view = (HorizontalScrollView)findViewById(R.id.box_path_hs);
		horizon_view.setVisibility(View.GONE);
		
		applistview = (ListView)findViewById(R.id.listview);
		
		listadapter = new AppListAdapter();
		applistview.setAdapter(listadapter);
		
		applistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				
				// Each tap toggles that row's app in or out of selectlist, then redraws the rows
				// so the check marks follow.
				AppInfo appinfo = arraylist.get(position);
				if(selectlist.contains(appinfo)){
					selectlist.remove(appinfo);
				}else {
					selectlist.add(appinfo);
				}
				
				listadapter.notifyDataSetChanged();
				
			}
		});
		

		LinearLayout sendto_layout = (LinearLayout)findViewById(R.id.sendto_layout);
		sendto_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only apps not already in selectApps are added, so confirming twice does not
				// create duplicates.
				for(int i=0;i<selectlist.size();i++){
					AppInfo app = selectlist.get(i);
					if(!FileTransferFragment.selectApps.contains(app))
						FileTransferFragment.selectApps.add(app);
				}
				finish();
				// Uses the same exit animation as onBackPressed.
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
			}
		});

	}
	private AppListAdapter listadapter;
	
	private void getdata(){
		// A non-empty cache skips the scan. The message has no obj, so the handler only sorts and
		// calls stoprefreshLoading, which does nothing because loading_pro is still null. The
		// message is queued, so it is handled after onCreate returns.
		if(ResourceManager.myappList.size()>0){
			arraylist.clear();
			arraylist.addAll(ResourceManager.myappList);
			handler.sendEmptyMessage(LOAD_SUCC);
		}
		else{
			refresh();
		}
		
	}
	protected void refresh() {
		
		startrefreshLoading();
		// The scan runs off the UI thread because it loads labels and icons for every installed
		// package.
		new Thread(){
			public void run() {
				
				// The scan fills its own list, which replaces the cache in LOAD_SUCC. If listing
				// packages throws, the list stays empty and LOAD_SUCC is still sent, so the
				// spinner stops.
				List<AppInfo> loaded = new ArrayList<AppInfo>();
				List<AppInfo> systemapplist = new ArrayList<AppInfo>();
				List<PackageInfo> packages = null;
				try{
					packages = getPackageManager().getInstalledPackages(0);
					
					for (int i = 0; i < packages.size(); i++) {   //这里的package就包含了所有安装的应用，要过来系统固件的得到用户安装的应用，在下面的if判断中
						PackageInfo packageInfo = packages.get(i);
						AppInfo tmpInfo = new AppInfo();
						
						tmpInfo.appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
						tmpInfo.packageName = packageInfo.packageName;
						tmpInfo.versionName = packageInfo.versionName;
						tmpInfo.versionCode = packageInfo.versionCode;
						
						//获取源文件地址
						tmpInfo.path = packageInfo.applicationInfo.publicSourceDir;
						
						try{
							// The thumbnail name is the md5 of the apk path, so each apk maps to
							// one file under TEMP_PATH.
							String localName = Util.md5(tmpInfo.path);
							String localPath = ResourceManager.TEMP_PATH+"/"+localName;
							File localFile= new File(localPath);
							boolean exist = localFile.exists();
							
							// The icon is rendered and saved only when the file is missing, so
							// later scans reuse earlier thumbnails.
							if(!exist){
								// cache the app icon as a PNG thumbnail
								Drawable appIcon= packageInfo.applicationInfo.loadIcon(getPackageManager());
								Bitmap bmpBitmap = Util.drawableToBitmap(appIcon);
								Util.saveBitmap_forPNG(bmpBitmap, Util.md5(tmpInfo.path));
								bmpBitmap.recycle();
							}
							// Only reads lastUpdateTime on API level 9 or higher. If the icon step
							// above throws, this line is skipped too, yet the app is still listed.
							if (Build.VERSION.SDK_INT >= 9) { 
								tmpInfo.lastUpdateTime = packageInfo.lastUpdateTime;
							}					
						
						}catch(Exception e){}
						
						
						// Only apps without FLAG_SYSTEM reach the result list.
						if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) { 
							loaded.add(tmpInfo);
						}
					}
				}catch(Exception e){}
				
				// Sends the list as msg.obj, which tells the handler to replace the shared cache.
				handler.obtainMessage(LOAD_SUCC, loaded).sendToTarget();
				
			};
		}.start();
		
		
	}
	
	
	protected final int LOAD_SUCC=0;
	/**
	 * The handler is created with the activity on the main thread, so handleMessage can touch the
	 * views and the lists without locking.
	 */
	protected Handler handler =new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what){
			
				case LOAD_SUCC: {
					// A null obj means the data is already in arraylist, as in getdata. A list
					// replaces both the shared cache and the local copy.
					if (msg.obj != null) {
						ResourceManager.myappList.clear();
						ResourceManager.myappList.addAll((List<AppInfo>) msg.obj);
						arraylist.clear();
						arraylist.addAll(ResourceManager.myappList);
					}
					updata_sortview(curSortType);
					stoprefreshLoading();
				}
			
			}
		}
	};
	protected class AppListAdapter extends BaseAdapter {
		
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
			// Rows are recycled. Every branch below sets the colors and the icon, so a reused row
			// never keeps the previous app's look.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.app_listview_cell, null);
			
			
			ImageView fileimage = (ImageView) convertView.findViewById(R.id.app_icon);
			TextView lab_file = (TextView) convertView.findViewById(R.id.lab_file);
			TextView lab_time = (TextView) convertView.findViewById(R.id.lab_time);
			TextView lab_size = (TextView) convertView.findViewById(R.id.lab_size);
			TextView lab_version = (TextView) convertView.findViewById(R.id.lab_version);
			
			ImageView select_icon = (ImageView) convertView.findViewById(R.id.select_icon);
			RelativeLayout select_check = (RelativeLayout) convertView.findViewById(R.id.select_check);
			
			
			select_icon.setVisibility(View.VISIBLE);
			
			AppInfo appinfo;
			
			appinfo = arraylist.get(position);
			
			// A selected row gets the highlight background, the check icon and white text;
			// otherwise it gets the default selectors.
			if ( selectlist.contains(appinfo)) {
				select_check.setBackgroundColor(getResources().getColor(R.color.select_on_color));
				select_icon.setBackgroundResource(R.drawable.item_selected);
				lab_file.setTextColor(Color.WHITE); 
				lab_time.setTextColor(Color.WHITE); 
				lab_size.setTextColor(Color.WHITE); 
				lab_version.setTextColor(Color.WHITE); 
			}else {
				select_check.setBackgroundResource(R.drawable.listview_selector);
				select_icon.setBackgroundResource(R.drawable.item_unselected);
				lab_file.setTextColor(getResources().getColorStateList(R.color.cell_text_selector)); 
				lab_time.setTextColor(getResources().getColorStateList(R.color.cell_subtext_selector)); 
				lab_size.setTextColor(getResources().getColorStateList(R.color.cell_subtext_selector)); 
				lab_version.setTextColor(getResources().getColorStateList(R.color.cell_text_selector)); 
			}
			
			if(ResourceManager.instance().showThumb){
				String localName = Util.md5(appinfo.path);
				String localPath = ResourceManager.TEMP_PATH+"/"+localName;
				File localFile= new File(localPath);
				boolean exist = localFile.exists();
				if(exist)
					ImageLoader.getInstance().displayImage("file://"+localPath, fileimage,ResourceManager.instance().options);
				else {
					// Cancels any pending load for this reused ImageView, so an earlier image
					// cannot replace the placeholder after it is set.
					ImageLoader.getInstance().cancelDisplayTask(fileimage);
					fileimage.setImageResource(R.drawable.apkicon);
				}
			}else {
				fileimage.setImageResource(R.drawable.apkicon);
			}
			
			
			lab_file.setText(appinfo.appName); 
			lab_version.setText(appinfo.versionName); 
			
			File file=new File(appinfo.path);
			// The size shown is the apk's file length. File.length returns 0 when the file cannot
			// be read.
			lab_size.setText(Util.longtoString(file.length()));
			
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// DateFormat.format accepts a Number as epoch milliseconds, so the stored update time
			// shows in local time, for example as 2020-01-31 14:05.
			String time = date.format(appinfo.lastUpdateTime); 
			lab_time.setText(time); 
			
			return convertView;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The sort ids 401 to 408 in this submenu are the values updata_sortview switches on.
		SubMenu subMenu1 = menu.addSubMenu(0, 303, 2, getResources().getString(R.string.sort));
		
		subMenu1.add(1, 401, 0, getString(R.string.sort_mod_name_up));
		subMenu1.add(1, 402, 1, getString(R.string.sort_mod_name_down));
		
		subMenu1.add(1, 407, 2, getString(R.string.sort_mod_date_up));
		subMenu1.add(1, 408, 3, getString(R.string.sort_mod_date_down));
		
		subMenu1.add(1, 405, 4, getString(R.string.sort_mod_size_up));
		subMenu1.add(1, 406, 5, getString(R.string.sort_mod_size_down));
		
		subMenu1.add(1, 403, 6, getString(R.string.sort_mod_type_up));
		subMenu1.add(1, 404, 7, getString(R.string.sort_mod_type_down));

		                    
		subMenu1.getItem().setIcon(R.drawable.topbar_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		// 306 starts a new scan, 315 selects all shown apps, and 316 clears the selection.
		menu.add(0, 306, 3, getResources().getString(R.string.refresh)).setIcon(R.drawable.refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 315, 4, getResources().getString(R.string.selectall)).setIcon(R.drawable.topbar_select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 316, 5, getResources().getString(R.string.cancelselectall)).setIcon(R.drawable.topbar_no_select).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		return true;
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 306:
			refresh();
			break;
		case 315: {
			selectlist.clear();
			// Select all copies the currently shown list, so the selection holds the same objects
			// as the rows.
			selectlist.addAll(arraylist);
			listadapter.notifyDataSetChanged();
		}
			break;
		case 316: {
			selectlist.clear();
			listadapter.notifyDataSetChanged();
		}
			break;
			
		case 401:
		case 402:
		case 403:
		case 404:
		case 405:
		case 406:
		case 407:
		case 408:
			updata_sortview(item.getItemId());
			break;
		case android.R.id.home: 
			// The up button goes through onBackPressed so it gets the same exit animation.
			this.onBackPressed();
			break;
		}
		
		return true;
	}
	
	
	protected void updata_sortview(int sort_type){
		// The choice is stored before sorting, so the next load reuses it. An unknown id leaves
		// the order unchanged but still refreshes the list.
		curSortType = sort_type;
		switch(sort_type){
			
			case 401: {
				AppComparator.upnameSort(arraylist);
				break;
			}
			case 402: {
				AppComparator.downnameSort(arraylist);
				break;
			}
			case 403: {
				AppComparator.uptypeSort(arraylist);
				break;
			}
			case 404: {
				AppComparator.downtypeSort(arraylist);
				break;
			}
			case 405: {
				AppComparator.upsizeSort(arraylist);
				break;
			}
			case 406: {
				AppComparator.downsizeSort(arraylist);
				break;
			}
			case 407: {
				AppComparator.downdateSort(arraylist);
				break;
			}
			case 408: {
				AppComparator.updateSort(arraylist);
				break;
			}
		}
		
		listadapter.notifyDataSetChanged();
	}
	
	private void startrefreshLoading() {
		// loading_pro is looked up only here, so stoprefreshLoading does nothing before the first
		// refresh.
		loading_pro = (ProgressBar)findViewById(R.id.loading_pro);
		loading_pro.setVisibility(View.VISIBLE);
		loading_pro.setIndeterminate(true);
	}
	
	private void stoprefreshLoading() {
		if (loading_pro != null) {
			loading_pro.setVisibility(View.GONE);
			loading_pro.setIndeterminate(false);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Replaces the default exit transition with a fade in and a slide out to the right.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
	}
	
}
