/*
 * Shows a screen for sending files over Wi-Fi: the user picks target devices found on the network
 * and picks files and apps, then the selection goes to the shared transfer object in
 * ResourceManager. onCreateView builds the hint texts and wires up the two lists, the add button
 * and the send area, then calls getservers. getservers checks for a local IP, starts receiving
 * broadcasts, registers this fragment as the host callback and fills the device list, which
 * hostUpdate later refreshes. Selected files and apps live in static lists that outlive the
 * fragment; onResume and the delete buttons redraw the file list from them. sendFiles merges both
 * lists, needs at least one file and one host, and otherwise shows warning hints.
 */
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.velvatra.common.AppInfo;
import com.velvatra.common.GetviewForAdapter;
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

public class FileTransferFragment extends CommonFragment implements FindHostCallback
{
	/**
	 * Built again by each showchoosedialog call; the grid's click handler dismisses it through
	 * this field, so it is assigned before the dialog is shown.
	 */
	private AlertDialog mChooseDialog = null;
	private LinearLayout nophones_layout;
	private ListView transferphones_list;
	private ListView transferfiles_list;
	private ImageView img_choosefiles;
	private Button btn_addfiles;
	private LinearLayout sendto_layout;
	/**
	 * Snapshot of the values in WifiFileTrans.hostArray, rebuilt by getservers and hostUpdate;
	 * list positions in the device adapter and its click listener index into it.
	 */
	private ArrayList<HostInfo> hostList = new ArrayList<HostInfo>();
	/**
	 * Static, so selections are shared by all instances and kept when the view is recreated; in
	 * the file list, files come before apps.
	 */
	public  static ArrayList<File> selectFiles =  new ArrayList<File>();	
	public  static List<AppInfo> selectApps =  new ArrayList<AppInfo>();
	/**
	 * Toggled by taps on the device list; contains and remove rely on HostInfo equality, so a host
	 * stays checked after a refresh only if the new entry is equal to the old one.
	 */
	private ArrayList<HostInfo> selectHosts = new ArrayList<HostInfo>();
	private WifiListAdapter host_Adapter;
	private FileListAdapter file_Adapter;
	private View cellview;
	private ImageView img01;
	private ImageView img02;
	private TextView text01;
	private TextView text02;
	/**
	 * The normal hints colour only the step prefix ("1." or "2."); the warning variants pass the
	 * whole string as the key text instead.
	 */
	private SpannableStringBuilder style01;
	private SpannableStringBuilder style02;
	private SpannableStringBuilder style01_warning;
	private SpannableStringBuilder style02_warning;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_filetransfer, container, false);
		style01 = Util.gettextstyle(getString(R.string.transfer_text01),"1.",getResources().getColor(R.color.whats_textkey_color));
		style02 = Util.gettextstyle(getString(R.string.transfer_text02),"2.",getResources().getColor(R.color.whats_textkey_color));
		style01_warning= Util.gettextstyle(getString(R.string.transfer_text01),getString(R.string.transfer_text01),getResources().getColor(R.color.whats_textkey_color));
		style02_warning = Util.gettextstyle(getString(R.string.transfer_text02),getString(R.string.transfer_text02),getResources().getColor(R.color.whats_textkey_color));
		cellview = rootView.findViewById(R.id.cellview);
		text01 = (TextView) cellview.findViewById(R.id.text01);
		text02 = (TextView) cellview.findViewById(R.id.text02);
		text01.setText(style01);
		text02.setText(style02);
		img01 = (ImageView) cellview.findViewById(R.id.img01);
		img02 = (ImageView) cellview.findViewById(R.id.img02);
		transferphones_list = (ListView) cellview.findViewById(R.id.transferphones_list);
		host_Adapter = new WifiListAdapter();
		transferphones_list.setAdapter(host_Adapter);
		// A tap toggles the host in selectHosts. Adding a host also clears the step-one warning,
		// but removing the last host does not bring the warning back.
		transferphones_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				HostInfo hostInfo = hostList.get(position);
				if (selectHosts.contains(hostInfo))
				{
					selectHosts.remove(hostInfo);
				} else
				{
					selectHosts.add(hostInfo);
					if (img01.isShown()) {
						img01.setVisibility(View.GONE);
						text01.setText(style01);
					}
				}
				host_Adapter.notifyDataSetChanged();
			}
		});
		transferfiles_list = (ListView) cellview.findViewById(R.id.transferfiles_list);
		file_Adapter = new FileListAdapter();
		transferfiles_list.setAdapter(file_Adapter);
		img_choosefiles = (ImageView) cellview.findViewById(R.id.img_choosefiles);
		btn_addfiles = (Button) cellview.findViewById(R.id.btn_addfiles);
		btn_addfiles.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				showchoosedialog();
			}
		});
		nophones_layout = (LinearLayout) cellview.findViewById(R.id.nophones_layout);
		sendto_layout = (LinearLayout) rootView.findViewById(R.id.sendto_layout);
		sendto_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFiles();
			}
		});
		// Runs last because it touches nophones_layout and host_Adapter, which must already exist.
		getservers();
		return rootView;
	}
	
	/**
	 * Sends only when the Wi-Fi flag is set; otherwise the no-Wi-Fi dialog is shown. Files are
	 * copied into a new list so the app paths can be appended without changing selectFiles. With
	 * at least one file and one host, the files go to wifiTrans.sendFile; if that returns false, a
	 * toast appears and nothing else happens. If selectHost also succeeds, the task screen opens.
	 * If either side is empty, only the warning for that side is shown; for example, 2 files and
	 * no hosts turns on only the step-one warning.
	 */
	public void sendFiles(){
		if (ResourceManager.is_wifi_connected)
		{
			ArrayList<File> sendFiles = new ArrayList<File>();
			sendFiles.addAll(selectFiles);
			for (AppInfo appInfo : selectApps) {
				sendFiles.add(new File(appInfo.path));
			}
			if (sendFiles.size() != 0 && selectHosts.size() != 0 )
			{
				if(!ResourceManager.wifiTrans.sendFile(sendFiles, false)){
					Toast.makeText(getActivity(), getString(R.string.empty_file_folder), Toast.LENGTH_SHORT).show() ;
					return;
				}
				if (selectHosts != null && selectHosts.size() > 0) {
					MobclickAgent.onEvent(getActivity(), "TRANS_COUNT");
					if (ResourceManager.wifiTrans.selectHost(selectHosts)) {
						// Started through the activity with request code 101, the same code the
						// menu item uses, so the result reaches the activity and not this
						// fragment.
						getActivity().startActivityForResult(new Intent(getActivity(), FileTransferTaskActivity.class), 101);
					}
				}else {
					Toast.makeText(getActivity(), getString(R.string.no_person_selected), Toast.LENGTH_SHORT).show() ;
				}
			}else{
				if (sendFiles.size() == 0) {
					img02.setVisibility(View.VISIBLE);
					// The step-two warning is cleared again in updataUI once a file or app is
					// selected.
					text02.setText(style02_warning);
				}
				if (selectHosts.size() == 0) {
					img01.setVisibility(View.VISIBLE);
					text01.setText(style01_warning);
				}
			}
			return;
		}
		creatNoWiFiDialog();
	}

	public void getservers()
	{
		// A non-empty local IP sets the shared flag and starts receiving broadcasts. An empty IP
		// does not reset the flag, so a true value left from earlier still counts as connected.
		String locIp = WifiUtils.getHostIp();
		if (locIp.length() > 0)
		{
			ResourceManager.is_wifi_connected = true;
			ResourceManager.wifiTrans.recvBroadcast();
		}
		if (!ResourceManager.is_wifi_connected)
		{
			creatNoWiFiDialog();
		} else if (ResourceManager.is_wifi_connected)
		{
			// Registering here makes wifiTrans call hostUpdate when the host list changes;
			// onDestroyView removes the registration.
			ResourceManager.wifiTrans.findHostCallback = this;
			hostList.clear();
			// Takes the hosts already known at this point, so devices found before this screen
			// opened appear at once.
			hostList.addAll(WifiFileTrans.hostArray.values()) ;
			if (hostList.size() > 0)
			{
				nophones_layout.setVisibility(View.GONE);
			} else
			{
				nophones_layout.setVisibility(View.VISIBLE);
			}
			host_Adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Called from onResume and after each delete. Any selected file or app hides the choose-files
	 * image and restores the normal step-two hint; with none left, the image shows again. The
	 * adapter is refreshed in both cases.
	 */
	private void updataUI(){
		if(selectFiles.size() + selectApps.size() > 0){
			img_choosefiles.setVisibility(View.GONE);
			img02.setVisibility(View.GONE);
			text02.setText(style02);
		}else{
			img_choosefiles.setVisibility(View.VISIBLE);
		}
		file_Adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Invalidating the menu makes onCreateOptionMenu run again, so the task item is re-added
		// whenever this screen comes back.
		getActivity().supportInvalidateOptionsMenu();
		updataUI();
	}
	
	@Override
	public void onDestroyView()
	{
		// Clears the callback only if it still points to this fragment, so a newer instance that
		// has registered itself is not unhooked.
		if (ResourceManager.wifiTrans != null && ResourceManager.wifiTrans.findHostCallback == this)
		{
			ResourceManager.wifiTrans.findHostCallback = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onCreateOptionMenu(Menu menu)
	{
		if (isAdded())
		{
			// The menu is cleared first so that only the single item with id 314 remains;
			// topmenu_control reacts to the same id.
			menu.clear();
			menu.add(0, 314, 1, getString(R.string.tranfortask)).setIcon(R.drawable.filetransfertask).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	@Override
	protected void topmenu_control(int num)
	{
		if (num == 314)
		{
			getActivity().startActivityForResult(new Intent(getActivity(), FileTransferTaskActivity.class), 101);
		}
	}
	
	/**
	 * Builds a grid of eight fixed cells. Each position maps to one category in getView and to one
	 * target screen in the click handler, so both switches must change together. Cells 2 and 5
	 * drop their right divider, and cells 6 and 7 drop their bottom divider.
	 */
	protected void showchoosedialog()
	{
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.transfer_choose_dialog, null);
		GridView choose_list = (GridView) v.findViewById(R.id.choose_list);
		choose_list.setAdapter(new BaseAdapter()
		{
			@Override
			public boolean isEnabled(int position) {
				// the second storage cell is disabled when only one storage exists
				return !(ResourceManager.ExternalStoragepaths.size() == 1 && position == 7) && super.isEnabled(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// A fresh view is inflated for every cell and convertView is ignored; with eight
				// cells this is cheap.
				View view = inflater.inflate(R.layout.transfer_choose_cell, null);
				TextView text = (TextView) view.findViewById(R.id.text);
				ImageView icon = (ImageView) view.findViewById(R.id.icon);
				ImageView divider_right = (ImageView) view.findViewById(R.id.divider_right);
				ImageView divider_bottom = (ImageView) view.findViewById(R.id.divider_bottom);
				switch (position)
				{
					case 0:
						text.setText(getString(R.string.image));
						icon.setBackgroundResource(R.drawable.transfer_choose_photo);
						break;
					case 1:
						text.setText(getString(R.string.video));
						icon.setBackgroundResource(R.drawable.transfer_choose_video);
						break;
					case 2:
						text.setText(getString(R.string.audio));
						icon.setBackgroundResource(R.drawable.transfer_choose_music);
						divider_right.setVisibility(View.GONE);
						break;
					case 3:
						text.setText(getString(R.string.document));
						icon.setBackgroundResource(R.drawable.transfer_choose_document);
						break;
					case 4:
						text.setText(getString(R.string.apk));
						icon.setBackgroundResource(R.drawable.transfer_choose_apk);
						break;
					case 5:
						text.setText(getString(R.string.app));
						icon.setBackgroundResource(R.drawable.transfer_choose_app);
						divider_right.setVisibility(View.GONE);
						break;
					case 6:
						text.setText(getString(R.string.sdcard));
						icon.setBackgroundResource(R.drawable.transfer_choose_sdcard);
						divider_bottom.setVisibility(View.GONE);
						break;
					// With only one storage path, cell 7 keeps the layout's default text and icon,
					// and isEnabled blocks taps on it.
					case 7:
						if (ResourceManager.ExternalStoragepaths.size() > 1) {
							text.setText(getString(R.string.sdcard01));

							icon.setBackgroundResource(R.drawable.transfer_choose_sdcard);
						}
						divider_bottom.setVisibility(View.GONE);
						break;
					default:
						break;
				}
				return view;
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public Object getItem(int position)
			{
				return null;
			}

			@Override
			public int getCount()
			{
				return 8;
			}
		});
		choose_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(); 
				// The dialog is dismissed before anything is started, so it does not stay open
				// behind the new screen.
				mChooseDialog.dismiss();
				switch (position)
				{
					// Cases 0 to 4 open the file chooser with an empty DIRPATH and category codes
					// 1102 to 1106; cases 6 and 7 pass codes 1100 and 1101 together with a storage
					// path.
					case 0:
							
						intent.setClass(getActivity(), ChooseFilesActivity.class);
						intent.putExtra("MenuInfo.BOXCATE_", 1102);
						intent.putExtra("DIRPATH", "");
						intent.putExtra("SAFEBOX", false);
						startActivity(intent);
						break;
					case 1:
						intent.setClass(getActivity(), ChooseFilesActivity.class);
						intent.putExtra("MenuInfo.BOXCATE_", 1103);
						intent.putExtra("DIRPATH", "");
						intent.putExtra("SAFEBOX", false);
						startActivity(intent);
						break;
					case 2:
						intent.setClass(getActivity(), ChooseFilesActivity.class);
						intent.putExtra("MenuInfo.BOXCATE_", 1104);
						intent.putExtra("DIRPATH", "");
						intent.putExtra("SAFEBOX", false);
						startActivity(intent);
						break;
					case 3:
						intent.setClass(getActivity(), ChooseFilesActivity.class);
						intent.putExtra("MenuInfo.BOXCATE_", 1105);
						intent.putExtra("DIRPATH", "");
						intent.putExtra("SAFEBOX", false);
						startActivity(intent);
						break;
					case 4:
				
						intent.setClass(getActivity(), ChooseFilesActivity.class);
						intent.putExtra("MenuInfo.BOXCATE_", 1106);
						intent.putExtra("DIRPATH", "");
						intent.putExtra("SAFEBOX", false);
						startActivity(intent);
						break;
					case 5:
						startActivity(new Intent(getActivity(), ChooseAppsActivity.class));
						break;
					case 6:

						intent.setClass(getActivity(), ChooseFilesActivity.class);
						intent.putExtra("MenuInfo.BOXCATE_", 1100);
						// Requires at least one entry in ExternalStoragepaths; an empty list makes
						// get(0) throw.
						intent.putExtra("DIRPATH", ResourceManager.ExternalStoragepaths.get(0));
						intent.putExtra("SAFEBOX", false);
						startActivity(intent);
						break;
					case 7:
						// Checked again here as well as in isEnabled, so get(1) is never reached
						// with only one storage path.
						if (ResourceManager.ExternalStoragepaths.size() > 1) {
							intent.setClass(getActivity(), ChooseFilesActivity.class);
							intent.putExtra("MenuInfo.BOXCATE_", 1101);
							intent.putExtra("DIRPATH", ResourceManager.ExternalStoragepaths.get(1));
							intent.putExtra("SAFEBOX", false);
							startActivity(intent);
						}
						break;
					default:
						break;
				}
				
			}
		});
		builder.setView(v);
		mChooseDialog = builder.create();
		mChooseDialog.setCanceledOnTouchOutside(true);
		mChooseDialog.show();
	}

	@Override
	public void hostUpdate() {
		hostList.clear();
		// Same refresh as in getservers: rebuild from the shared map, toggle the empty-state
		// layout, redraw.
		hostList.addAll(WifiFileTrans.hostArray.values()) ;
		if (hostList.size() > 0)
		{
			nophones_layout.setVisibility(View.GONE);
		} else
		{
			nophones_layout.setVisibility(View.VISIBLE);
		}
		host_Adapter.notifyDataSetChanged();
	}
	
	/**
	 * Shows one row per hostList entry and inflates a new row on each call. getItem and getItemId
	 * carry no data; the click listener reads hostList by position instead.
	 */
	private class WifiListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		@Override
		public int getCount()
		{
			return hostList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		public WifiListAdapter()
		{
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			HostInfo host = hostList.get(position);
			View view = inflater.inflate(R.layout.filetransfer_server_cell, null);
			TextView lab_server = (TextView) view.findViewById(R.id.lab_server);
			TextView lab_ip = (TextView) view.findViewById(R.id.lab_ip);
			ImageView server_image = (ImageView) view.findViewById(R.id.server_img);
			CheckBox select_check = (CheckBox) view.findViewById(R.id.select_check);
			// The checkbox ignores taps so they reach the list's item listener, which changes
			// selectHosts; the box only mirrors that set.
			select_check.setClickable(false);
			if (selectHosts.contains(host))
			{
				select_check.setChecked(true);
			} else
			{
				select_check.setChecked(false);
			}
			lab_server.setText(host.device);
			lab_ip.setText("  (" + host.ip + ")");
			// deviceType must be non-null here. Only "ios", in any letter case, gets the Apple
			// icon; every other value gets the Android icon.
			if (host.deviceType.equalsIgnoreCase("ios"))
			{
				server_image.setImageResource(R.drawable.transport_apple);
			} else
			{
				server_image.setImageResource(R.drawable.transport_android);
			}
			return view;
		}
	}
	
	/**
	 * Row count is files plus apps. Positions below selectFiles.size() are files; the rest map to
	 * selectApps after subtracting that size.
	 */
	private class FileListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		public FileListAdapter()
		{
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount()
		{
			return selectFiles.size()+selectApps.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent)
		{
			View view = null;
			ImageView fileimage =null;
			// Reuses convertview. On reuse, the pending image load for the old row is cancelled so
			// a late image cannot land in the row now showing another item.
			if (convertview == null)
			{
				view = inflater.inflate(R.layout.transfer_filelist_cell, null);
				fileimage = (ImageView) view.findViewById(R.id.app_icon);
			}else{
				view = convertview;
				fileimage = (ImageView) view.findViewById(R.id.app_icon);
				ImageLoader.getInstance().cancelDisplayTask(fileimage);
			}
			TextView lab_file = (TextView) view.findViewById(R.id.lab_file);
			TextView lab_size = (TextView) view.findViewById(R.id.lab_size);
			RelativeLayout dele_layout = (RelativeLayout) view.findViewById(R.id.dele_layout);

			RelativeLayout file_img_bglayout = (RelativeLayout) view.findViewById(R.id.file_img_bglayout);
			// Backgrounds are reset on every bind, so a recycled row does not keep one set by an
			// earlier bind.
			view.setBackgroundResource(R.drawable.listview_selector);
			file_img_bglayout.setBackgroundResource(R.color.nullcolor);
			// files come first, selected apps follow
			if(position < selectFiles.size()){
				File file = selectFiles.get(position);
				// lastModified is in milliseconds and is shown as "yyyy-MM-dd HH:mm" in the
				// device's time zone. Folders show only this time; files also show their size.
				SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String time = date.format(Long.valueOf(file.lastModified()));
				if (file.isDirectory())
				{
					fileimage.setImageResource(R.drawable.foldericon);
					lab_size.setText(time);
				} else
				{
					long filesize = file.length();
					lab_size.setText(time+"  |  "+Util.longtoString(filesize));
					GetviewForAdapter view02 = new GetviewForAdapter(getActivity(), file_img_bglayout, fileimage);
					view02.setView(file);
				}
				lab_file.setText(file.getName());
				// The tag keeps the index from the moment of binding, and the click handler reads
				// it back; the list is rebuilt through updataUI after every delete, so the tags
				// stay current.
				dele_layout.setTag(position);
				dele_layout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Removes the file by value; updataUI then redraws the list and may show
						// the choose-files image again.
						File file = selectFiles.get((Integer) v.getTag());
						if(selectFiles.contains(file)){
							selectFiles.remove(file);
						}
						updataUI();
					}			
				});	
			}else{
				// Example: with 3 files and 2 apps, position 4 maps to selectApps.get(1).
				final AppInfo appinfo = selectApps.get(position - selectFiles.size());
				if (ResourceManager.instance().showThumb)
				{
					String localName = Util.md5(appinfo.path);
					String localPath = ResourceManager.TEMP_PATH + "/" + localName;
					if (new File(localPath).exists())
					{
						ImageLoader.getInstance().displayImage("file://" + localPath, fileimage, ResourceManager.instance().options);
					} else
					{
						ImageLoader.getInstance().cancelDisplayTask(fileimage);
						fileimage.setImageResource(R.drawable.apkicon);
					}
				} else
				{
					fileimage.setImageResource(R.drawable.apkicon);
				}
				lab_file.setText(appinfo.appName + "  (" + appinfo.versionName + ")");
				SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String time = date.format(Long.valueOf(appinfo.lastUpdateTime));
				File file = new File(appinfo.path);
				lab_size.setText(time+"  |  "+Util.longtoString(file.length()));
				// For app rows, the tag holds the index into selectApps, not the list position.
				dele_layout.setTag(position - selectFiles.size());
				dele_layout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						AppInfo appinfo = selectApps.get((Integer) v.getTag());
						if(selectApps.contains(appinfo)){
							selectApps.remove(appinfo);
						}
						updataUI();
					}			
				});	
			}
			return view;
		}
	}
	
}
