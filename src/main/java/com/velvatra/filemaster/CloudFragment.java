/*
 * Shows cloud storage in a fragment that starts on a provider list, whose rows 0 to 6 map to seven
 * provider objects, and once one is opened browses that drive's folders in a list or grid. The
 * field cloudInterface decides what is shown: a CloudServer for the provider list, or a provider
 * object after a successful listing, and allnotify copies its getFiles() into arrayList before
 * both adapters redraw. A long press starts multi-select, filling selectFiles, which the bottom
 * menu uses for copy, cut, rename, delete and attributes. Copy and cut store OFile entries in the
 * shared ResourceManager.copy_list, and paste() works through that list one entry at a time with
 * chained callbacks. Listing and progress results reach the UI through handler messages, which
 * update the list, title and progress dialog.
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.umeng.analytics.MobclickAgent;
import com.velvatra.adapter.MenuAdapter;
import com.velvatra.adapter.MoreMenuAdapter;
import com.velvatra.cloud.CloudAuthListener;
import com.velvatra.cloud.CloudBaidu;
import com.velvatra.cloud.CloudBox;
import com.velvatra.cloud.CloudDropbox;
import com.velvatra.cloud.CloudGoogleDrive;
import com.velvatra.cloud.CloudInterface;
import com.velvatra.cloud.CloudSybeDor;
import com.velvatra.cloud.CloudOperationListener;
import com.velvatra.cloud.CloudServer;
import com.velvatra.cloud.CloudSinaVD;
import com.velvatra.cloud.CloudSkyDrive;
import com.velvatra.common.CloudFile;
import com.velvatra.common.DB;
import com.velvatra.common.Filetype;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.SafeBoxFile;
import com.velvatra.common.Util;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CloudFragment extends CommonFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Current data source. It starts as the provider list, is replaced by a provider object in
	 * loadServerData, and goes back to a new CloudServer in onBackPressed; most branches below
	 * test instanceof CloudServer to tell these two modes apart.
	 */
	protected CloudInterface cloudInterface = null;
	/**
	 * Row last long-pressed on the provider list; onContextItemSelected uses it to pick which
	 * provider to log out. It stays -1 until such a long press.
	 */
	protected int serverSelectPosition = -1;
	/**
	 * Sort type last chosen, passed to showsortdialog so the dialog opens on it; updata_sortview
	 * updates it.
	 */
	private int curSortType = 401;
	/**
	 * Bottom menu shown during multi-select (copy, cut, rename, delete, more), filled in
	 * initview_menulayout.
	 */
	MenuInfo[] menus = new MenuInfo[5];
	/**
	 * Items of the pop-up 'more' list while not every file is selected: select all and attributes.
	 */
	MenuInfo[] menus_singleSelect = new MenuInfo[2];
	/**
	 * Replaces menus_singleSelect in the 'more' list once every file is selected, offering cancel
	 * select all instead.
	 */
	MenuInfo[] menus_mutilSelect = new MenuInfo[1];
	/**
	 * Set when the provider at position 0 is opened, so the next onResume calls finishAuth once
	 * and clears the flag.
	 */
	private boolean isDropboxLogin = false;
	/**
	 * True while multi-select is on; it turns taps into selection toggles and makes both adapters
	 * show check icons.
	 */
	private boolean isMutilSelected = false;
	/**
	 * Snapshot of cloudInterface.getFiles() that both adapters render. allnotify refills it, so
	 * the positions passed to listFile and getThumb follow the drive's own order as long as
	 * allnotify ran after the last change.
	 */
	protected ArrayList<CloudFile> arrayList = new ArrayList<CloudFile>();
	/**
	 * Files picked in multi-select, in pick order; rename and attributes use its first entry, and
	 * deleteFile consumes it from the front.
	 */
	protected ArrayList<CloudFile> selectFiles = new ArrayList<CloudFile>();
	/**
	 * Handler message codes for a finished or a failed folder listing.
	 */
	protected final int LOAD_SUCC = 0, LOAD_FAILED = 1;
	/**
	 * Handler message codes that refresh the 'file n/total' text or the byte progress bar.
	 */
	protected final int PROGRESS_DETAIL_UPDATE = 3, PROGRESS_UPDATE = 4;
	protected GridView box_gridview, grid_dir_menu;
	protected BoxGridViewAdapter gridadapter;
	protected ListView dir_listview, more_dir_menu;
	protected BoxListViewAdapter listadapter;
	private MenuAdapter menuadapter;
	private MoreMenuAdapter moreadapter;
	protected LinearLayout empty_imageLayout, clearLayout, pasteLayout;
	protected RelativeLayout pastinfo_layout;
	protected TextView paste_textview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts on the provider list and fills arrayList before any view exists, so the adapters
		// have rows as soon as onCreateView attaches them.
		cloudInterface = new CloudServer(getActivity());
		arrayList.addAll(cloudInterface.getFiles());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The grid and the list get the same click, long-click and context menu listeners;
		// switchViewType then shows only one of them according to ResourceManager.view_mode.
		rootView = inflater.inflate(R.layout.cloud_file, container, false);
		box_gridview = (GridView) rootView.findViewById(R.id.file_gridview);
		gridadapter = new BoxGridViewAdapter();
		box_gridview.setAdapter(gridadapter);
		box_gridview.setOnItemClickListener(this);
		box_gridview.setOnItemLongClickListener(this);
		// Registering the fragment as context menu listener lets a long press that longClick does
		// not consume open the logout menu.
		box_gridview.setOnCreateContextMenuListener(this);

		dir_listview = (ListView) rootView.findViewById(R.id.dir_listview);
		listadapter = new BoxListViewAdapter();
		dir_listview.setAdapter(listadapter);
		dir_listview.setOnItemClickListener(this);
		dir_listview.setOnItemLongClickListener(this);
		dir_listview.setOnCreateContextMenuListener(this);

		empty_imageLayout = (LinearLayout) rootView.findViewById(R.id.empty_layout);

		// Menus and paste bar are built before switchViewType and any allnotify, because
		// cancel_select and init_paste_info touch these views.
		initview_menulayout(rootView);
		initview_pastelayout(rootView);
		switchViewType();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the options menu, since the items offered depend on whether a drive or the
		// provider list is showing.
		getActivity().supportInvalidateOptionsMenu();
		// The flag is cleared before finishAuth so that a later resume does not run it again.
		if (isDropboxLogin) {
			isDropboxLogin = false;
			CloudDropbox.instance(getActivity()).finishAuth();
		}
	}

	@Override
	public void onDestroyView() {
		// Calls clear() on each of the seven provider objects reached through instance(), as the
		// view that showed their data is going away.
		CloudDropbox.instance(getActivity()).clear();
		CloudSkyDrive.instance(getActivity()).clear();
		CloudSybeDor.instance(getActivity()).clear();
		CloudBox.instance(getActivity()).clear();
		CloudGoogleDrive.instance(getActivity()).clear();
		CloudBaidu.instance(getActivity()).clear();
		CloudSinaVD.instance(getActivity()).clear();
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionMenu(Menu menu) {
		// Refresh (306) and view mode (302) are always offered; these ids are the values
		// topmenu_control switches on.
		if (isAdded()) {
			menu.clear();
			menu.add(0, 306, 1, getString(R.string.refresh)).setIcon(R.drawable.refresh).setShowAsAction(0);
			menu.add(0, 302, 2, getString(R.string.showview)).setIcon(R.drawable.main_top_view_way).setShowAsAction(0);

			// sorting and folder creation are not available on the server list
			if (!(cloudInterface instanceof CloudServer)) {
				menu.add(0, 303, 3, getString(R.string.sort)).setIcon(R.drawable.main_sort).setShowAsAction(0);
				menu.add(0, 304, 4, getString(R.string.createnewfolder)).setIcon(R.drawable.main_createnew)
						.setShowAsAction(0);
			}
		}
	}

	/**
	 * Each MenuInfo id is the value grid_dir_menuItemClickListener or
	 * more_dir_menuItemClickListener switches on, so ids and handlers must change together. Both
	 * menus start hidden; longClick shows the bottom one and item 108 toggles the 'more' list.
	 */
	private void initview_menulayout(View view) {
		menus[0] = new MenuInfo(101, getActivity().getResources().getString(R.string.copy), R.drawable.moremenu_copy);
		menus[1] = new MenuInfo(102, getActivity().getResources().getString(R.string.shear), R.drawable.moremenu_cut);
		menus[2] = new MenuInfo(104, getActivity().getResources().getString(R.string.rename), R.drawable.moremenu_rename);
		menus[3] = new MenuInfo(103, getActivity().getResources().getString(R.string.delete), R.drawable.moremenu_delete);
		menus[4] = new MenuInfo(108, getActivity().getResources().getString(R.string.more), R.drawable.moremenu_more);
		grid_dir_menu = (GridView) view.findViewById(R.id.grid_dir_menu);
		menuadapter = new MenuAdapter(getActivity(), menus);
		grid_dir_menu.setAdapter(menuadapter);
		grid_dir_menu.setVisibility(View.GONE);
		grid_dir_menu.setOnItemClickListener(grid_dir_menuItemClickListener);

		menus_singleSelect[0] = new MenuInfo(106, getActivity().getResources().getString(R.string.selectall),
				R.drawable.moremenu_selectall);
		menus_singleSelect[1] = new MenuInfo(112, getActivity().getResources().getString(R.string.attribute),
				R.drawable.moremenu_property);
		menus_mutilSelect[0] = new MenuInfo(107, getActivity().getResources().getString(R.string.cancelselectall),
				R.drawable.moremenu_unselectall);
		more_dir_menu = (ListView) view.findViewById(R.id.more_dir_menu);
		moreadapter = new MoreMenuAdapter(getActivity(), menus_singleSelect);
		more_dir_menu.setAdapter(moreadapter);
		more_dir_menu.setVisibility(View.GONE);
		more_dir_menu.setOnItemClickListener(more_dir_menuItemClickListener);
	}

	private void initview_pastelayout(View view) {
		pastinfo_layout = (RelativeLayout) view.findViewById(R.id.pastinfo_layout);
		paste_textview = (TextView) view.findViewById(R.id.paste_textview);
		clearLayout = (LinearLayout) view.findViewById(R.id.clearLayout);
		clearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empties the shared copy list, so the pending copy or cut is dropped, and hides
				// the paste bar.
				ResourceManager.copy_list.clear();
				pastinfo_layout.setVisibility(View.GONE);
			}
		});
		pasteLayout = (LinearLayout) view.findViewById(R.id.pasteLayout);
		pasteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Kept in totalCount so paste() can show 'n/total' while copy_list shrinks. The
				// get(0) below relies on copy_list holding an entry, which holds whenever copy,
				// cut or init_paste_info made the bar visible.
				totalCount = ResourceManager.copy_list.size();
				// folders can only be pasted within the same storage
				if (ResourceManager.copy_list.get(0).FromWhere != cloudInterface.fromWhere()) {
					// The whole list is scanned before anything starts, so a selection that mixes
					// files and folders is refused as a whole rather than failing partway.
					for (int i = 0; i < totalCount; i++) {
						if (ResourceManager.copy_list.get(i).isDirectory) {
							Toast.makeText(getActivity(), getString(R.string.no_support_folder), Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
				// The dialog is opened before paste() starts; cancelling it asks the current drive
				// to stop its running operation.
				startProgressDialog(getString(R.string.pasting), false);
				mDownloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cloudInterface.cancelCurrentOP();
						Toast.makeText(getActivity(), getString(R.string.cancelcontrol), Toast.LENGTH_SHORT).show();
					}
				});
				paste();
			}
		});
		init_paste_info();
	}

	/**
	 * Called whenever the data source changes or a paste ends, to match the paste bar to
	 * copy_list. On a drive the bar appears only if the first entry came from local storage
	 * (FromWhere 0) or from this same drive, the two origins paste() can handle.
	 */
	protected void init_paste_info() {
		if (cloudInterface instanceof CloudServer) {
			pastinfo_layout.setVisibility(View.GONE);
		} else {
			if (ResourceManager.copy_list.size() > 0) {
				OFile file = ResourceManager.copy_list.get(0);
				if (file.FromWhere == 0 || file.FromWhere == cloudInterface.fromWhere()) {
					paste_textview.setText(getResources().getString(R.string.paste) + "(" + ResourceManager.copy_list.size() + ")");
					pastinfo_layout.setVisibility(View.VISIBLE);
				}
			} else {
				pastinfo_layout.setVisibility(View.GONE);
			}
		}
	}

	public AdapterView.OnItemClickListener more_dir_menuItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch ((int) moreadapter.getItemId(position)) {
			// Select all copies every loaded file into selectFiles and swaps the 'more' list to
			// the cancel-all item.
			case 106:
				selectFiles.clear();
				int count = arrayList.size();
				for (int i = 0; i < count; i++) {
					selectFiles.add(arrayList.get(i));
				}
				allnotify();
				moreadapter.updateMenus(menus_mutilSelect);
				moreadapter.notifyDataSetChanged();
				break;
			case 107:
				cancel_select();
				break;
			// Attributes show only the first selected file, even when several are selected.
			case 112:
				if (selectFiles.size() == 0) {
					Toast.makeText(getActivity(), getString(R.string.no_file_selected), Toast.LENGTH_SHORT).show();
				} else {
					showattribute(rootView, selectFiles.get(0));
				}
				break;
			}
		}
	};

	private void updateTitle() {
		// The clearLayout check means the title is set only after initview_pastelayout has run in
		// onCreateView.
		if (clearLayout != null) {

			this.getActivity().setTitle(cloudInterface.getCurrentFolderName());
		}
	}

	/**
	 * Item id of the single context menu entry, compared in onContextItemSelected.
	 */
	private static final int INDEX_LONGPRESS_LOGOUT = 100;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.operation));
		menu.add(0, INDEX_LONGPRESS_LOGOUT, 0, getString(R.string.logout));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == INDEX_LONGPRESS_LOGOUT) {
			// serverSelectPosition uses the same 0 to 6 order as click() and the adapters' logos,
			// so the provider logged out matches the row that was long-pressed.
			switch (serverSelectPosition) {
			case 0:
				CloudDropbox.instance(getActivity()).logout();
				break;
			case 1:
				CloudSkyDrive.instance(getActivity()).logout();
				break;
			case 2:
				CloudGoogleDrive.instance(getActivity()).logout();
				break;
			case 3:
				CloudBox.instance(getActivity()).logout();
				break;
			case 4:
				CloudSybeDor.instance(getActivity()).logout();
				break;
			case 5:
				CloudBaidu.instance(getActivity()).logout();
				break;
			case 6:
				CloudSinaVD.instance(getActivity()).logout();
				break;
			}
			Toast.makeText(getActivity(), getString(R.string.logout_succ), Toast.LENGTH_SHORT).show();
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void refresh() {
		// Re-lists the current folder on the drive and redraws through allnotify; on failure the
		// old list stays and a toast is shown.
		if (cloudInterface != null) {
			startLoading();
			cloudInterface.reQueryFile(new CloudOperationListener() {

				@Override
				public void onComplete() {
					allnotify();
					stopLoading();
				}

				@Override
				public void onError() {
					stopLoading();
					Toast.makeText(getActivity(), getString(R.string.query_failed), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	protected void topmenu_control(int num) {
		// Cases 303 and 304 are only reachable from a drive, because onCreateOptionMenu adds those
		// items only there; 304 still checks the mode before creating a folder.
		switch (num) {
		case 303:
			showsortdialog(curSortType);
			break;
		case 304:
			if (cloudInterface instanceof CloudServer) {
				Toast.makeText(getActivity(), getString(R.string.no_allow_create_folder_in_root), Toast.LENGTH_SHORT).show();
			} else {
				showcreatedialog(rootView);
			}
			break;
		case 306:
			refresh();
			break;
		case 302:
			showviewdialog(110);
			break;
		}
	}

	@Override
	protected void switchViewType() {
		// Does nothing until onCreateView has found both views. Mode 502 shows the grid; every
		// other value shows the list.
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

	protected void showcreatedialog(View view) {
		LayoutInflater picinflater = getActivity().getLayoutInflater();
		View layout = picinflater.inflate(R.layout.dialog_rename, (ViewGroup) getActivity().findViewById(R.id.dialog));
		final EditText name_txt = (EditText) layout.findViewById(R.id.name_txt);
		Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.createnewfolder)).setView(layout)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String filename = name_txt.getText().toString();
						startLoading();
						// Creates the folder in the drive's current folder and then re-lists it;
						// the loading view stays up across both calls and stopLoading runs on each
						// way out.
						cloudInterface.creatFolder(filename, new CloudOperationListener() {

							@Override
							public void onError() {
								stopLoading();
								showErrorDialog(getString(R.string.create_folder_failed));
							}

							@Override
							public void onComplete() {
								cloudInterface.reQueryFile(new CloudOperationListener() {

									@Override
									public void onError() {
										showErrorDialog(getString(R.string.query_failed));
										stopLoading();
									}

									@Override
									public void onComplete() {
										cancel_select();
										allnotify();
										stopLoading();
									}
								});
							}
						});
						// The dialog closes right away; the result arrives later through the
						// listeners.
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private void click(int position) {
		// On the provider list a tap opens a provider; on a drive it toggles a selection, enters a
		// folder, shows photos or downloads and opens a file. Positions 0 to 6 must match the logo
		// order in both adapters and the logout switch.
		if (cloudInterface instanceof CloudServer) {
			if (position == 0) {
				isDropboxLogin = true;
				// Each branch logs a visit event through MobclickAgent before loading the
				// provider.
				MobclickAgent.onEvent(getActivity(), "DROPBOX_VISIT_COUNT");
				loadServerData(CloudDropbox.instance(getActivity()));
			} else if (position == 1) {
				MobclickAgent.onEvent(getActivity(), "SKYDRIVE_VISIT_COUNT");
				loadServerData(CloudSkyDrive.instance(getActivity()));
			} else if (position == 2) {
				MobclickAgent.onEvent(getActivity(), "GDRIVE_VISIT_COUNT");
				loadServerData(CloudGoogleDrive.instance(getActivity()));
			} else if (position == 3) {
				MobclickAgent.onEvent(getActivity(), "BOX_VISIT_COUNT");
				loadServerData(CloudBox.instance(getActivity()));
			} else if (position == 4) {
				MobclickAgent.onEvent(getActivity(), "SYBEDOR_VISIT_COUNT");
				loadServerData(CloudSybeDor.instance(getActivity()));
			} else if (position == 5) {
				MobclickAgent.onEvent(getActivity(), "BAIDU_VISIT_COUNT");
				loadServerData(CloudBaidu.instance(getActivity()));
			} else if (position == 6) {
				MobclickAgent.onEvent(getActivity(), "SINAVD_VISIT_COUNT");
				loadServerData(CloudSinaVD.instance(getActivity()));
			}

		} else {
			// In multi-select the tapped file toggles in selectFiles. The 'more' list then offers
			// cancel-all when every file is picked and select-all otherwise, and selection ends
			// once none is left; with 3 files and 2 selected, tapping the third makes the count 3
			// and swaps in menus_mutilSelect.
			if (isMutilSelected) {
				CloudFile cFile = arrayList.get(position);
				if (selectFiles.contains(cFile)) {
					selectFiles.remove(cFile);
				} else {
					selectFiles.add(cFile);
				}
				if (selectFiles.size() == 0) {
					cancel_select();
				} else if (selectFiles.size() == arrayList.size()) {
					moreadapter.updateMenus(menus_mutilSelect);
					moreadapter.notifyDataSetChanged();
				} else {
					moreadapter.updateMenus(menus_singleSelect);
					moreadapter.notifyDataSetChanged();
				}
				allnotify();
			} else {
				// Folder listing results go through handler, whose LOAD_SUCC redraws, retitles and
				// stops the loading view.
				if (arrayList.get(position).isDirectory) {
					startLoading();
					cloudInterface.listFile(position, new CloudOperationListener() {

						@Override
						public void onComplete() {
							handler.sendEmptyMessage(LOAD_SUCC);
						}

						@Override
						public void onError() {
							handler.sendEmptyMessage(LOAD_FAILED);
						}
					});
				} else {
					CloudFile cFile = arrayList.get(position);
					// Photos open in ImageViewActivity with the list of every photo in the current
					// folder and the tapped photo's index in that list.
					if (Filetype.isPhotoType(cFile.name)) {
						List<OFile> pathArray = getAllPictureFiles(arrayList);// 查出所有的图片文件
						Intent intent = new Intent();
						intent.setClass(getActivity(), ImageViewActivity.class);
						intent.putExtra("id", indexOfArray(cFile, pathArray));
						intent.putExtra("data", (Serializable) pathArray);
						getActivity().startActivity(intent);
					} else {
						// download to the temp folder, then open with an external app
						final String toPath = ResourceManager.TEMP_PATH + "/" + cFile.name;
						// The target is built from the file name, so a name that resolves outside
						// TEMP_PATH, for example one containing '../', is refused before any
						// download starts.
						if (!isInsideFolder(ResourceManager.TEMP_PATH, toPath)) {
							showErrorDialog(getString(R.string.open_failed));
							return;
						}
						startProgressDialog(getString(R.string.opening), false);
						mDownloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								cloudInterface.cancelCurrentOP();
								Toast.makeText(getActivity(), getString(R.string.cancelcontrol), Toast.LENGTH_SHORT).show();
							}
						});
						// totalLength is taken from the listing here because this listener's
						// onProgress only updates currentLength; handler then derives the
						// percentage.
						totalLength = cFile.length;
						cloudInterface.downloadFile(cFile.path, toPath, new CloudOperationListener() {

							@Override
							public void onProgress(long finish, long total) {
								currentLength = finish;
								handler.sendEmptyMessage(PROGRESS_UPDATE);
							}

							@Override
							public void onError() {
								showErrorDialog(getString(R.string.open_failed));
								stopProgressDialog();
							}

							@Override
							public void onComplete() {
								// Opens the downloaded copy with an ACTION_VIEW intent typed by
								// Util.getMIMEType; when no app handles that type, a long toast is
								// shown instead of the exception escaping.
								stopProgressDialog();
								final File file = new File(toPath);
								try {
									Intent it = new Intent(Intent.ACTION_VIEW);
									it.setDataAndType(Uri.fromFile(file), Util.getMIMEType(toPath));
									startActivity(it);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
									Toast.makeText(getActivity(), getString(R.string.nowaytoopen), Toast.LENGTH_LONG).show();
								}
							}
						});

					}
				}
			}
		}
	}

	public AdapterView.OnItemClickListener grid_dir_menuItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch ((int) menuadapter.getItemId(position)) {
			// Copy stores each selected file as an OFile with operationType 0 and this drive's
			// fromWhere, replacing any earlier copy or cut; paste() reads those two fields to
			// choose between upload, copy and move.
			case 101:
				if (selectFiles.size() == 0) {
					Toast.makeText(getActivity(), getString(R.string.no_file_selected), Toast.LENGTH_SHORT).show();
				} else {
					ResourceManager.copy_list.clear();
					for (int i = 0; i < selectFiles.size(); i++) {
						CloudFile cFile = selectFiles.get(i);
						OFile file = new OFile(cFile);
						file.operationType = 0;
						file.FromWhere = cloudInterface.fromWhere();

						ResourceManager.copy_list.add(file);
					}
					pastinfo_layout.setVisibility(View.VISIBLE);
					cancel_select();
					paste_textview.setText(getResources().getString(R.string.paste) + "(" + ResourceManager.copy_list.size() + ")");
				}
				break;
			// Cut matches copy except for operationType 1, which paste() treats as a move.
			case 102:
				if (selectFiles.size() == 0) {
					Toast.makeText(getActivity(), getString(R.string.no_file_selected), Toast.LENGTH_SHORT).show();
				} else {
					ResourceManager.copy_list.clear();
					for (int i = 0; i < selectFiles.size(); i++) {
						CloudFile cFile = selectFiles.get(i);
						OFile file = new OFile(cFile);
						file.operationType = 1;
						file.FromWhere = cloudInterface.fromWhere();

						ResourceManager.copy_list.add(file);
					}
					pastinfo_layout.setVisibility(View.VISIBLE);
					cancel_select();
					paste_textview.setText(getResources().getString(R.string.paste) + "(" + ResourceManager.copy_list.size() + ")");
				}
				break;
			case 104:
				rename();
				break;
			case 103:
				deleteFiles();
				break;
			// Toggles the 'more' list with a fade; visibility is set before the animation starts,
			// so isShown gives the right state on the next tap.
			case 108:
				if (more_dir_menu.isShown()) {
					Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
					more_dir_menu.setVisibility(View.GONE);
					more_dir_menu.startAnimation(animation);
				} else {
					Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
					more_dir_menu.setVisibility(View.VISIBLE);
					more_dir_menu.startAnimation(animation);
				}
				break;
			}
		}
	};

	/**
	 * Returns whether the long press is consumed. On the provider list it only records the row and
	 * returns false, which lets the ListView or GridView open the logout context menu; on a drive
	 * it returns true, so no context menu appears there.
	 */
	private boolean longClick(int position) {
		boolean eat = false;
		if (cloudInterface instanceof CloudServer) {
			serverSelectPosition = position;
		} else {
			// While selecting, a long press acts like a tap and toggles the file; otherwise it
			// starts multi-select with that file and shows the bottom menu.
			if (isMutilSelected) {
				click(position);
			} else {
				isMutilSelected = true;
				grid_dir_menu.setVisibility(View.VISIBLE);
				CloudFile cFile = arrayList.get(position);
				selectFiles.add(cFile);
			}
			allnotify();
			eat = true;
		}
		return eat;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return longClick(position);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		click(position);
	}

	private class BoxListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return arrayList.size();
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
		 * Every part of a recycled cell is set again (background, check icon, text colours, icon,
		 * size, time), because convertview may still carry another row's state.
		 */
		@Override
		public View getView(int position, View convertview, ViewGroup parent) {

			if (convertview == null) {

				convertview = LayoutInflater.from(getActivity()).inflate(R.layout.listview_cell, null);
			}
			ImageView fileimage = (ImageView) convertview.findViewById(R.id.app_icon);
			TextView lab_file = (TextView) convertview.findViewById(R.id.lab_file);
			TextView lab_time = (TextView) convertview.findViewById(R.id.lab_time);
			TextView lab_size = (TextView) convertview.findViewById(R.id.lab_size);
			RelativeLayout select_check = (RelativeLayout) convertview.findViewById(R.id.select_check);
			ImageView select_icon = (ImageView) convertview.findViewById(R.id.select_icon);
			RelativeLayout file_img_bglayout = (RelativeLayout) convertview.findViewById(R.id.file_img_bglayout);
			convertview.setBackgroundResource(R.drawable.listview_selector);
			file_img_bglayout.setBackgroundResource(R.color.nullcolor);
			// Check icons show on every row while multi-select is on.
			if (isMutilSelected) {
				select_icon.setVisibility(View.VISIBLE);
			} else {
				select_icon.setVisibility(View.GONE);
			}

			CloudFile cfile = arrayList.get(position);
			// Selected rows get the highlight background and white text; others go back to the
			// normal colour state lists.
			if (selectFiles.contains(cfile)) {
				select_check.setBackgroundColor(getActivity().getResources().getColor(R.color.select_on_color));
				select_icon.setBackgroundResource(R.drawable.item_selected);
				lab_file.setTextColor(Color.WHITE);
				lab_time.setTextColor(Color.WHITE);
				lab_size.setTextColor(Color.WHITE);
			} else {
				select_check.setBackgroundColor(getActivity().getResources().getColor(R.color.nullcolor));
				select_icon.setBackgroundResource(R.drawable.item_unselected);
				lab_file.setTextColor(getActivity().getResources().getColorStateList(R.color.cell_text_selector));
				lab_time.setTextColor(getActivity().getResources().getColorStateList(R.color.cell_subtext_selector));
				lab_size.setTextColor(getActivity().getResources().getColorStateList(R.color.cell_subtext_selector));
			}
			String name = cfile.name;
			lab_file.setText(name);
			// Provider rows get a fixed logo by position, in the same 0 to 6 order that click()
			// uses.
			if (cloudInterface instanceof CloudServer) {
				switch (position) {
				case 0:
					fileimage.setImageResource(R.drawable.dropbox);
					break;
				case 1:
					fileimage.setImageResource(R.drawable.skydrive);
					break;
				case 2:
					fileimage.setImageResource(R.drawable.gdrive);
					break;
				case 3:
					fileimage.setImageResource(R.drawable.box);
					break;
				case 4:
					fileimage.setImageResource(R.drawable.sybedor);
					break;
				case 5:
					fileimage.setImageResource(R.drawable.img_cloud_baidu);
					break;
				case 6:
					fileimage.setImageResource(R.drawable.img_cloud_vdisk);
					break;
				}
			} else {
				// Folders show no size; files show Util.longtoString of their length and an icon
				// picked by name, tested in this order so the first matching type wins.
				if (cfile.isDirectory) {
					fileimage.setImageResource(R.drawable.foldericon);
					lab_size.setText("");
				} else {
					lab_size.setText(Util.longtoString(cfile.length));
					if (Filetype.isMusicType(name)) {
						fileimage.setImageResource(R.drawable.musicicon);
					} else if (Filetype.isVideoType(name)) {
						fileimage.setImageResource(R.drawable.video);
					} else if (Filetype.isPhotoType(name)) {
						fileimage.setImageResource(R.drawable.photo);
						// Photo thumbnails are requested from the drive by position only when
						// showThumb is set; refreshWhenThumbChange redraws the lists when it is
						// called.
						if (ResourceManager.instance().showThumb) {
							file_img_bglayout.setBackgroundResource(R.drawable.thumb_bg);
							cloudInterface.getThumb(position, fileimage);
						}
					} else if (Filetype.isApkType(name)) {
						fileimage.setImageResource(R.drawable.apkicon);
					} else if (Filetype.isWordType(name)) {
						fileimage.setImageResource(R.drawable.word);
					} else if (Filetype.isExcelType(name)) {
						fileimage.setImageResource(R.drawable.excel);
					} else if (Filetype.isPdfType(name)) {
						fileimage.setImageResource(R.drawable.pdf);
					} else if (Filetype.isPptType(name)) {
						fileimage.setImageResource(R.drawable.ppt);
					} else if (Filetype.isTxtType(name)) {
						fileimage.setImageResource(R.drawable.txt);
					} else if (Filetype.iscompararatorType(name)) {
						fileimage.setImageResource(R.drawable.zip);
					} else {
						fileimage.setImageResource(R.drawable.unknow);
					}
				}
			}

			// Time uses the pattern yyyy-MM-dd HH:mm, or is blanked when the drive gave no date,
			// so a recycled cell does not keep an old time.
			if (cfile != null) {
				if (cfile.lastModified != null) {
					SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					String time = date.format(cfile.lastModified);
					lab_time.setText(time);
				} else {
					lab_time.setText("");
				}

			}
			RelativeLayout detail_layout = (RelativeLayout) convertview.findViewById(R.id.detail_layout);
			// The size and time area is hidden for provider rows.
			if (cloudInterface instanceof CloudServer) {
				detail_layout.setVisibility(View.GONE);
			} else {
				detail_layout.setVisibility(View.VISIBLE);
			}
			return convertview;
		}
	}

	/**
	 * Redraws both views after reloading arrayList from the drive.
	 */
	@Override
	public void refreshWhenThumbChange() {
		allnotify();
	}

	private class BoxGridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return arrayList.size();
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
		 * Grid cells show only name, icon and selection state; like the list cells, each recycled
		 * cell is reset in full.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.gridview_cell, null);
			}
			TextView lab_fileName = (TextView) convertView.findViewById(R.id.filename);
			ImageView fileimageView = (ImageView) convertView.findViewById(R.id.fileicon);
			RelativeLayout bgLayout = (RelativeLayout) convertView.findViewById(R.id.bglayout);
			ImageView select_icon = (ImageView) convertView.findViewById(R.id.select_icon);

			RelativeLayout file_img_bglayout = (RelativeLayout) convertView.findViewById(R.id.file_img_bglayout);
			convertView.setBackgroundResource(R.drawable.listview_selector);

			file_img_bglayout.setBackgroundResource(R.color.nullcolor);
			if (isMutilSelected) {
				select_icon.setVisibility(View.VISIBLE);
			} else {
				select_icon.setVisibility(View.GONE);
			}

			CloudFile cfile = arrayList.get(position);

			String name = cfile.name;

			lab_fileName.setText(name);

			if (selectFiles.contains(cfile)) {
				bgLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.select_on_color));
				select_icon.setBackgroundResource(R.drawable.item_selected);
				lab_fileName.setTextColor(Color.WHITE);
			} else {
				bgLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.nullcolor));
				select_icon.setBackgroundResource(R.drawable.item_unselected);
				lab_fileName.setTextColor(getActivity().getResources().getColorStateList(R.color.cell_text_selector));
			}

			if (cloudInterface instanceof CloudServer) {
				switch (position) {
				case 0:
					fileimageView.setImageResource(R.drawable.dropbox);
					break;
				case 1:
					fileimageView.setImageResource(R.drawable.skydrive);
					break;
				case 2:
					fileimageView.setImageResource(R.drawable.gdrive);
					break;
				case 3:
					fileimageView.setImageResource(R.drawable.box);
					break;
				case 4:
					fileimageView.setImageResource(R.drawable.sybedor);
					break;
				case 5:
					fileimageView.setImageResource(R.drawable.img_cloud_baidu);
					break;
				case 6:
					fileimageView.setImageResource(R.drawable.img_cloud_vdisk);
					break;
				}
			} else {
				if (cfile.isDirectory) {
					fileimageView.setImageResource(R.drawable.foldericon);
				} else {
					lab_fileName.setText(name);
					if (Filetype.isMusicType(name)) {
						fileimageView.setImageResource(R.drawable.musicicon);
					} else if (Filetype.isVideoType(name)) {
						fileimageView.setImageResource(R.drawable.video);
					} else if (Filetype.isPhotoType(name)) {
						fileimageView.setImageResource(R.drawable.photo);
						if (ResourceManager.instance().showThumb) {
							file_img_bglayout.setBackgroundResource(R.drawable.thumb_bg);
							cloudInterface.getThumb(position, fileimageView);
						}
					} else if (Filetype.isApkType(name)) {
						fileimageView.setImageResource(R.drawable.apkicon);
					} else if (Filetype.isWordType(name)) {
						fileimageView.setImageResource(R.drawable.word);
					} else if (Filetype.isExcelType(name)) {
						fileimageView.setImageResource(R.drawable.excel);
					} else if (Filetype.isPdfType(name)) {
						fileimageView.setImageResource(R.drawable.pdf);
					} else if (Filetype.isPptType(name)) {
						fileimageView.setImageResource(R.drawable.ppt);
					} else if (Filetype.isTxtType(name)) {
						fileimageView.setImageResource(R.drawable.txt);
					} else if (Filetype.iscompararatorType(name)) {
						fileimageView.setImageResource(R.drawable.zip);
					} else {
						fileimageView.setImageResource(R.drawable.unknow);
					}
				}
			}
			return convertView;
		}
	};

	/**
	 * Compares canonical paths, so '..' segments and symbolic links are resolved before the prefix
	 * test, and a separator is added so a sibling such as /tmpx does not count as inside /tmp. For
	 * base /tmp and path /tmp/../etc/a the target is /etc/a, which does not start with /tmp/, so
	 * the result is false; an IOException while resolving also gives false.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Builds the list for ImageViewActivity: every file whose name is a photo type, in folder
	 * order, each tagged with this drive's fromWhere.
	 */
	private List<OFile> getAllPictureFiles(List<CloudFile> files) {
		List<OFile> tempList = new ArrayList<OFile>();
		for (CloudFile file : files) {
			if (Filetype.isPhotoType(file.name)) {
				OFile oFile = new OFile(file);
				oFile.FromWhere = cloudInterface.fromWhere();
				tempList.add(oFile);
			}
		}
		return tempList;
	}

	/**
	 * Finds the tapped photo by path and returns 0 when no entry matches, so the viewer then opens
	 * on the first photo.
	 */
	private int indexOfArray(CloudFile file, List<OFile> files) {
		int i = 0;
		for (; i < files.size(); i++) {
			if (file.path.equals(files.get(i).path)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Messages are dropped once the fragment is detached, since the views and getString need an
	 * attached activity.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isAdded() == false || getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case LOAD_SUCC:
				allnotify();
				updateTitle();
				stopLoading();
				break;

			case LOAD_FAILED:
				stopLoading();
				showErrorDialog(getString(R.string.query_failed));
				break;
			case PROGRESS_DETAIL_UPDATE:
				if (detail_message != null) {
					lab_detail.setText(detail_message);
				}
				break;
			// Shows bytes as current/total and a percentage; for 250 of 1000 bytes progress is
			// 0.25 × 100 = 25. With totalLength 0 the text and percentage are skipped and the bar
			// keeps its previous value.
			case PROGRESS_UPDATE:
				if (totalLength != 0) {
					lab_message.setText((long) currentLength + "/" + totalLength);
					progress = (int) (((double) currentLength / (double) totalLength) * 100);
				}
				mProgress.setProgress(progress);
				break;

			}
		}
	};

	/**
	 * The parameter shadows the field, and the field is replaced only in onComplete, so a failed
	 * login or listing leaves the fragment on the provider list.
	 */
	private void loadServerData(final CloudInterface cloudInterface) {
		if (cloudInterface.isLogin()) {
			startLoading();
			cloudInterface.listFile(-1, new CloudOperationListener() {

				@Override
				public void onComplete() {
					// The source is switched before init_paste_info and the menu rebuild, since
					// both read cloudInterface to decide what to show.
					CloudFragment.this.cloudInterface = cloudInterface;
					init_paste_info();

					getActivity().supportInvalidateOptionsMenu();
					handler.sendEmptyMessage(LOAD_SUCC);
				}

				@Override
				public void onError() {
					handler.sendEmptyMessage(LOAD_FAILED);
				}
			});
		} else {
			// Not logged in yet: once authentication completes, the same listing runs as in the
			// branch above.
			cloudInterface.login(new CloudAuthListener() {

				@Override
				public void onAuthError() {
				}

				@Override
				public void onAuthComplete() {
					startLoading();
					cloudInterface.listFile(-1, new CloudOperationListener() {

						@Override
						public void onComplete() {
							CloudFragment.this.cloudInterface = cloudInterface;
							init_paste_info();

							getActivity().supportInvalidateOptionsMenu();
							handler.sendEmptyMessage(LOAD_SUCC);
						}

						@Override
						public void onError() {
							handler.sendEmptyMessage(LOAD_FAILED);
						}
					});
				}
			});
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returns true when back is handled here; on the provider list it returns false so the
		// host can handle it.
		boolean eat = true;
		if (!(cloudInterface instanceof CloudServer)) {
			if (isMutilSelected) {
				cancel_select();
			} else {
				startLoading();
				// returnToParent reports at once whether a parent exists; the parent's listing
				// arrives later through handler.
				boolean hasParent = cloudInterface.returnToParent(new CloudOperationListener() {

					@Override
					public void onError() {
						handler.sendEmptyMessage(LOAD_FAILED);
					}

					@Override
					public void onComplete() {
						handler.sendEmptyMessage(LOAD_SUCC);
					}
				});
				// already at the drive root: go back to the server list
				if (!hasParent) {
					cloudInterface = new CloudServer(getActivity());
					getActivity().supportInvalidateOptionsMenu();
					init_paste_info();
					// LOAD_SUCC redraws from the new CloudServer's entries and sets the title from
					// it.
					handler.sendEmptyMessage(LOAD_SUCC);
				}
			}
		} else {
			eat = false;
		}
		return eat;
	}

	/**
	 * Sums sizes from DB records: type 0 uses its filesize directly; otherwise the children under
	 * its path are queried and added, recursing into type 1 children. A folder holding a 10-byte
	 * file and a subfolder with a 5-byte file gives 15; exceptions from the query reach the
	 * caller.
	 */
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

	/**
	 * Leaves multi-select: hides both menus, empties selectFiles and redraws, so the check icons
	 * disappear.
	 */
	private void cancel_select() {
		isMutilSelected = false;
		grid_dir_menu.setVisibility(View.GONE);
		more_dir_menu.setVisibility(View.GONE);
		isMutilSelected = false;
		selectFiles.clear();
		allnotify();
	}

	/**
	 * arrayList is reloaded from the drive before redrawing, so every change made through
	 * cloudInterface shows up; the empty placeholder appears when there are no entries.
	 */
	private void allnotify() {
		if (cloudInterface != null) {
			arrayList.clear();
			arrayList.addAll(cloudInterface.getFiles());
		}
		if (arrayList.size() > 0) {
			empty_imageLayout.setVisibility(View.GONE);
		} else {
			empty_imageLayout.setVisibility(View.VISIBLE);
		}
		listadapter.notifyDataSetChanged();
		gridadapter.notifyDataSetChanged();

	}

	/**
	 * Renames the first selected file by its path; after success the folder is re-listed and the
	 * selection cleared.
	 */
	protected void rename() {
		if (selectFiles.size() == 0) {
			Toast.makeText(getActivity(), getString(R.string.no_file_selected), Toast.LENGTH_SHORT).show();
		} else {
			CloudFile cFile = selectFiles.get(0);
			final String path = cFile.path;
			final String name = cFile.name;
			LayoutInflater picinflater = getActivity().getLayoutInflater();
			View layout = picinflater.inflate(R.layout.dialog_rename, (ViewGroup) getActivity().findViewById(R.id.dialog));
			final EditText name_txt = (EditText) layout.findViewById(R.id.name_txt);
			name_txt.setText(name);
			// Puts the cursor at the end of the prefilled name.
			name_txt.setSelection(name.length());
			Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.rename)).setView(layout)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String filename = name_txt.getText().toString();
							startLoading();
							cloudInterface.rename(path, filename, new CloudOperationListener() {

								@Override
								public void onError() {
									stopLoading();
									showErrorDialog(getString(R.string.rename_failed));
								}

								@Override
								public void onComplete() {
									cloudInterface.reQueryFile(new CloudOperationListener() {

										@Override
										public void onError() {
											showErrorDialog(getString(R.string.query_failed));
											stopLoading();
										}

										@Override
										public void onComplete() {
											cancel_select();
											allnotify();
											stopLoading();
										}
									});
								}
							});
							dialog.dismiss();
						}
					}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dialog.setCanceledOnTouchOutside(true);

			dialog.show();
		}
	}

	/**
	 * Asks for confirmation before deleteFile starts the chain; the loading view started here
	 * stops at the chain's end or its first failure.
	 */
	private void deleteFiles() {

		if (selectFiles.size() == 0) {
			Toast.makeText(getActivity(), getString(R.string.no_file_selected), Toast.LENGTH_SHORT).show();
		} else {
			Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.delete))
					.setMessage(getString(R.string.delete_confirm))

					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startLoading();
							deleteFile();
						}
					})
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dialog.setCanceledOnTouchOutside(true);

			dialog.show();
		}
	}

	// deletes the selected files one after another
	private void deleteFile() {
		// Each call deletes the first entry of selectFiles; on success that entry is removed and
		// the next call takes the new first one, so 3 selected files take 3 calls and a single
		// re-list at the end. On the first error the chain stops and the files not yet deleted
		// stay selected.
		CloudFile cFile = selectFiles.get(0);
		final String path = cFile.path;
		cloudInterface.deleteFile(path, new CloudOperationListener() {

			@Override
			public void onError() {
				stopLoading();
				showErrorDialog(getString(R.string.delete_failed));
			}

			@Override
			public void onComplete() {
				if (selectFiles.size() > 0) {
					selectFiles.remove(0);
				}
				if (selectFiles.size() == 0) {
					cloudInterface.reQueryFile(new CloudOperationListener() {

						@Override
						public void onError() {
							showErrorDialog(getString(R.string.query_failed));
							stopLoading();
						}

						@Override
						public void onComplete() {
							cancel_select();
							allnotify();
							stopLoading();
						}
					});
				} else {
					deleteFile();
				}

			}
		});
	}

	/**
	 * Fills the property dialog; the path label depends on fromWhere, and only for 1 and 5 is the
	 * file path appended. The time field is left unset when the file has no date.
	 */
	protected void showattribute(View view, CloudFile file) {
		LayoutInflater picinflater = getActivity().getLayoutInflater();
		View attrwindow = picinflater.inflate(R.layout.dialog_fileproperty, (ViewGroup) getActivity().findViewById(R.id.dialog));
		TextView file_name = (TextView) attrwindow.findViewById(R.id.file_name);
		TextView file_path = (TextView) attrwindow.findViewById(R.id.file_path);
		file_size = (TextView) attrwindow.findViewById(R.id.file_size);
		TextView file_time = (TextView) attrwindow.findViewById(R.id.file_time);
		if (file.isDirectory) {
			file_name.setText(file.name + "   (" + getString(R.string.folder) + ")");
		} else {
			file_name.setText(file.name);
		}
		file_size.setText(Util.longtoString(file.length));
		if (cloudInterface.fromWhere() == 1) {// DROPBOX
			file_path.setText("net://Dropbox" + file.path);
		} else if (cloudInterface.fromWhere() == 2) {// SKYDRIVE
			file_path.setText("net://SkyDrive");
		} else if (cloudInterface.fromWhere() == 5) {// SYBEDOR
			file_path.setText("net://Sybedor" + file.path);
		} else if (cloudInterface.fromWhere() == 3) {// GDRIVE
			file_path.setText("net://GoogleDrive");
		} else if (cloudInterface.fromWhere() == 4) {// BOX
			file_path.setText("net://Box");
		} else if (cloudInterface.fromWhere() == 8) {// BAIDU
			file_path.setText("net://Baidu");
		} else if (cloudInterface.fromWhere() == 9) {// SINAVD
			file_path.setText("net://SinaVD");
		}
		if (file.lastModified != null) {
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String time = date.format(file.lastModified);
			file_time.setText(time);
		}
		Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.fileproperty) + "\uff1a").setView(attrwindow)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();
	}

	// pastes the first entry of the copy list, then continues with the rest
	private void paste() {
		// Handles only the first entry of copy_list; each success removes it and calls paste()
		// again, and after the last one the folder is re-listed. The counter starts at 1: with
		// totalCount 3 and 3 entries left it reads 1/3, then 2/3, then 3/3.
		final OFile file = ResourceManager.copy_list.get(0);
		detail_message = getString(R.string.pasting_file) + (totalCount - ResourceManager.copy_list.size() + 1) + "/" + totalCount;
		handler.sendEmptyMessage(PROGRESS_DETAIL_UPDATE);
		// Entries from local storage (FromWhere 0) are uploaded from their path; for operationType
		// 1 the local file is deleted once its upload completes.
		if (file.FromWhere == 0) {
			cloudInterface.uploadFile(new File(file.path), new CloudOperationListener() {

				@Override
				public void onProgress(long finish, long total) {
					currentLength = finish;
					totalLength = total;
					handler.sendEmptyMessage(PROGRESS_UPDATE);
				}

				@Override
				public void onError() {
					// On failure the entries not yet pasted stay in copy_list and the paste bar is
					// refreshed from them.
					init_paste_info();
					stopProgressDialog();
					showErrorDialog(getString(R.string.paste_failed));
				}

				@Override
				public void onComplete() {
					if (ResourceManager.copy_list.size() != 0) {
						OFile _file = ResourceManager.copy_list.remove(0);
						if (_file.operationType == 1) {
							File boxfile = new File(_file.path);
							boxfile.delete();
						}
						if (ResourceManager.copy_list.size() == 0) {
							Toast.makeText(getActivity(), getString(R.string.paste_succ), Toast.LENGTH_SHORT).show();
							cloudInterface.reQueryFile(new CloudOperationListener() {

								@Override
								public void onError() {
									init_paste_info();
									showErrorDialog(getString(R.string.query_failed));
									stopProgressDialog();
								}

								@Override
								public void onComplete() {
									init_paste_info();
									allnotify();
									stopProgressDialog();
								}
							});
						} else {
							paste();
						}
					}
				}
			});
		} else if (file.FromWhere == cloudInterface.fromWhere()) {
			// Same drive: operationType 1 becomes a move on the drive and anything else a copy;
			// both follow the same remove-and-continue steps as the upload.
			if (file.operationType == 1) {
				// 相同网盘的移动
				cloudInterface.moveFile(file, new CloudOperationListener() {

					@Override
					public void onProgress(long finish, long total) {
						currentLength = finish;
						totalLength = total;
						handler.sendEmptyMessage(PROGRESS_UPDATE);
					}

					@Override
					public void onError() {
						init_paste_info();
						stopProgressDialog();
						showErrorDialog(getString(R.string.paste_failed));
					}

					@Override
					public void onComplete() {
						if (ResourceManager.copy_list.size() != 0) {
							ResourceManager.copy_list.remove(0);
							if (ResourceManager.copy_list.size() == 0) {
								Toast.makeText(getActivity(), getString(R.string.paste_succ), Toast.LENGTH_SHORT).show();
								cloudInterface.reQueryFile(new CloudOperationListener() {

									@Override
									public void onError() {
										init_paste_info();
										showErrorDialog(getString(R.string.query_failed));
										stopProgressDialog();
									}

									@Override
									public void onComplete() {
										init_paste_info();
										allnotify();
										stopProgressDialog();
									}
								});
							} else {
								paste();
							}
						}
					}
				});
			} else {
				// 相同网盘的复制
				cloudInterface.copyFile(file, new CloudOperationListener() {

					@Override
					public void onProgress(long finish, long total) {
						currentLength = finish;
						totalLength = total;
						handler.sendEmptyMessage(PROGRESS_UPDATE);
					}

					@Override
					public void onError() {
						init_paste_info();
						stopProgressDialog();
						showErrorDialog(getString(R.string.paste_failed));
					}

					@Override
					public void onComplete() {
						if (ResourceManager.copy_list.size() != 0) {
							ResourceManager.copy_list.remove(0);
							if (ResourceManager.copy_list.size() == 0) {
								Toast.makeText(getActivity(), getString(R.string.paste_succ), Toast.LENGTH_SHORT).show();
								cloudInterface.reQueryFile(new CloudOperationListener() {

									@Override
									public void onError() {
										init_paste_info();
										showErrorDialog(getString(R.string.query_failed));
										stopProgressDialog();
									}

									@Override
									public void onComplete() {
										init_paste_info();
										allnotify();
										stopProgressDialog();
									}
								});
							} else {
								paste();
							}
						}
					}
				});
			}
		} else {
			// Entries from another drive land here and end the paste with an error dialog, leaving
			// copy_list as it is.
			init_paste_info();
			stopProgressDialog();
			showErrorDialog(getString(R.string.unkown_error));

		}

	}

	@Override
	protected void updata_sortview(int sort_type) {
		// Remembered so the next sort dialog opens on this choice; the drive sorts and allnotify
		// reloads the sorted list.
		curSortType = sort_type;
		cloudInterface.updateSort(sort_type);
		allnotify();
	}

}
