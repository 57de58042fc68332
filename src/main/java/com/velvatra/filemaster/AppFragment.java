/*
 * Lists the user-installed (non-system) apps in a list or a grid and lets the user pick several
 * with a long press. The picked apps can then be uninstalled, copied as package files into a
 * backup folder, or sent to nearby hosts over Wi-Fi. Both adapters read the same arraylist and
 * selectlist, so every change to either is followed by adapter_notify, which redraws both views.
 * App scans and backups run on plain threads and report back through apphandler, which updates the
 * shared cache in ResourceManager, sorts and reveals a view. Selection mode lives in
 * dir_isselected, and cancel_select is the only place that turns it off.
 */
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.velvatra.adapter.WifiListAdapter;
import com.velvatra.common.AnimationController;
import com.velvatra.common.ApkInfo;
import com.velvatra.common.AppComparator;
import com.velvatra.common.AppInfo;
import com.velvatra.common.HostInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.common.WifiUtils;
import com.velvatra.filemasterlocal.R;
import com.velvatra.http.FindHostCallback;
import com.velvatra.http.WifiFileTrans;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AppFragment extends CommonFragment implements FindHostCallback{

	/**
	 * URI scheme used with Uri.fromParts to name the package for the settings details screen on
	 * API level 9 and above.
	 */
	private static final String SCHEME = "package";
	
	/**
	 * Extra keys and component used only below API level 9, where showInstalledAppDetails opens
	 * the settings screen by explicit class name; level 8 uses the short key and lower levels use
	 * the long one.
	 */
	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
	private static final String APP_PKG_NAME_22 = "pkg";
	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
	
	private AnimationController animationController;
	private ListView applistview;
	private AppListAdapter listadapter;
	protected GridView app_gridView;
	private LinearLayout bottom_layout;
	private LinearLayout sendLayout;
	private LinearLayout uninstallLayout;
	private LinearLayout backupLayout;
	private AppGridAdapter gridAdapter;
	/**
	 * Copied from ResourceManager.view_mode in switchViewType: 502 shows the grid, and any other
	 * value shows the list.
	 */
	private int curViewType = 500;
	/**
	 * True while in multi-select mode; the adapters then draw check icons, and taps toggle
	 * selection instead of opening the app.
	 */
	public boolean dir_isselected = false;
	/**
	 * Remembered so that a rescan re-sorts the same way; the initial 408 maps to
	 * AppComparator.updateSort.
	 */
	private int curSortType = 408;
	/**
	 * Rows backing both adapters, so a position from either view indexes this list; it is filled
	 * from ResourceManager.myappList.
	 */
	private List<AppInfo> arraylist = new ArrayList<AppInfo>();
	/**
	 * Apps picked in selection mode. Membership is tested with List.contains, so it depends on
	 * AppInfo's equals.
	 */
	private List<AppInfo> selectlist = new ArrayList<AppInfo>();
	private Dialog dialog_select_server = null;
	private LinearLayout waiting_layout = null;
	/**
	 * Adapter for the host-picker dialog, separate from listadapter, which backs the app list.
	 */
	private WifiListAdapter listAdapter = null;
	/**
	 * hostList is a snapshot of WifiFileTrans.hostArray values shown in the dialog; selectHosts
	 * holds the hosts toggled by taps there.
	 */
	public ArrayList<HostInfo> hostList = new ArrayList<HostInfo>();
	public ArrayList<HostInfo> selectHosts = new ArrayList<HostInfo>();
	/**
	 * Set when uninstall screens are launched, so that the next onResume rescans once and leaves
	 * selection mode.
	 */
	private boolean isToUninstall = false;
	
	/**
	 * Message codes dispatched by apphandler.
	 */
	protected final int LOAD_SUCC = 0X00000000;
	protected final int BACKUP_SUCC = 0X00000001;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// init must run before switchViewType, because that method needs both views. getdata runs
		// last because it may post LOAD_SUCC, which touches the views and adapters.
		rootView = inflater.inflate(R.layout.fragment_app, container, false);
		init(rootView);
		initView_WifiList(inflater);
		switchViewType();
		getdata();
		return rootView;
	}

	@Override
	public void refreshWhenThumbChange() {
		// Redraws both adapters so their rows re-check the cached thumbnail files.
		adapter_notify();
	}

	/**
	 * Both views share click and longClick, so a position always indexes arraylist, whichever view
	 * is visible.
	 */
	private void init(View view){
		animationController = new AnimationController();
		applistview = (ListView) view.findViewById(R.id.app_listview);
		listadapter = new AppListAdapter();
		applistview.setAdapter(listadapter);
		applistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				click(position);
			}
		});
		applistview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				longClick(position);	
				return true;
			}
		});

		app_gridView = (GridView) view.findViewById(R.id.app_gridview);
		gridAdapter = new AppGridAdapter();
		// Column width comes from an integer resource in dp, converted to pixels.
		app_gridView.setColumnWidth(Util.dip2px(getActivity(), getResources().getInteger(R.integer.GridView_cell_width)));
		app_gridView.setAdapter(gridAdapter);
		app_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				click(position);
			}
		});
		app_gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				longClick(position);	
				return true;
			}
		});

		// Action bar that is hidden until a long press enters selection mode.
		bottom_layout = (LinearLayout) view.findViewById(R.id.bottom_layout);
		sendLayout = (LinearLayout) view.findViewById(R.id.sendLayout);
		uninstallLayout = (LinearLayout) view.findViewById(R.id.uninstallLayout);
		backupLayout = (LinearLayout) view.findViewById(R.id.backupLayout);
		uninstallLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				uninstall();
			}
		});
		
		sendLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendFiles();
			}
		});
		
		backupLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backupFiles();
			}
		});
	}

	/**
	 * Builds the host-picker dialog once; sendFiles shows it later.
	 */
	private void initView_WifiList(LayoutInflater inflater) {
		listAdapter = new WifiListAdapter(getActivity(), this);
		View window = inflater.inflate(R.layout.dialog_selectserver, null);
		ListView listView = (ListView) window.findViewById(R.id.server_list);
		waiting_layout = (LinearLayout) window.findViewById(R.id.waiting_layout);
		listView.setAdapter(listAdapter);
		dialog_select_server = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.serverlist)).setView(window)
				.setPositiveButton(getString(R.string.sendto), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						// With no host picked it only shows a toast. Otherwise it passes
						// selectHosts to wifiTrans.selectHost, clears the hosts and leaves app
						// selection mode whether or not that call succeeded.
						dialog_select_server.dismiss();
						if(selectHosts == null || selectHosts.size() <= 0)
							Toast.makeText(getActivity(), getString(R.string.no_person_selected), Toast.LENGTH_SHORT).show();
						else
						{
							MobclickAgent.onEvent(getActivity(), "TRANS_COUNT"); 
							if(ResourceManager.wifiTrans.selectHost(selectHosts))
							{
								// Started through the activity with request code 101, so the
								// result goes to the activity's onActivityResult.
								getActivity().startActivityForResult((new Intent(getActivity(), FileTransferTaskActivity.class)), 101);		
							}
							selectHosts.clear();
							cancel_select();
						}
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						selectHosts.clear();
						dialog_select_server.dismiss();
					}
				}).create();
		// The dialog closes only through its buttons, which clear selectHosts whenever it holds
		// hosts, so no stale choice carries into the next send.
		dialog_select_server.setCanceledOnTouchOutside(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// The tapped position indexes hostList directly. Tapping a host twice removes it
				// again.
				HostInfo hostInfo = hostList.get(position);
				if(selectHosts.contains(hostInfo))
					selectHosts.remove(hostInfo);
				else
					selectHosts.add(hostInfo);
				listAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void switchViewType() {
		// Hides both views, then fades in only the chosen one.
		curViewType = ResourceManager.view_mode;		
		applistview.setVisibility(View.GONE);	
		app_gridView.setVisibility(View.GONE);
		
		if(curViewType == 502)
			animationController.fadeIn(app_gridView, 200, 0);
		else
			animationController.fadeIn(applistview, 200, 0);
	}
	
	/**
	 * Both adapters are refreshed even though one view is hidden, so switching the view mode
	 * always shows the current rows and selection.
	 */
	private void adapter_notify() {
		listadapter.notifyDataSetChanged();
		gridAdapter.notifyDataSetChanged();
	}
	
	/**
	 * When the cache has apps, LOAD_SUCC is posted with no obj, so the handler skips replacing the
	 * cache and only sorts and reveals a view; an empty cache triggers a full scan. The views stay
	 * hidden until then.
	 */
	private void getdata() {
		applistview.setVisibility(View.GONE);
		app_gridView.setVisibility(View.GONE);
		if(ResourceManager.myappList.size()>0) {
			arraylist.clear();
			arraylist.addAll(ResourceManager.myappList);
			apphandler.sendEmptyMessage(LOAD_SUCC);
		} else {
			refresh();
		}
	}
	
	
	/**
	 * Built without a Looper argument, so it delivers messages on the thread that constructs the
	 * fragment.
	 */
	protected Handler apphandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_SUCC:
				// A scan hands its own list; it replaces the cache and the rows here, on the
				// handler's thread, so the adapter's list never changes under the views.
				if (msg.obj != null) {
					ResourceManager.myappList.clear();
					ResourceManager.myappList.addAll((List<AppInfo>) msg.obj);
					arraylist.clear();
					arraylist.addAll(ResourceManager.myappList);
				}
				// updata_sortview ends in switchViewType, which makes one of the views hidden by
				// getdata visible again.
				stopWaiting();
				updata_sortview(curSortType);
				break;
			case BACKUP_SUCC:
				// Leaving selection mode also clears selectlist, which the backup thread has
				// finished reading by the time this message is sent.
				stopWaiting();
				cancel_select();
				Toast.makeText(getActivity(), getString(R.string.backup_done), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void refresh() {
		// Clears the rows and notifies the adapters right away, so the views do not show stale
		// items during the scan.
		arraylist.clear();
		adapter_notify();
		startWaiting();
		new Thread() {
			public void run() {
				// Built only on this thread and handed over in the message, so the list is never
				// touched by two threads at once.
				List<AppInfo> loaded = new ArrayList<AppInfo>();
				new ArrayList<String>();
				try {
					List<PackageInfo> packages = getActivity()
							.getPackageManager().getInstalledPackages(0);
					for (int i = 0; i < packages.size(); i++) {
						PackageInfo packageInfo = packages.get(i);
						AppInfo tmpInfo = new AppInfo();
						tmpInfo.appName = packageInfo.applicationInfo
								.loadLabel(getActivity().getPackageManager())
								.toString();
						tmpInfo.packageName = packageInfo.packageName;
						tmpInfo.versionName = packageInfo.versionName;
						tmpInfo.versionCode = packageInfo.versionCode;
						tmpInfo.path = packageInfo.applicationInfo.publicSourceDir;
						try {
							// The thumbnail file is keyed by the md5 of the APK path, the same key
							// the adapters compute. The icon is rendered, saved and recycled only
							// when no file with that key exists.
							File thumbFile = new File(ResourceManager.TEMP_PATH
									+ "/" + Util.md5(tmpInfo.path));
							if (!thumbFile.exists()) {
								Drawable appIcon = packageInfo.applicationInfo
										.loadIcon(getActivity()
												.getPackageManager());
								Bitmap bmpBitmap = Util.drawableToBitmap(appIcon);
								Util.saveBitmap_forPNG(bmpBitmap,
										Util.md5(tmpInfo.path));
								bmpBitmap.recycle();
							}
							// lastUpdateTime is read only from API level 9; below that it keeps
							// the AppInfo default. Because it sits inside the icon try, an icon
							// failure also skips it, though the app is still added.
							if (Build.VERSION.SDK_INT >= 9) {
								tmpInfo.lastUpdateTime = packageInfo.lastUpdateTime;
							}
						} catch (Exception e) {
						}
						// Only packages without FLAG_SYSTEM are kept. An exception in the outer
						// try ends the loop early, but the apps collected so far are still posted.
						if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
							loaded.add(tmpInfo);
						}
					}
				} catch (Exception e) {
				}
				// This runs on the worker thread. Sending LOAD_SUCC through apphandler moves
				// the new list, sorting and view updates onto the thread the handler was created on.
				apphandler.obtainMessage(LOAD_SUCC, loaded).sendToTarget();
			}
		}.start();
	}

	/**
	 * On API level 9 and above it uses the public details action with a URI such as
	 * package:com.example.app; older levels take the explicit-component branch.
	 */
	private void showInstalledAppDetails(String packageName) {
	    Intent intent = new Intent();
	    final int apiLevel = Build.VERSION.SDK_INT;
	    if (apiLevel >= 9) { // 2.3（ApiLevel 9）以上，使用SDK提供的接口
	        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	        Uri uri = Uri.fromParts(SCHEME, packageName, null);
	        intent.setData(uri);
	    } else { // 2.3以下，使用非公开的接口（查看InstalledAppDetails源码）
	        // 2.2和2.1中，InstalledAppDetails使用的APP_PKG_NAME不同。
	        final String appPkgName = (apiLevel == 8 ? APP_PKG_NAME_22
	                : APP_PKG_NAME_21);
	        intent.setAction(Intent.ACTION_VIEW);
	        intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
	        intent.putExtra(appPkgName, packageName);
	    }
	    startActivity(intent);
	}
	
	/**
	 * In selection mode a tap toggles the app. Removing the last selected app ends selection mode;
	 * for example, selecting one app and tapping it again leaves size 0 and calls cancel_select.
	 * Outside selection mode a tap asks to open the app, unless the app is this one.
	 */
	private void click(int position) {		
		final AppInfo appinfo = arraylist.get(position);	
			if (dir_isselected) {
				if (selectlist.contains(appinfo)) {
					selectlist.remove(appinfo);
				} else {
					selectlist.add(appinfo);
				}
				if (selectlist.size() == 0) {
					cancel_select();
				} else {
					adapter_notify();
				}
			} else {
				if(!appinfo.packageName.equals(getActivity().getPackageName())){			
					makesureopendialog(appinfo);
				}else{
					Toast.makeText(getActivity(), getString(R.string.filemaster_is_running),Toast.LENGTH_SHORT).show();
				}
			}
	}

	/**
	 * An app with no launcher entry returns a null launch intent, so the user is sent to its
	 * settings details screen instead.
	 */
	private void makesureopendialog(final AppInfo appinfo) {
		Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.makesure_openthisapp)+
				"："+appinfo.appName+"?").setPositiveButton(
					getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {  
							//获取将要启动包名
				        	Intent intent =  getActivity().getPackageManager().getLaunchIntentForPackage(appinfo.packageName);               
				            if(intent != null){
				            	startActivity(intent);        
				            }else{
				            	showInstalledAppDetails(appinfo.packageName);
				            }					
						}
					}).setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					}).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
	}
	
	/**
	 * The first long press enters selection mode, selects the row and shows the action bar; while
	 * already selecting, a long press behaves like a tap.
	 */
	private void longClick(int position) {
		if (!dir_isselected) {
			AppInfo appInfo = arraylist.get(position);
			selectlist.add(appInfo);
			bottom_layout.setVisibility(View.VISIBLE);
		} else {
			click(position);
		}
		dir_isselected = true;
		adapter_notify();
	}
		
	/**
	 * Resets the mode flag, empties the selection, hides the action bar and redraws, so the check
	 * icons disappear from both views.
	 */
	private void cancel_select() {
		dir_isselected = false;
		selectlist.clear();
		bottom_layout.setVisibility(View.GONE);	
		adapter_notify();	
	}
	
	/**
	 * Returns true when it consumed the back press by leaving selection mode, and false when not
	 * selecting.
	 */
	public boolean onBackPressed() {
		if (dir_isselected) {
			cancel_select();
			return true;
		}
		return false;
	}
		
	/**
	 * getItem and getItemId are not used for data; getView reads rows straight from arraylist by
	 * position.
	 */
	protected class AppListAdapter extends BaseAdapter{
		public int getCount() {
			return arraylist.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertview, ViewGroup parent) {
			// Recycled views keep their old state, so each visual property below is set on both
			// branches.
			if (convertview == null) {
				convertview = getActivity().getLayoutInflater().inflate(R.layout.app_listview_cell, null);
			}
			
			ImageView fileimage = (ImageView) convertview.findViewById(R.id.app_icon);	
			TextView lab_file = (TextView) convertview.findViewById(R.id.lab_file);
			TextView lab_time = (TextView) convertview.findViewById(R.id.lab_time);
			TextView lab_size = (TextView) convertview.findViewById(R.id.lab_size);
			TextView lab_version = (TextView) convertview.findViewById(R.id.lab_version);
			ImageView select_icon = (ImageView) convertview.findViewById(R.id.select_icon);
			RelativeLayout select_check = (RelativeLayout) convertview.findViewById(R.id.select_check);
			RelativeLayout detail_layout = (RelativeLayout) convertview.findViewById(R.id.detail_layout);
			if (dir_isselected) {
				select_icon.setVisibility(View.VISIBLE);
			} else {
				select_icon.setVisibility(View.GONE);
			}
			
			if(ResourceManager.instance().showFileInfo) {
				detail_layout.setVisibility(View.VISIBLE);
			} else {
				detail_layout.setVisibility(View.GONE);
			}
			
			AppInfo appinfo = arraylist.get(position);
			// Selected rows get the highlight colour and white text; other rows get the selector
			// drawables back.
			if (selectlist.contains(appinfo)) {
				select_check.setBackgroundColor(getResources().getColor(R.color.select_on_color));
				select_icon.setBackgroundResource(R.drawable.item_selected);
				lab_file.setTextColor(Color.WHITE);
				lab_time.setTextColor(Color.WHITE);
				lab_size.setTextColor(Color.WHITE);
				lab_version.setTextColor(Color.WHITE);
			} else {
				select_check.setBackgroundResource(R.drawable.listview_selector);
				select_icon.setBackgroundResource(R.drawable.item_select_selector);
				lab_file.setTextColor(getResources().getColorStateList(R.color.cell_text_selector));
				lab_time.setTextColor(getResources().getColorStateList(R.color.cell_subtext_selector));
				lab_size.setTextColor(getResources().getColorStateList(R.color.cell_subtext_selector));
				lab_version.setTextColor(getResources().getColorStateList(R.color.cell_text_selector));
			}
			if(ResourceManager.instance().showThumb){
				String localName = Util.md5(appinfo.path);
				String localPath = ResourceManager.TEMP_PATH + "/" + localName;
				File localFile = new File(localPath);
				if(localFile.exists()){
					ImageLoader.getInstance().displayImage("file://"+localPath, fileimage, ResourceManager.instance().options);
				}else{
					ImageLoader.getInstance().cancelDisplayTask(fileimage);
					fileimage.setImageResource(R.drawable.apkicon);
				}	
			}	else {
				fileimage.setImageResource(R.drawable.apkicon);
			}
			lab_file.setText(appinfo.appName);

			// The size is the APK file's current length, and the time is formatted as
			// year-month-day followed by 24-hour hours and minutes.
			if(ResourceManager.instance().showFileInfo) {
				lab_version.setText(appinfo.versionName);	
				File file = new File(appinfo.path);
				lab_size.setText(Util.longtoString(file.length()));
				SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String time = date.format(appinfo.lastUpdateTime);
				lab_time.setText(time);
			}
			return convertview;
		}
	}
	
	/**
	 * Same rows as the list but showing only the name and icon; selection colours the whole cell
	 * instead of one inner layout.
	 */
	protected class AppGridAdapter extends BaseAdapter {
		public int getCount() {
			return arraylist.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertview, ViewGroup parent) {
			if (convertview == null) {
				convertview = getActivity().getLayoutInflater().inflate(R.layout.gridview_cell, null);
			}	
			TextView fileName = (TextView) convertview.findViewById(R.id.filename);
			ImageView fileimage = (ImageView) convertview.findViewById(R.id.fileicon);
			ImageView select_icon = (ImageView) convertview.findViewById(R.id.select_icon);
			if (dir_isselected) {
				select_icon.setVisibility(View.VISIBLE);
			} else {
				select_icon.setVisibility(View.GONE);
			}
			
			AppInfo appinfo = arraylist.get(position);
			if (selectlist.contains(appinfo)) {
				convertview.setBackgroundColor(getResources().getColor(R.color.select_on_color));
				select_icon.setBackgroundResource(R.drawable.item_selected);
				fileName.setTextColor(Color.WHITE);
			} else {
				convertview.setBackgroundResource(R.drawable.listview_selector);
				select_icon.setBackgroundResource(R.drawable.item_select_selector);
				fileName.setTextColor(getResources().getColorStateList(R.color.cell_text_selector));
			}
			if(ResourceManager.instance().showThumb){
				String localName = Util.md5(appinfo.path);
				String localPath = ResourceManager.TEMP_PATH + "/" + localName;
				File localFile = new File(localPath);
				if(localFile.exists()){
					ImageLoader.getInstance().displayImage("file://"+localPath, fileimage, ResourceManager.instance().options);
				}else{
					ImageLoader.getInstance().cancelDisplayTask(fileimage);
					fileimage.setImageResource(R.drawable.apkicon);
				}	
			}	else {
				fileimage.setImageResource(R.drawable.apkicon);
			}
			fileName.setText(appinfo.appName);			
			return convertview;
		}
	}
	
	/**
	 * Starts one ACTION_DELETE screen per selected app with a package: URI. isToUninstall makes
	 * onResume rescan afterwards.
	 */
	private void uninstall() {
		if(selectlist.size() == 0)
			Toast.makeText(getActivity(), getString(R.string.no_app_selected), Toast.LENGTH_SHORT).show();
		else
		{
			isToUninstall = true;
			for(AppInfo appInfo : selectlist)
			{
		        Uri uri = Uri.parse("package:" + appInfo.packageName);
		        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		        startActivity(intent);
			}
		}
	}
	
	/**
	 * Copies each selected APK into backups/apps under the first external storage path, creating
	 * the folder when needed. For example, app Notes at version 1.2 becomes Notes_1.2_ followed by
	 * the backup string and .apk. Only successful copies are registered in ResourceManager's icon
	 * map and backup list; BACKUP_SUCC is sent even when every copy fails.
	 */
	private void backupFiles() {
		if(selectlist.size() == 0)
			Toast.makeText(getActivity(), getString(R.string.no_app_selected), Toast.LENGTH_SHORT).show();
		else
		{
			startWaiting();
			 new Thread() {
					public void run() {
						String backup_Dir_path = ResourceManager.ExternalStoragepaths.get(0)+"/backups/apps";
						File backup_Dir = new File(backup_Dir_path);
						if(!backup_Dir.exists())
							backup_Dir.mkdirs();
						for(AppInfo appInfo : selectlist)
						{
							String backup_path = backup_Dir_path + "/" + appInfo.appName + "_" + appInfo.versionName + "_" + getString(R.string.backup) + ".apk";
							boolean isCopySucc = Util.copyFile(getActivity(), appInfo.path, backup_path, false, null);
							if(isCopySucc)
							{
								ApkInfo apkInfo = new ApkInfo();
								apkInfo.apkInfo =  appInfo.appName + "   ( " + appInfo.versionName + " )";
								apkInfo.is_installed = true;
								ResourceManager.apkicon_maps.put(backup_path, apkInfo);
								ResourceManager.backupapp_list.add(new File(backup_path));
							}
						}
						apphandler.sendEmptyMessage(BACKUP_SUCC);
					}
			 }.start();
		}
	}
	
	@Override
	protected void topmenu_control(int num) {
		switch (num) {
		case 306:
			refresh();
			break;
		case 303:
			showsortdialog(curSortType);
			break;
		default:
			break;
		}
	}
	
	public void sendFiles()
	{
		// A non-empty local IP marks Wi-Fi as connected and starts listening for host broadcasts.
		// The flag is only set true here, so an earlier true value also lets the send go on.
		String locIp = WifiUtils.getHostIp();
		if(locIp.length() > 0)
		{
			ResourceManager.is_wifi_connected = true;
			ResourceManager.wifiTrans.recvBroadcast();
		}
	    // Connected with nothing selected does nothing. Otherwise the selected APK files are
	    // queued, and a false return from sendFile shows a toast and stops before the dialog
	    // opens.
	    if(!ResourceManager.is_wifi_connected)
	    	creatNoWiFiDialog();
	    else if(selectlist.size() > 0 && ResourceManager.is_wifi_connected)		    	
		{
			ArrayList<File> sendFiles = new ArrayList<File>();	
			for(AppInfo appInfo : selectlist)
				sendFiles.add(new File(appInfo.path));
			if(!ResourceManager.wifiTrans.sendFile(sendFiles, false))
			{
				Toast.makeText(getActivity(), getString(R.string.empty_file_folder), Toast.LENGTH_SHORT).show();
				return;
			}
			// Registers this fragment so hostUpdate can refresh the open dialog as hosts are
			// found; the spinner stays visible while no host is known yet.
			ResourceManager.wifiTrans.findHostCallback = this;
			hostList.clear();
			hostList.addAll(WifiFileTrans.hostArray.values());
			if(hostList.size() > 0)
				waiting_layout.setVisibility(View.GONE);
			else
				waiting_layout.setVisibility(View.VISIBLE);
			dialog_select_server.show();
			listAdapter.notifyDataSetChanged();
		}
	}	

	@Override
	public void onResume() {
		super.onResume();
		// Runs once after uninstall screens return: the flag is cleared first, then the list is
		// rescanned and selection mode ends.
		if(isToUninstall)
		{
			isToUninstall = false;
			refresh();
			cancel_select();
		}
	}
	
	/**
	 * Records the code and sorts arraylist in place with the matching AppComparator method. An
	 * unknown code keeps the current order but is still stored, and it is used again after the
	 * next rescan.
	 */
	protected void updata_sortview(int sort_type) {
		curSortType = sort_type;
		switch (sort_type) {
		case 401:
			AppComparator.upnameSort(arraylist);
			break;
		case 402:
			AppComparator.downnameSort(arraylist);
			break;
		case 403:
			AppComparator.uptypeSort(arraylist);
			break;
		case 404:
			AppComparator.downtypeSort(arraylist);
			break;
		case 405:
			AppComparator.upsizeSort(arraylist);
			break;
		case 406:
			AppComparator.downsizeSort(arraylist);
			break;
		case 407:
			AppComparator.downdateSort(arraylist);
			break;
		case 408:
			AppComparator.updateSort(arraylist);
			break;
		default:
			break;
		}
		adapter_notify();
		// Reveals the view chosen by ResourceManager.view_mode, which is what shows the rows after
		// a load.
		switchViewType();
	}

	@Override
	public void hostUpdate()
	{
		hostList.clear();
		hostList.addAll(WifiFileTrans.hostArray.values());
		if(hostList.size() > 0)
			waiting_layout.setVisibility(View.GONE);
		else
			waiting_layout.setVisibility(View.VISIBLE);
		listAdapter.notifyDataSetChanged();
	}
}
