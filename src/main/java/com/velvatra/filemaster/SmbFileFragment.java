/*
 * Browses SMB network shares through jcifs: it lists discovered servers, logs in to one, walks its
 * folders, and opens, streams, copies, cuts, renames, deletes and creates files there. The paths
 * list is a navigation stack whose depth sets the mode: empty shows servers, one entry shows a
 * server's shares, and two or more means the user is inside a share, where selection and file
 * actions are offered. Network work runs on short-lived threads that fill tempArray or advance the
 * progress counters and then post a message code to handler, which applies the results to the
 * views on the main thread. Copy and cut put items in the shared ResourceManager.copy_list, and
 * paste works through that queue one item at a time, uploading local files or copying between SMB
 * paths.
 */
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.velvatra.adapter.MenuAdapter;
import com.velvatra.adapter.MoreMenuAdapter;
import com.velvatra.common.DB;
import com.velvatra.common.Filetype;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.SafeBoxFile;
import com.velvatra.common.SmbServerScan;
import com.velvatra.common.Thumb;
import com.velvatra.common.Util;
import com.velvatra.common.WifiUtils;
import com.velvatra.filemasterlocal.R;
import com.velvatra.http.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jcifs.Config;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

/**
 * Acts as the item listener for both the grid and the list, so taps and long presses from either
 * view reach click and longClick with the same position into arraylist.
 */
public class SmbFileFragment extends CommonFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	protected GridView box_gridview;
	protected ListView dir_listview;
	/**
	 * Entries both adapters draw. It is rebuilt only inside handler: from tempArray on LOAD_SUCC,
	 * from the server map on LOAD_SERVER_SUCC, and emptied on LOAD_FAILED.
	 */
	private ArrayList<SmbFile> arraylist = new ArrayList<SmbFile>();
	/**
	 * Worker-side buffer that getFiles fills before posting LOAD_SUCC, so a listing in progress
	 * never changes the list the adapters are reading.
	 */
	private ArrayList<SmbFile> tempArray = new ArrayList<SmbFile>();
	/**
	 * Navigation stack of opened SMB locations, with currentFile kept equal to its last entry. Its
	 * size drives titles, menus, empty views and allowed actions: 0 is the server list, 1 is a
	 * server root and 2 or more is inside a share.
	 */
	private ArrayList<SmbFile> paths = new ArrayList<SmbFile>();
	private SmbFile currentFile = null;
	/**
	 * Server entry last long-pressed in the server list; the logout context item removes the
	 * credentials saved for this server.
	 */
	private SmbFile FileForLogout = null;
	/**
	 * Local temp path the last opened file is downloaded to; OPEN_SUCC hands this path to a
	 * viewer.
	 */
	private String selectFilePath = null;
	protected PopupWindow pop_login;
	protected BoxGridViewAdapter gridadapter;
	protected BoxListViewAdapter listadapter;
	protected LinearLayout scanLayout;
	protected LinearLayout empty_imageLayout;
	protected Button btn_scan;
	private int curSortType = 401;//默认按名称升序排序

	private MenuAdapter menuadapter;
	private MoreMenuAdapter moreadapter;
	protected GridView grid_dir_menu;
	protected ListView more_dir_menu;
	/**
	 * Bottom action bar used in multi-select mode. The ids set below (101 copy, 102 cut, 104
	 * rename, 103 delete, 108 more) are the values grid_dir_menuItemClickListener switches on.
	 */
	MenuInfo[] menus = new MenuInfo[5];
	/**
	 * Alternate contents for the more list. It offers select-all and attributes while part of the
	 * list is selected, and unselect-all once every entry is selected.
	 */
	MenuInfo[] menus_singleSelect = new MenuInfo[2];
	MenuInfo[] menus_mutilSelect = new MenuInfo[1];
	/**
	 * Cancel flag shared by the worker copy loops and the progress dialog cancel listeners. Each
	 * loop checks it before writing the next chunk, so clearing it stops a transfer after the
	 * current 1024-byte block.
	 */
	private boolean isrunning = false;
	private boolean isMutilSelected = false;
	/**
	 * Entries picked in multi-select mode; the adapters colour a row by checking membership here.
	 */
	protected ArrayList<SmbFile> selectFiles = new ArrayList<SmbFile>();
	/**
	 * Codes posted from worker threads to handler. Each value must stay distinct because
	 * handleMessage switches on them.
	 */
	final protected int LOAD_SUCC = 0;
	final protected int LOAD_FAILED = 1;
	final protected int OPEN_SUCC = 2;
	final protected int OPEN_FAILED = 3;
	final protected int PROGRESS_UPDATE = 4;
	final protected int LOGIN_FAILED = 5;
	final protected int PROGRESS_DETAIL_UPDATE = 6;
	final protected int UPLOAD_SUCC = 7;
	final protected int UPLOAD_FAILED = 8;
	final protected int DELETE_FAILED = 9;
	final protected int RENAME_FAILED = 10;
	final protected int THUMB_SUCC = 11;
	final protected int CREATE_FOLDER_FAILED = 12;
	final protected int LOAD_SERVER_SUCC = 13;
	final protected int OPEN_PICTURE = 14;
	final protected int SMBTHREAD_CANCEL = 15;
	final protected int ANONYMOUS_LOGIN_FAILED = 16;

	protected LinearLayout pasteLayout;
	protected LinearLayout clearLayout;
	protected RelativeLayout pastinfo_layout;
	protected TextView paste_textview;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The attribute expiry is set before any SmbFile is listed, so later reads such as length
		// and lastModified can reuse cached attributes for that period.
		super.onCreate(savedInstanceState);
		//SMB客户端属性缓存过期时间设为1小时
		Config.setProperty("jcifs.smb.client.attrExpirationPeriod",
				String.valueOf(60 * 60 * 1000));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both views share one data list and one listener set, and switchViewType then shows only
		// one of them.
		rootView = inflater.inflate(R.layout.smb_file, container, false);
		box_gridview = (GridView) rootView.findViewById(R.id.file_gridview);
		gridadapter = new BoxGridViewAdapter();
		box_gridview.setAdapter(gridadapter);
		box_gridview.setOnItemClickListener(this);
		box_gridview.setOnItemLongClickListener(this);
		box_gridview.setOnCreateContextMenuListener(this);
		// Pauses image loading while the user drags the view and keeps loading during a fling.
		box_gridview.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
				true, false));
		dir_listview = (ListView) rootView.findViewById(R.id.dir_listview);
		listadapter = new BoxListViewAdapter();
		dir_listview.setAdapter(listadapter);
		dir_listview.setOnItemClickListener(this);
		dir_listview.setOnItemLongClickListener(this);
		dir_listview.setOnCreateContextMenuListener(this);
		dir_listview.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
				true, false));
		empty_imageLayout = (LinearLayout) rootView
				.findViewById(R.id.empty_layout);
		scanLayout = (LinearLayout) rootView.findViewById(R.id.scanLayout);
		btn_scan = (Button) rootView.findViewById(R.id.btn_scan);
		btn_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A server scan runs only when ResourceManager.is_wifi_connected is set; otherwise
				// a toast is shown and the list stays as it is.
				if (ResourceManager.is_wifi_connected) {
					refresh();
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.checkupdate_nowifi),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		initview_menulayout(rootView);
		initview_pastelayout(rootView);
		switchViewType();
        // Fills the list from servers already recorded in SmbServerScan.serverMaps without
        // starting a new scan.
        handler.sendEmptyMessage(LOAD_SERVER_SUCC);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the options menu so the items that depend on the depth of paths match the
		// current location.
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void refreshWhenThumbChange() {
		allnotify();
	}

	/**
	 * The title follows stack depth: the SMB title at the server list, the server root name passed
	 * through SmbServerScan.getNameByIp at depth 1, and the folder name deeper down. For example,
	 * a currentFile named "Docs/" gives "Docs". Any failure leaves the previous title, and a
	 * non-empty stack with a null currentFile changes nothing.
	 */
	private void updateTitle() {
		if (paths.size() == 0) {
			getActivity().setTitle(getString(R.string.menu_samba));
		} else if (currentFile != null) {
			try {
				String name = currentFile.getName();
				if (name != null) {
					name = name.replace("/", "");
					if (paths.size() == 1) {
						name = SmbServerScan.getNameByIp(name);
					}
					getActivity().setTitle(name);
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Both menus start hidden. longClick shows the bottom bar and the more item toggles the list,
	 * which starts with the single-select entries and is swapped by click as the selection grows
	 * or shrinks.
	 */
	private void initview_menulayout(View view) {
		menus[0] = new MenuInfo(101, getActivity().getResources()
				.getString(R.string.copy), R.drawable.moremenu_copy);
		menus[1] = new MenuInfo(102, getActivity().getResources()
				.getString(R.string.shear), R.drawable.moremenu_cut);
		menus[2] = new MenuInfo(104, getActivity().getResources()
				.getString(R.string.rename), R.drawable.moremenu_rename);
		menus[3] = new MenuInfo(103, getActivity().getResources()
				.getString(R.string.delete), R.drawable.moremenu_delete);

		menus[4] = new MenuInfo(108, getActivity().getResources()
				.getString(R.string.more), R.drawable.moremenu_more);

		grid_dir_menu = (GridView) view.findViewById(R.id.grid_dir_menu);
		menuadapter = new MenuAdapter(getActivity(), menus);
		grid_dir_menu.setAdapter(menuadapter);
		grid_dir_menu.setVisibility(View.GONE);
		grid_dir_menu
				.setOnItemClickListener(grid_dir_menuItemClickListener);

		// 单选更多菜单
		menus_singleSelect[0] = new MenuInfo(106,
				getActivity().getResources().getString(R.string.selectall),
				R.drawable.moremenu_selectall);
		menus_singleSelect[1] = new MenuInfo(112,
				getActivity().getResources().getString(
						R.string.attribute),
				R.drawable.moremenu_property);
		// 多选更多菜单
		menus_mutilSelect[0] = new MenuInfo(107,
				getActivity().getResources().getString(
						R.string.cancelselectall),
				R.drawable.moremenu_unselectall);
		more_dir_menu = (ListView) view.findViewById(R.id.more_dir_menu);
		moreadapter = new MoreMenuAdapter(getActivity(), menus_singleSelect);
		more_dir_menu.setAdapter(moreadapter);
		more_dir_menu.setVisibility(View.GONE);
		more_dir_menu
				.setOnItemClickListener(more_dir_menuItemClickListener);
	}

	/**
	 * The paste bar lets the user either drop the queued copy_list into the current folder or
	 * discard it.
	 */
	private void initview_pastelayout(View view) {
		pastinfo_layout = (RelativeLayout) view
				.findViewById(R.id.pastinfo_layout);
		paste_textview = (TextView) view.findViewById(R.id.paste_textview);

		clearLayout = (LinearLayout) view.findViewById(R.id.clearLayout);
		clearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ResourceManager.copy_list.clear();
				pastinfo_layout.setVisibility(View.GONE);
			}
		});
		pasteLayout = (LinearLayout) view.findViewById(R.id.pasteLayout);
		pasteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Folders cannot be pasted, so one folder anywhere in the queue stops the whole
				// paste before any transfer starts. totalCount keeps the starting queue size so
				// paste can report progress as "n of total" while items are removed.
				totalCount = ResourceManager.copy_list.size();
				for (int i = 0; i < totalCount; i++) {
					if (ResourceManager.copy_list.get(i).isDirectory) {
						Toast.makeText(getActivity(),
								getString(
								R.string.no_support_folder),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				startProgressDialog(getString(R.string.pasting), false);
				// Cancelling clears isrunning, which the running copy loop checks, and empties the
				// queue so no further items are pasted.
				mDownloadDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								isrunning = false;
								ResourceManager.copy_list.clear();
								pastinfo_layout.setVisibility(View.GONE);
								Toast.makeText(getActivity(),
										getString(R.string.cancelcontrol),
										Toast.LENGTH_SHORT).show();
							}
						});
				paste();
			}
		});
		init_paste_info();
	}

	/**
	 * 初始化粘帖信息框
	 */
	protected void init_paste_info() {
		if (paths.size() < 2) {
			pastinfo_layout.setVisibility(View.GONE);
		} else if (ResourceManager.copy_list.size() > 0) {
			OFile file = ResourceManager.copy_list.get(0);
			if (file.FromWhere == 0
					|| file.FromWhere == 6) {
				paste_textview.setText(new StringBuilder(String.valueOf(
						getResources().getString(R.string.paste))).append("(")
						.append(ResourceManager.copy_list.size()).append(")")
						.toString());
				pastinfo_layout.setVisibility(View.VISIBLE);
			}
		} else {
			pastinfo_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Bound to the thread that creates the fragment, so workers only post codes here and the view
	 * changes happen on the main thread. The two guards below drop messages that arrive after the
	 * fragment is detached.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!isAdded()) {
				return;
			}
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case LOAD_SUCC:
				// cancel_select runs before the new listing replaces the old one, which clears any
				// selection that pointed at the old entries.
				init_paste_info();
				cancel_select();
				updateTitle();
				arraylist.clear();
				arraylist.addAll(tempArray);
				allnotify();
				getActivity().supportInvalidateOptionsMenu();
				stopLoading();
				break;
			case LOAD_FAILED:
				arraylist.clear();
				allnotify();
				updateTitle();
				stopLoading();
				showErrorDialog(getString(R.string.query_failed));
				break;
			case PROGRESS_UPDATE:
				// Skipped when the total is zero so nothing is divided by it; the bar then keeps
				// its previous value.
				if (totalLength != 0) {
					lab_message.setText(new StringBuilder(String.valueOf(
							(long) currentLength)).append("/")
							.append(totalLength).toString());
					progress = (int) (currentLength / totalLength * 100);
				}
				mProgress.setProgress(progress);
				break;
			case LOAD_SERVER_SUCC:
				arraylist.clear();
				Set<String> serverNames = SmbServerScan.serverMaps.keySet();
				for (String serverName : serverNames) {
					try {
						arraylist.add(new SmbFile("smb://" + serverName + "/"));
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
				updata_sortview(curSortType);
				stopLoading();
				break;

			case OPEN_SUCC:
				stopProgressDialog();
				isrunning = false;
				// Opens the downloaded temp copy with an app that handles its MIME type. If no
				// such app exists, a toast is shown instead.
				File file = new File(selectFilePath);
				try {
					Intent it = new Intent("android.intent.action.VIEW");
					it.setDataAndType(Uri.fromFile(file),
							Util.getMIMEType(selectFilePath));
					startActivity(it);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(),
							getString(R.string.nowaytoopen), Toast.LENGTH_LONG)
							.show();
				}
				break;
			case OPEN_FAILED:
				stopProgressDialog();
				showErrorDialog(getString(R.string.open_failed));
				break;
			// Both unauthenticated attempts failed. msg.obj is the tapped server entry, so the
			// login dialog can look up its name and address.
			case ANONYMOUS_LOGIN_FAILED:
				stopLoading();
				SmbFile smbFile = (SmbFile) msg.obj;
				showLoginDlg(smbFile);
				break;
			case LOGIN_FAILED:
				stopLoading();
				showErrorDialog(getString(R.string.login_failed));
				break;
			case PROGRESS_DETAIL_UPDATE:
				if (detail_message != null) {
					lab_detail.setText(detail_message);
				}
				break;
			case UPLOAD_SUCC:
				// After the last queued item succeeds, the current folder is listed again so the
				// pasted files appear.
				stopProgressDialog();
				isrunning = false;
				Toast.makeText(getActivity(), getString(R.string.paste_succ),
						Toast.LENGTH_SHORT).show();
				startLoading();
				//重新加载文件列表
				new Thread() {
					public void run() {
						getFiles();
					};
				}.start();

				break;
			case UPLOAD_FAILED:
				stopProgressDialog();
				showErrorDialog(getString(R.string.paste_failed));
				break;
			case DELETE_FAILED:
				stopLoading();
				showErrorDialog(getString(R.string.delete_failed));
				break;
			case RENAME_FAILED:
				stopLoading();
				showErrorDialog(getString(R.string.rename_failed));
				break;
			case THUMB_SUCC:
				// A Thumb carries a target view and a bitmap. If either is null the update is
				// skipped, and errors from setting the bitmap are ignored.
				Thumb thumb=(Thumb) msg.obj;
				if(thumb.imageView!=null&&thumb.bitmap!=null){
					try{
						thumb.imageView.setImageBitmap(thumb.bitmap);
					}catch(Exception ex){
						
					}
				}
				break;
			case CREATE_FOLDER_FAILED:
				stopLoading();
				showErrorDialog(getString(R.string.create_folder_failed));
				break;
			// The viewer intent is built on a worker thread and only started here, on the main
			// thread.
			case OPEN_PICTURE:
				stopLoading();
				Intent intent = (Intent) msg.obj;
				getActivity().startActivity(intent);
				break;
			// Cancelled transfers end here: the dialog closes with no success or error message.
			case SMBTHREAD_CANCEL:
				stopProgressDialog();
				break;
			}
		}
	};

	@Override
	public void onCreateOptionMenu(com.actionbarsherlock.view.Menu menu) {
		if (isAdded()) {
			menu.clear();
			menu.add(0, 306, 1,
					getString(R.string.refresh))
					.setIcon(R.drawable.refresh)
					.setShowAsAction(
							com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(
					0,
					302,
					2,
					getString(R.string.showview))
					.setIcon(R.drawable.main_top_view_way)
					.setShowAsAction(
							com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);
             if (paths.size() > 1) {
            	 menu.add(
                     0,
                     303,
                     3,
                     getString(R.string.sort))
                     .setIcon(R.drawable.main_sort)
                     .setShowAsAction(
                         com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);
     			menu.add(
     					0,
     					304,
     					4,
     					getString(
     							R.string.createnewfolder))
     					.setIcon(
     							R.drawable.main_createnew)
     					.setShowAsAction(
     							com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);
             }
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.operation));// 设置菜单标题
		menu.add(0, 100, 0, getString(R.string.logout));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == 100) {
			if (FileForLogout != null) {
				String serverName = FileForLogout.getName()
						.replace("/", "");
				SharedPreferences preference = getActivity()
						.getSharedPreferences(
								"SMBPRE",
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preference.edit();
				editor.remove(serverName);
				editor.commit();
				Toast.makeText(getActivity(), getString(R.string.logout_succ),
						Toast.LENGTH_SHORT).show();
			}
		}
		return super.onContextItemSelected(item);
	}

	// 搜索服务器
	private void getServers() {
		new SmbServerScan().scan();
		handler.sendEmptyMessageDelayed(LOAD_SERVER_SUCC, 3 * 3000);
	}

	// 获得目录中得所有文件
	private void getFiles() {
		tempArray.clear();
		try {
			SmbFile[] files = currentFile.listFiles();
			for (int i = 0; i < files.length; i++) {
				SmbFile tmpFile=files[i];
				if(ResourceManager.instance().displayHideFile||!tmpFile.getName().startsWith(".")){//显示隐藏文件或者非隐藏文件
					tempArray.add(files[i]);
				}
			}
			SmbFileComparator.changenameSort(tempArray);
			handler.sendEmptyMessage(LOAD_SUCC);
		} catch (Exception e) {
			handler.sendEmptyMessage(LOAD_FAILED);
		}
	}

	// 打开文件
	private void openFile(SmbFile smbFile) {
		try {
			isrunning = true;
			selectFilePath = new StringBuilder(
					String.valueOf(ResourceManager.TEMP_PATH)).append("/")
					.append(smbFile.getName()).toString();
			// Rejects names that leave the temp folder once resolved. For example, "../x" under
			// /tmp/cache resolves to /tmp/x, which does not start with /tmp/cache/.
			if (!isInsideFolder(new File(String.valueOf(ResourceManager.TEMP_PATH)),
					new File(selectFilePath))) {
				throw new IOException("Invalid file name: " + smbFile.getName());
			}
			FileOutputStream out = new FileOutputStream(selectFilePath);
			BufferedInputStream in = new BufferedInputStream(
					new SmbFileInputStream(smbFile));
			byte buff[] = new byte[1024];
			int len = in.read(buff);
			while (len != -1 && isrunning) {
				out.write(buff, 0, len);
				currentLength += len;
				handler.sendEmptyMessage(PROGRESS_UPDATE);
				len = in.read(buff);
			}
			in.close();
			out.close();
			if (!isrunning) {
				handler.sendEmptyMessage(SMBTHREAD_CANCEL);
			} else {
				handler.sendEmptyMessage(OPEN_SUCC);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(OPEN_FAILED);
		}
	}

	/**
	 * Compares canonical paths, so '..' segments and symbolic links are resolved first. The added
	 * trailing separator keeps a sibling such as /tmp/cache2/a from matching the base /tmp/cache,
	 * and it also means the base folder itself does not count as inside.
	 */
	private boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	@Override
	protected void refresh() {
		startLoading();
		if (paths.size() == 0) {
			new Thread() {
				public void run() {
					getServers();
				};
			}.start();
		} else {
			new Thread() {
				public void run() {
					getFiles();
				};
			}.start();
		}
	}

	@Override
	public void refreshWhenHideChange(){
		refresh();
	}
	@Override
	protected void topmenu_control(final int num) {
		switch (num) {
		case 302:
			showviewdialog(111);
			break;
		case 303:
			showsortdialog(curSortType);
			break;
		case 306:
			if (ResourceManager.is_wifi_connected) {
				refresh();
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.checkupdate_nowifi), Toast.LENGTH_SHORT).show();
			}
			break;
		case 304:
			if (paths.size() < 2) {
				Toast.makeText(getActivity(),
						getString(R.string.no_allow_create_folder_in_root),
						Toast.LENGTH_SHORT).show();
			} else {
				showcreatedialog(rootView);
			}
			break;
		default:
			break;
		}
	}

	// 根据排序类型进行排序
	@Override
	protected void updata_sortview(int sort_type) {
		curSortType = sort_type;
		switch (sort_type) {
		case 401:
			SmbFileComparator.upnameSort(arraylist);
			break;
		case 402:
			SmbFileComparator.downnameSort(arraylist);
			break;
		case 403:
			SmbFileComparator.uptypeSort(arraylist);
			break;
		case 404:
			SmbFileComparator.downtypeSort(arraylist);
			break;
		case 405:
			SmbFileComparator.upsizeSort(arraylist);
			break;
		case 406:
			SmbFileComparator.downsizeSort(arraylist);
			break;
		case 407:
			SmbFileComparator.downdateSort(arraylist);
			break;
		case 408:
			SmbFileComparator.updateSort(arraylist);
			break;
		default:
			break;
		}
		allnotify();
	}

	// 根据显示模式进行显示
	@Override
	protected void switchViewType() {
		if (dir_listview != null && box_gridview != null) {
			switch (ResourceManager.view_mode) {
			case 502:
				box_gridview.setVisibility(View.VISIBLE);
				dir_listview.setVisibility(View.GONE);
				break;
			default:
				dir_listview.setVisibility(View.VISIBLE);
				box_gridview.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Draws arraylist entries as grid cells. getItem and getItemId return fixed values because the
	 * click handlers read arraylist by position directly.
	 */
	private class BoxGridViewAdapter extends BaseAdapter {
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
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.gridview_cell, null);
			}
			TextView lab_fileName = (TextView) convertView
					.findViewById(R.id.filename);
			ImageView fileimageView = (ImageView) convertView
					.findViewById(R.id.fileicon);
			RelativeLayout bgLayout = (RelativeLayout) convertView
					.findViewById(R.id.bglayout);
			ImageView select_icon = (ImageView) convertView
					.findViewById(R.id.select_icon);
			RelativeLayout file_img_bglayout = (RelativeLayout) convertView
					.findViewById(R.id.file_img_bglayout);
			// The cell may be recycled from another position, so any pending thumbnail load for
			// its ImageView is cancelled and the backgrounds are reset before this entry is drawn.
			ImageLoader.getInstance().cancelDisplayTask(fileimageView);
			convertView
					.setBackgroundResource(R.drawable.listview_selector);
			file_img_bglayout
					.setBackgroundResource(R.color.nullcolor);
			if (isMutilSelected) {
				select_icon.setVisibility(View.VISIBLE);
			} else {
				select_icon.setVisibility(View.GONE);
			}
			SmbFile boxFile = arraylist.get(position);
			if (selectFiles.contains(boxFile)) {
				bgLayout.setBackgroundColor(getActivity()
						.getResources().getColor(R.color.select_on_color));
				select_icon
						.setBackgroundResource(R.drawable.item_selected);
				lab_fileName.setTextColor(Color.WHITE);
			} else {
				bgLayout.setBackgroundColor(getActivity()
						.getResources().getColor(R.color.nullcolor));
				select_icon
						.setBackgroundResource(R.drawable.item_unselected);
				lab_fileName.setTextColor(getActivity().getResources()
						.getColorStateList(R.color.cell_text_selector));
			}
			// Names ending in '/' are folders or server roots. The slash is stripped for display
			// and picks the folder or server icon; other names pick an icon by file type.
			String name = boxFile.getName();
			if (name != null && name.length() > 0) {
				if (name.endsWith("/")) {// 文件夹
					name = name.substring(0, name.length() - 1);
					lab_fileName.setText(name);
					if (paths.size() == 0) {// 服务器
						fileimageView.setImageResource(R.drawable.smb);
					} else {
						fileimageView.setImageResource(R.drawable.foldericon);
					}
				} else {
					lab_fileName.setText(name);
					if (Filetype.isMusicType(name)) {// 音频文件
						fileimageView.setImageResource(R.drawable.musicicon);
					} else if (Filetype.isVideoType(name)) {// 视频文件
						fileimageView.setImageResource(R.drawable.video);
					} else if (Filetype.isPhotoType(name)) {// 图片格式
						if (ResourceManager.instance().showThumb) {				
							file_img_bglayout.setBackgroundResource(R.drawable.thumb_bg);
							ImageLoader.getInstance().displayImage(boxFile.toString(), fileimageView, ResourceManager.instance().options);
						} else {
							fileimageView.setImageResource(R.drawable.photo);
						}
					} else if (Filetype.isApkType(name)) {// apk
						fileimageView.setImageResource(R.drawable.apkicon);
					} else if (Filetype.isWordType(name)) {// word格式
						fileimageView.setImageResource(R.drawable.word);
					} else if (Filetype.isExcelType(name)) {// excel格式
						fileimageView.setImageResource(R.drawable.excel);
					} else if (Filetype.isPdfType(name)) {// pdf格式
						fileimageView.setImageResource(R.drawable.pdf);
					} else if (Filetype.isPptType(name)) {// ppt格式
						fileimageView.setImageResource(R.drawable.ppt);
					} else if (Filetype.isTxtType(name)) {// txt格式
						fileimageView.setImageResource(R.drawable.txt);
					} else if (Filetype.iscompararatorType(name)) {// 压缩包格式
						fileimageView.setImageResource(R.drawable.zip);
					} else {
						fileimageView.setImageResource(R.drawable.unknow);
					}
				}
			}
			return convertView;
		}
	}

	/**
	 * List version of the grid adapter that also shows size and modification time. At the server
	 * list it shows only the name and server icon, with no selection colouring.
	 */
	private class BoxListViewAdapter extends BaseAdapter {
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
		public View getView(int position, View convertview, ViewGroup parent) {
			if (convertview == null) {
				convertview = LayoutInflater.from(getActivity()).inflate(
						R.layout.listview_cell, null);
			}
			ImageView fileimage = (ImageView) convertview
					.findViewById(R.id.app_icon);
			TextView lab_file = (TextView) convertview
					.findViewById(R.id.lab_file);
			TextView lab_time = (TextView) convertview
					.findViewById(R.id.lab_time);
			TextView lab_size = (TextView) convertview
					.findViewById(R.id.lab_size);
			RelativeLayout select_check = (RelativeLayout) convertview
					.findViewById(R.id.select_check);
			ImageView select_icon = (ImageView) convertview
					.findViewById(R.id.select_icon);
			RelativeLayout file_img_bglayout = (RelativeLayout) convertview
					.findViewById(R.id.file_img_bglayout);
			RelativeLayout detail_layout = (RelativeLayout) convertview
					.findViewById(R.id.detail_layout);
			ImageLoader.getInstance().cancelDisplayTask(fileimage);
			convertview
					.setBackgroundResource(R.drawable.listview_selector);
			file_img_bglayout
					.setBackgroundResource(R.color.nullcolor);
			if (isMutilSelected) {
				select_icon.setVisibility(View.VISIBLE);
			} else {
				select_icon.setVisibility(View.GONE);
			}
			SmbFile boxFile = arraylist.get(position);
			String name = boxFile.getName();
			// At the server list, slashes are removed from the name and the detail row is hidden.
			if (paths.size() == 0) {// 服务器
				name = name.replace("/", "");
				lab_file.setText(name);
				fileimage.setImageResource(R.drawable.smb);
				detail_layout.setVisibility(View.GONE);
			} else {
				if (selectFiles.contains(boxFile)) {
					select_check.setBackgroundColor(getActivity()
							.getResources().getColor(
									R.color.select_on_color));
					select_icon
							.setBackgroundResource(R.drawable.item_selected);
					lab_file.setTextColor(Color.WHITE);
					lab_time.setTextColor(Color.WHITE);
					lab_size.setTextColor(Color.WHITE);
				} else {
					select_check.setBackgroundColor(getActivity()
							.getResources().getColor(R.color.nullcolor));
					select_icon
							.setBackgroundResource(R.drawable.item_unselected);
					lab_file.setTextColor(getActivity()
							.getResources()
							.getColorStateList(R.color.cell_text_selector));
					lab_time.setTextColor(getActivity()
							.getResources()
							.getColorStateList(
									R.color.cell_subtext_selector));
					lab_size.setTextColor(getActivity()
							.getResources()
							.getColorStateList(
									R.color.cell_subtext_selector));
				}

				if (name != null && name.length() > 0) {
					if (name.endsWith("/")) {// 文件夹
						name = name.substring(0, name.length() - 1);
						lab_file.setText(name);
						lab_size.setText("");
						fileimage.setImageResource(R.drawable.foldericon);
					} else {
						try {
							lab_size.setText(Util.longtoString(boxFile
									.length()));
						} catch (SmbException e) {
							e.printStackTrace();
						}
						lab_file.setText(name);

						if (Filetype.isMusicType(name)) {// 音频文件
							fileimage
									.setImageResource(R.drawable.musicicon);
						} else if (Filetype.isVideoType(name)) {// 视频文件
							fileimage
									.setImageResource(R.drawable.video);
						} else if (Filetype.isPhotoType(name)) {// 图片格式
							if (ResourceManager.instance().showThumb) {				
								file_img_bglayout.setBackgroundResource(R.drawable.thumb_bg);
								ImageLoader.getInstance().displayImage(boxFile.toString(), fileimage, ResourceManager.instance().options);
							} else {
								fileimage.setImageResource(R.drawable.photo);
							}
						} else if (Filetype.isApkType(name)) {// apk
							fileimage.setImageResource(R.drawable.apkicon);
						} else if (Filetype.isWordType(name)) {// word格式
							fileimage.setImageResource(R.drawable.word);
						} else if (Filetype.isExcelType(name)) {// excel格式
							fileimage.setImageResource(R.drawable.excel);
						} else if (Filetype.isPdfType(name)) {// pdf格式
							fileimage.setImageResource(R.drawable.pdf);
						} else if (Filetype.isPptType(name)) {// ppt格式
							fileimage.setImageResource(R.drawable.ppt);
						} else if (Filetype.isTxtType(name)) {// txt格式
							fileimage.setImageResource(R.drawable.txt);
						} else if (Filetype.iscompararatorType(name)) {// 压缩包格式
							fileimage.setImageResource(R.drawable.zip);
						} else {
							fileimage
									.setImageResource(R.drawable.unknow);
						}
					}
				}
				try {
					// Formats lastModified with the pattern yyyy-MM-dd HH:mm.
					SimpleDateFormat date = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					String time = date.format(boxFile.lastModified());
					lab_time.setText(time);
				} catch (SmbException e) {
					e.printStackTrace();
				}
				// Size and time are hidden at a server root, depth 1, where the entries are
				// shares.
				if(paths.size() < 2){
					detail_layout.setVisibility(View.GONE);
				}else{
					detail_layout.setVisibility(View.VISIBLE);
				}
			}
			return convertview;
		}
	}

	/**
	 * At depth 0 a tap logs in to the server. Deeper down, in multi-select a tap toggles the
	 * entry; otherwise a folder is pushed on paths and listed, a picture opens ImageViewActivity,
	 * a video is streamed through HttpServer, and any other file is downloaded and then opened. An
	 * SmbException from isDirectory or length is only logged.
	 */
	private void click(int position) {
		SmbFile boxFile = arraylist.get(position);
		try {
			if (paths.size() == 0) {// 登陆查看
				anonymousLogin(boxFile);
			} else {
				SmbFile selectFile = arraylist.get(position);
				if (isMutilSelected) {
					if (selectFiles.contains(selectFile)) {
						selectFiles.remove(selectFile);
					} else {
						selectFiles.add(selectFile);
					}
					// An empty selection leaves multi-select mode, and a full selection offers
					// unselect-all in place of select-all.
					if (selectFiles.size() == 0) {// 取消全选
						cancel_select();
					} else if (selectFiles.size() == arraylist.size()) {
						moreadapter.updateMenus(menus_mutilSelect);
						moreadapter.notifyDataSetChanged();
					} else {
						moreadapter.updateMenus(menus_singleSelect);
						moreadapter.notifyDataSetChanged();
					}
					allnotify();
				} else {
					// paths and currentFile are updated before the listing thread starts, so
					// getFiles reads the new folder.
					if (selectFile.isDirectory()) {
						paths.add(selectFile);
						currentFile = selectFile;
						startLoading();
						new Thread() {
							public void run() {
								getFiles();
							};
						}.start();
					} else {
						MobclickAgent.onEvent(getActivity(), "SMB_OPEN_COUNT");
						if (Filetype.isPhotoType(selectFile.getName())) {// 图片，查看大图
							startLoading();
							new Thread() {
								public void run() {
									// Builds the viewer's list from every picture in the current
									// listing, in listing order. The id extra is the tapped
									// picture's index in that list.
									List<OFile> pathArray = getAllPictureFiles(arraylist);
									Intent intent = new Intent();
									intent.setClass(getActivity(),
											ImageViewActivity.class);
									intent.putExtra("id",
											indexOfArray(selectFile, pathArray));
									intent.putExtra("data",
											(Serializable) pathArray);
									Message msg = new Message();
									msg.what = OPEN_PICTURE;
									msg.obj = intent;
									handler.sendMessage(msg);
								};
							}.start();

						} else if (Filetype.isVideoType(selectFile.getName())) {
							// Streaming requires ResourceManager.is_wifi_connected, because the
							// URL uses this device's address from WifiUtils.getHostIp. HttpServer
							// is started if it is not already running.
							if (ResourceManager.is_wifi_connected) {
								if (!HttpServer.isRunning()) {
									HttpServer.startHttp();
								}
								String httpReq = "http://"
										+ WifiUtils.getHostIp() + ":8000/"
										+ "smb=";
								String path = selectFile.toString().substring(6);// 去掉前缀smb://
								try {
									path = URLEncoder.encode(path, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								String url = new StringBuilder(
										String.valueOf(httpReq)).append(path)
										.toString();
								try {
									Intent it = new Intent(
											"android.intent.action.VIEW");
									it.setDataAndType(Uri.parse(url),
											Util.getMIMEType(selectFile
													.getName()));
									startActivity(it);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
									Toast.makeText(getActivity(),
											getString(R.string.nowaytoopen),
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getActivity(),
										getString(R.string.no_wifi),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// The progress counters are reset before the download thread starts.
							// The cancel listener only clears isrunning, and openFile notices it
							// at its next chunk.
							totalLength = selectFile.length();
							currentLength = 0;
							startProgressDialog(getString(R.string.opening),
									false);
							mDownloadDialog
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											isrunning = false;
											Toast.makeText(
													getActivity(),
													getString(R.string.cancelcontrol),
													Toast.LENGTH_SHORT).show();
										}
									});
							new Thread() {
								public void run() {
									openFile(selectFile);
								};
							}.start();
						}

					}
				}
			}
		} catch (SmbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * At the server list this returns false so the long press opens the logout context menu for
	 * the recorded server. At depth 1 the press is consumed and nothing is selected. Inside a
	 * share, the first long press enters multi-select with that entry chosen and shows the action
	 * bar, and later ones act like a tap and toggle the entry.
	 */
	private boolean longClick(int position) {
		if (paths.size() == 0) {
			FileForLogout = arraylist.get(position);
			return false;
		} else if (paths.size() < 2) {
			return true;
		}
		if (isMutilSelected) {
			click(position);
		} else {
			isMutilSelected = true;
			grid_dir_menu.setVisibility(View.VISIBLE);
			selectFiles.add(arraylist.get(position));
		}
		allnotify();
		return true;
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return longClick(position);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		click(position);
	}

	/**
	 * Wraps each picture entry as an OFile, in listing order, for the image viewer.
	 */
	private List<OFile> getAllPictureFiles(List<SmbFile> files) {
		List<OFile> tempList = new ArrayList<OFile>();
		for (SmbFile file : files) {
			if (Filetype.isPhotoType(file.getName())) {// 图片，查看大图
				tempList.add(new OFile(file));
			}
		}
		return tempList;
	}

	/**
	 * Matches by comparing the SmbFile's URL text with OFile.path. If nothing matches it returns
	 * 0, so the viewer opens at the first picture.
	 */
	private int indexOfArray(SmbFile file, List<OFile> files) {
		for (int i = 0; i < files.size(); i++) {
			if (file.toString().equals(files.get(i).path)) {
				return i;
			}
		}
		return 0;
	}

	// 匿名登陆
	private void anonymousLogin(final SmbFile smbFile) {
		SharedPreferences preference = getActivity().getSharedPreferences(
				"SMBPRE", Context.MODE_PRIVATE);
		final String name = smbFile.getName().replace("/", "");
		// The address comes from the scan map by name, and every connection URL below uses that
		// address rather than the name.
		final String ip = SmbServerScan.serverMaps.get(name);
		final String user = preference.getString(name, null);
		if (user != null) {
			final String[] array = user.split(":", 2);
			if (array.length > 1) {
				startLoading();
				new Thread() {
					public void run() {
						login(array[0], array[1], ip, name);
					};
				}.start();
				return;
			}
		}
		startLoading();
		new Thread() {
			public void run() {
				try {
					SmbFile smbFile = new SmbFile("smb://" + ip + "/");
					smbFile.connect();
					MobclickAgent.onEvent(getActivity(), "SMB_VISIT_COUNT");
					paths.add(smbFile);
					currentFile = smbFile;
					getFiles();
				} catch (Exception ex) {
					ex.printStackTrace();
					try{
						String user="GUEST:GUEST";
						SmbFile smbFile = new SmbFile("smb://"+user+"@"+ ip + "/");
						smbFile.connect();
						MobclickAgent.onEvent(getActivity(), "SMB_VISIT_COUNT");
						paths.add(smbFile);
						currentFile = smbFile;
						getFiles();
					}catch(Exception e){
						Message msg = new Message();
						msg.what = ANONYMOUS_LOGIN_FAILED;
						// smbFile here is the tapped server entry passed in, not either failed
						// connection.
						msg.obj = smbFile;
						handler.sendMessage(msg);
					}
				}
			};
		}.start();
	}

	/**
	 * The typed values are read inside the login thread after OK is pressed; cancel only closes
	 * the dialog.
	 */
	private void showLoginDlg(SmbFile smbFile) {
		final String name = smbFile.getName().replace("/", "");
		final String ip = SmbServerScan.serverMaps.get(name);

		View DialogView = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_login, null);
		final EditText username_txt = (EditText) DialogView
				.findViewById(R.id.AccountEditText);
		final EditText password_txt = (EditText) DialogView
				.findViewById(R.id.PasswordEidtText);
		AlertDialog dlg = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.login))
				.setView(DialogView)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								startLoading();
								new Thread() {
									public void run() {
										String username = username_txt
												.getEditableText().toString();
										String password = password_txt
												.getEditableText().toString();
										login(username, password, ip, name);
									};
								}.start();

							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		dlg.setCanceledOnTouchOutside(false);// 点外面不会关闭
		dlg.show();
	}

	/**
	 * An empty user name or an empty password makes both fall back to GUEST. On success the
	 * unescaped user:password pair is saved under the server name, unless that name equals its
	 * address, and then the root is pushed on paths and listed. Any failure posts LOGIN_FAILED,
	 * and a connection failure leaves paths unchanged.
	 */
	private void login(String username, String password, String ip,
			String servername) {
		try {
			if (username.length() == 0 || password.length() == 0) {
				username = "GUEST";
				password = "GUEST";
			}
			final String user= new StringBuilder(String.valueOf(username))
					.append(":").append(password).toString();
			// '%', '@', '/', '?' and '#' would end or break the address's user part; jcifs
			// turns the escapes back into the typed characters.
			String userInfo = user.replace("%", "%25").replace("@", "%40").replace("/", "%2F")
					.replace("?", "%3F").replace("#", "%23");
			SmbFile smbFile = new SmbFile("smb://"+userInfo+"@"+ ip + "/");
			smbFile.connect();
			if (!ip.equals(servername)) {
				SharedPreferences preference = getActivity()
						.getSharedPreferences(
								"SMBPRE",
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preference.edit();
				editor.putString(servername, user);
				editor.commit();
			}
			MobclickAgent.onEvent(getActivity(), "SMB_VISIT_COUNT");
			paths.add(smbFile);
			currentFile = smbFile;
			getFiles();
		} catch (Exception ex) {
			ex.printStackTrace();
			handler.sendEmptyMessage(LOGIN_FAILED);
		}
	}

	// 取消选中项(选择多个文件)
	private void cancel_select() {
		isMutilSelected = false;
		grid_dir_menu.setVisibility(View.GONE);
		more_dir_menu.setVisibility(View.GONE);
		isMutilSelected = false;
		selectFiles.clear();
		allnotify();
	}

	// 全部更新
	private void allnotify() {
		if (arraylist.size() > 0) {
			empty_imageLayout.setVisibility(View.GONE);
			scanLayout.setVisibility(View.GONE);
		} else {
			if (paths.size() == 0) {
				empty_imageLayout.setVisibility(View.GONE);
				scanLayout.setVisibility(View.VISIBLE);
			} else {
				empty_imageLayout.setVisibility(View.VISIBLE);
				scanLayout.setVisibility(View.GONE);
			}
		}
		listadapter.notifyDataSetChanged();
		gridadapter.notifyDataSetChanged();
	}

	@Override
	public boolean onBackPressed() {
		if (isMutilSelected) {
			cancel_select();
			return true;
		}
		if (paths.size() > 1) {
			paths.remove(paths.size() - 1);
			// currentFile follows the new top of the stack before it is listed again.
			currentFile = paths.get(paths.size() - 1);
			startLoading();
			new Thread() {
				public void run() {
					getFiles();
				};
			}.start();
			return true;
		} else if (paths.size() == 1) {
			paths.remove(paths.size() - 1);
			currentFile = null;
			updateTitle();
			handler.sendEmptyMessage(LOAD_SERVER_SUCC);
			return true;
		}
		return false;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	// 获取安全文件目录大小
	public long getFileSize(SafeBoxFile file) throws Exception {
		long size = 0;
		if (file.type == 0) {
			size = file.filesize;
		} else {
			ArrayList<SafeBoxFile> files = new ArrayList<SafeBoxFile>();
			DB.instance().queryBoxFiles(files, file.path);
			for (int i = 0; i < files.size(); i++) {
				if (files.get(i).type == 1) {
					size += getFileSize(files.get(i));
				} else {
					size += files.get(i).filesize;
				}
			}
		}
		return size;
	}

	// 文件上传
	private void paste() {
		isrunning = true;
		MobclickAgent.onEvent(getActivity(), "SMB_UPLOAD");
		final OFile oFile = ResourceManager.copy_list.get(0);
		totalLength = oFile.length;
		currentLength = 0;
		// For example, with totalCount 3 and 2 items still queued, the text shows 2/3.
		detail_message = "正在粘帖文件"
				+ (totalCount - ResourceManager.copy_list.size() + 1) + "/"
				+ totalCount;
		handler.sendEmptyMessage(PROGRESS_DETAIL_UPDATE);
		if (oFile.FromWhere == 0) {
			new Thread() {
				public void run() {
					try {
						File localFile = new File(oFile.path);
						// The target is the current folder URL, which ends in '/', followed by the
						// item's name.
						SmbFile remoteFile = new SmbFile(new StringBuilder(
								String.valueOf(currentFile.toString()))
								.append(oFile.name).toString());
						if (!remoteFile.exists()) {
							remoteFile.createNewFile();
						}
						InputStream in = new BufferedInputStream(
								new FileInputStream(localFile));
						OutputStream out = new BufferedOutputStream(
								new SmbFileOutputStream(remoteFile));
						byte buffer[] = new byte[1024];
						int len = in.read(buffer);
						while (len != -1 && isrunning) {
							out.write(buffer, 0, len);
							currentLength += len;
							handler.sendEmptyMessage(PROGRESS_UPDATE);
							len = in.read(buffer);
						}
						in.close();
						out.close();
						// Cancelling drops the rest of the queue so no further items are pasted.
						if (!isrunning) {// 已取消
							ResourceManager.copy_list.clear();
							handler.sendEmptyMessage(SMBTHREAD_CANCEL);
						} else {
							if (ResourceManager.copy_list.size() > 0) {
								ResourceManager.copy_list.remove(0);
							}
							if (oFile.operationType == 1) {
								Util.deleteFile(getActivity(), localFile);
							}
							if (ResourceManager.copy_list.size() == 0) {
								handler.sendEmptyMessage(UPLOAD_SUCC);
							} else {
								paste();
							}
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(UPLOAD_FAILED);
					}
				}
			}.start();
		} else if (oFile.FromWhere == 6) {
			new Thread() {
				public void run() {
					try {
						String remotePath = new StringBuilder(
								String.valueOf(currentFile.toString())).append(
								oFile.name).toString();
						SmbFile fromFile = new SmbFile(oFile.path);
						SmbFile remoteFile = new SmbFile(remotePath);
						// Pasting into the folder the item came from would read and write the same
						// file, so the copy and any cut deletion are skipped and the item just
						// counts as done.
						if (!remotePath.equals(oFile.path)) {
							if (!remoteFile.exists()) {
								remoteFile.createNewFile();
							}
							InputStream in = new BufferedInputStream(
									new SmbFileInputStream(fromFile));
							OutputStream out = new BufferedOutputStream(
									new SmbFileOutputStream(remoteFile));
							byte buffer[] = new byte[1024];
							int len = in.read(buffer);
							while (len != -1 && isrunning) {
								out.write(buffer, 0, len);
								currentLength += len;
								handler.sendEmptyMessage(PROGRESS_UPDATE);
								len = in.read(buffer);
							}
							in.close();
							out.close();
							if (oFile.operationType == 1) {
								fromFile.delete();
							}
						}
						if (!isrunning) {// 已取消
							ResourceManager.copy_list.clear();
							// cancel_select changes views, so it is posted to the main thread
							// rather than called from this worker.
							handler.post(new Runnable() {
								public void run() {
									cancel_select();
								}
							});
							handler.sendEmptyMessage(SMBTHREAD_CANCEL);
						} else {
							if (ResourceManager.copy_list.size() > 0) {
								ResourceManager.copy_list.remove(0);
							}
							if (ResourceManager.copy_list.size() == 0) {
								handler.sendEmptyMessage(UPLOAD_SUCC);
							} else {
								paste();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(UPLOAD_FAILED);
					}
				}
			}.start();
		} else {
			init_paste_info();
			stopProgressDialog();
			showErrorDialog(getString(R.string.unkown_error));
		}
	}

	// 删除文件
	private void deleteFiles() {
		if (selectFiles.size() == 0) {
			Toast.makeText(getActivity(),
					getString(R.string.no_file_selected), Toast.LENGTH_SHORT)
					.show();
		} else {
			Dialog dialog = new AlertDialog.Builder(
					getActivity())
					.setTitle(getString(R.string.delete))
					.setMessage(getString(R.string.delete_confirm))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startLoading();
									new Thread() {
										public void run() {
											try {
												while (selectFiles.size() > 0) {
													SmbFile sFile = selectFiles.get(0);
													if (sFile.exists()) {
														sFile.delete();
													}
													if (selectFiles.size() > 0) {
														selectFiles.remove(0);
													}
												}
												getFiles();
											} catch (SmbException e) {
												e.printStackTrace();
												handler.sendEmptyMessage(DELETE_FAILED);
											}
										};
									}.start();
								}

							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	// 重命名
	protected void rename() {
		if (selectFiles.size() == 0) {
			Toast.makeText(getActivity(),
					getString(R.string.no_file_selected), Toast.LENGTH_SHORT)
					.show();
		} else {
			final SmbFile fromFile = selectFiles.get(0);
			String name = fromFile.getName();
			LayoutInflater picinflater = getActivity().getLayoutInflater();
			View layout = picinflater.inflate(R.layout.dialog_rename,
					(ViewGroup) getActivity().findViewById(R.id.dialog));
			final EditText name_txt = (EditText) layout
					.findViewById(R.id.name_txt);
			name_txt.setText(name);
			name_txt.setSelection(name.length());

			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.rename)).setView(layout)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final String filename = name_txt.getText()
									.toString();
							if (!filename.trim().equals(fromFile.getName())) {
								startLoading();
								new Thread() {
									public void run() {
										try {
											SmbFile toFile = new SmbFile(
													new StringBuilder(
															String.valueOf(currentFile
																	.toString()))
															.append(filename)
															.toString());
											fromFile.renameTo(toFile);
											getFiles();
										} catch (Exception e) {
											e.printStackTrace();
											handler.sendEmptyMessage(RENAME_FAILED);
										}
									};
								}.start();
								dialog.dismiss();
							}
						}

					}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	/**
	 * Creates a folder with the typed name under currentFile on a worker thread and lists the
	 * folder again on success. Any failure posts CREATE_FOLDER_FAILED.
	 */
	protected void showcreatedialog(View view) {
		LayoutInflater picinflater = getActivity().getLayoutInflater();
		View layout = picinflater.inflate(R.layout.dialog_rename,
				(ViewGroup) getActivity().findViewById(R.id.dialog));
		final EditText name_txt = (EditText) layout
				.findViewById(R.id.name_txt);
		Dialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.createnewfolder))
				.setView(layout)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								final String filename = name_txt
										.getText().toString();
								startLoading();
								new Thread() {
									public void run() {
										try {
											SmbFile smbFile = new SmbFile(
													currentFile.toString()
															+ filename);
											smbFile.mkdir();
											getFiles();
										} catch (Exception e) {
											e.printStackTrace();
											handler.sendEmptyMessage(CREATE_FOLDER_FAILED);
										}
									};
								}.start();
								dialog.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	// 显示文件属性
	protected void showattribute(View view, SmbFile file) {
		LayoutInflater picinflater = getActivity().getLayoutInflater();
		View attrwindow = picinflater.inflate(R.layout.dialog_fileproperty,
				(ViewGroup) getActivity().findViewById(R.id.dialog));
		TextView file_name = (TextView) attrwindow
				.findViewById(R.id.file_name);
		TextView file_path = (TextView) attrwindow
				.findViewById(R.id.file_path);
		file_size = (TextView) attrwindow.findViewById(R.id.file_size);
		TextView file_time = (TextView) attrwindow
				.findViewById(R.id.file_time);

		if (file.toString().endsWith("/")) {// 文件夹
			file_name.setText(new StringBuilder(String.valueOf(file.getName()))
					.append("   (").append(getString(R.string.folder))
					.append(")").toString());
		} else {
			file_name.setText(file.getName());
		}
		try {
			file_size.setText(Util.longtoString(file.length()));
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String time = date.format(file.lastModified());
			file_time.setText(time);
		} catch (SmbException e) {
			e.printStackTrace();
		}
		file_path.setText(file.toString());
		Dialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(
						new StringBuilder(String.valueOf(
								getString(R.string.fileproperty))).append("：")
								.toString())
				.setView(attrwindow)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Copy (101) and cut (102) replace the whole paste queue with the current selection, marking
	 * each item operationType 0 or 1. They then leave multi-select and show the paste bar with the
	 * new count. 103 and 104 delete and rename the selection, and 108 fades the more list in or
	 * out.
	 */
	public AdapterView.OnItemClickListener grid_dir_menuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch ((int) menuadapter.getItemId(position)) {
			case 101:
				if (selectFiles.size() == 0) {
					Toast.makeText(getActivity(),
							getString(R.string.no_file_selected),
							Toast.LENGTH_SHORT).show();
				} else {
					ResourceManager.copy_list.clear();
					for (int i = 0; i < selectFiles.size(); i++) {
						SmbFile sFile = selectFiles.get(i);
						OFile file = new OFile(sFile);
						file.operationType = 0;
						ResourceManager.copy_list.add(file);
					}
					pastinfo_layout.setVisibility(View.VISIBLE);
					cancel_select();
					paste_textview.setText(new StringBuilder(String
									.valueOf(getResources().getString(
											R.string.paste))).append("(")
									.append(ResourceManager.copy_list.size())
									.append(")").toString());
				}
				break;
			case 102:
				if (selectFiles.size() == 0) {
					Toast.makeText(getActivity(),
							getString(R.string.no_file_selected),
							Toast.LENGTH_SHORT).show();
				} else {
					ResourceManager.copy_list.clear();
					for (int i = 0; i < selectFiles.size(); i++) {
						SmbFile sFile = selectFiles.get(i);
						OFile file = new OFile(sFile);
						file.operationType = 1;
						ResourceManager.copy_list.add(file);

					}
					pastinfo_layout.setVisibility(View.VISIBLE);
					cancel_select();
					paste_textview.setText(new StringBuilder(String
							.valueOf(getResources().getString(R.string.paste)))
							.append("(").append(ResourceManager.copy_list.size())
							.append(")").toString());
				}
				break;
			case 103:
				deleteFiles();
				break;
			case 104:
				rename();
				break;
			case 108:
				if (more_dir_menu.isShown()) {
					Animation animation = AnimationUtils
							.loadAnimation(
									getActivity(),
									R.anim.fade_out);
					more_dir_menu.setVisibility(View.GONE);
					more_dir_menu.startAnimation(animation);
				} else {
					Animation animation = AnimationUtils
							.loadAnimation(
									getActivity(),
									R.anim.fade_in);
					more_dir_menu.setVisibility(View.VISIBLE);
					more_dir_menu.startAnimation(animation);
				}
				break;
			}
		}
	};

	/**
	 * Select-all (106) copies every listed entry into the selection and switches the list to
	 * unselect-all. 107 leaves multi-select, and 112 shows the attributes of the first selected
	 * entry.
	 */
	public AdapterView.OnItemClickListener more_dir_menuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch ((int) moreadapter.getItemId(position)) {
			case 106:
				selectFiles.clear();
				selectFiles.addAll(arraylist);
				allnotify();
				moreadapter.updateMenus(menus_mutilSelect);
				moreadapter.notifyDataSetChanged();
				break;
			case 107:
				cancel_select();
				break;
			case 112:
				if (selectFiles.size() == 0) {
					Toast.makeText(getActivity(),
							getString(R.string.no_file_selected),
							Toast.LENGTH_SHORT).show();
				} else {
					showattribute(rootView, selectFiles.get(0));
				}
				break;
			}
		}
	};
}
