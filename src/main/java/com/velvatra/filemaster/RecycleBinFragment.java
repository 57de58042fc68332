/*
 * Shows the recycle bin as a selectable list of recycled entries read from DB, and lets the user
 * restore or permanently delete the selection. arraylist holds the loaded entries and selectlist
 * holds the chosen ones. Taps toggle membership, and the bottom bar with restore and delete is
 * shown while the selection is non-empty. Restore and delete run on a worker thread, remove the DB
 * rows, then post DELETE_SUCC to localhandler, which clears the selection, reloads the list and
 * stops the loading indicator. The options menu adds refresh, sort, clean-all and restore-all, and
 * curSortType is kept so every reload reapplies the chosen order.
 */
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvatra.common.AnimationController;
import com.velvatra.common.DB;
import com.velvatra.common.GetviewForAdapter;
import com.velvatra.common.RecycleComparator;
import com.velvatra.common.RecycleFile;
import com.velvatra.common.Util;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RecycleBinFragment extends CommonFragment{
	
	private RecycleListAdapter listadapter;
	private ListView recycle_listview;
	private LinearLayout empty_layout;
	private RelativeLayout bottom_layout;
	private LinearLayout restoreLayout;
	private LinearLayout deleteLayout;
	/**
	 * Sort code reapplied by updata_sortview on every reload; 408 picks
	 * RecycleComparator.updateSort for the first load, and codes 401 to 408 each map to one case
	 * of that switch.
	 */
	private int curSortType = 408;
	public RecycleBinFragment() {}
	
	/**
	 * Entries loaded from DB, in display order; the adapter reads rows straight from this list by
	 * position.
	 */
	private ArrayList<RecycleFile> arraylist = new ArrayList<RecycleFile>();
	/**
	 * Entries chosen by the user, matched against arraylist with contains and remove, so
	 * membership depends on RecycleFile equality. The worker threads in restorecycle and
	 * deleterecycle also read and clear it.
	 */
	private ArrayList<RecycleFile> selectlist = new ArrayList<RecycleFile>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_recycle, container, false);
		
		//アニメーション
		AnimationController animationController = new AnimationController();
		animationController.fadeIn(rootView, 100, 0);
		
		// init must run before getdata, because getdata sets visibility on empty_layout and
		// bottom_layout, which init looks up.
		init(rootView);
		getdata();
		return rootView;
	}
	
	private void init(View view) {
		recycle_listview = (ListView) view.findViewById(R.id.app_listview);
		listadapter = new RecycleListAdapter();
		recycle_listview.setAdapter(listadapter);
		recycle_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				click(position);
			}
		});
		recycle_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				longClick(position);
				// Returning true consumes the long press, so onItemClick does not also fire and
				// toggle the row a second time.
				return true;
			}
		});
		
		empty_layout = (LinearLayout) view.findViewById(R.id.empty_layout);
		bottom_layout = (RelativeLayout) view.findViewById(R.id.bottom_layout);
		deleteLayout = (LinearLayout) view.findViewById(R.id.deleteLayout);
		restoreLayout = (LinearLayout) view.findViewById(R.id.restoreLayout);
		restoreLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				restorecycle();
			}
		});
		deleteLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Delete goes through a confirm dialog, while restore runs at once.
				showdeletedialog(getString(R.string.delete));
			}
		});
	}
	
	/**
	 * Moves each selected entry from its recycle path back to its original path on a worker
	 * thread. A rename is tried first. When it fails, a folder is copied and the recycled copy
	 * deleted only if the destination then exists, and a file is copied. Restored file paths are
	 * gathered in templist and handed to Util.updataSystemSql at the end.
	 */
	private void restorecycle(){
		startLoading();
		new Thread(){
			public void run(){
				List<String> templist = new ArrayList<String>();
				for(int i=0;i<selectlist.size();i++){
					File file = new File(selectlist.get(i).recyclepath);
					File newFile = new File(selectlist.get(i).frompath);
					if(file.isDirectory()){
						//ディレクトリ
						boolean isCutSucc = file.renameTo(newFile);
						if(!isCutSucc){
							//リネーム不可能時、コピーモードで行う
							Util.copyFolder(getActivity(), selectlist.get(i).recyclepath,selectlist.get(i).frompath, true, templist,null);
							if (newFile.exists()) {
								Util.deleteFileOrDirectory(getActivity(),selectlist.get(i).recyclepath);
							}
						}else{
							// A renamed folder is rescanned by its restored path instead of being
							// added to templist.
							Util.ScanFolder(getActivity(), selectlist.get(i).frompath);
						}
					}else{
						//ファイル
						boolean isCutSucc = file.renameTo(newFile);
						if (!isCutSucc) {
							//リネーム不可能時、コピーモードで行う
							boolean isCopySucc = Util.copyFile(getActivity(), selectlist.get(i).recyclepath,selectlist.get(i).frompath, true, null);
							if(isCopySucc){
								templist.add(selectlist.get(i).frompath);
							}
						}else{
							Util.removefile(file);
							templist.add(selectlist.get(i).frompath);
							}
						}
					// The DB row is dropped only when the original path exists afterwards, so an
					// entry whose rename and copy both failed stays listed.
					if(newFile.exists()){
						DB.instance().deleteRecycle(selectlist.get(i).id);
					}
				}
				selectlist.clear();
				String[] paths = templist.toArray(new String[templist.size()]);
				Util.updataSystemSql(getActivity(), paths);
				// UI work goes back through localhandler because this code runs off the main
				// thread.
				localhandler.sendEmptyMessage(DELETE_SUCC);
			}
		}.start();
	}

	/**
	 * Asks for confirmation before deleterecycle runs; cancelling or touching outside the dialog
	 * deletes nothing and keeps the selection.
	 */
	protected void showdeletedialog(String title) {
		Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(getString(R.string.delete_confirm))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleterecycle();
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Permanently removes each selected entry from disk on a worker thread and drops its DB row
	 * whatever the file calls return, then posts DELETE_SUCC.
	 */
	private void deleterecycle() {
		startLoading();
		new Thread(){
			public void run(){
				for(int i=0;i<selectlist.size();i++){
					File file = new File(selectlist.get(i).recyclepath);
					if(file.isDirectory()){
						//ディレクトリ
						Util.deleteFileOrDirectory(getActivity(),selectlist.get(i).recyclepath);
					}else{
						Util.removefile(file);
						Util.deleteFile(getActivity(), file);
					}
					//DBから削除
					DB.instance().deleteRecycle(selectlist.get(i).id);
				}
				selectlist.clear();
				localhandler.sendEmptyMessage(DELETE_SUCC);
			}
		}.start();
	}
	protected final int DELETE_SUCC = 0;
	/**
	 * Created with no looper argument, so it binds to the thread that builds the fragment and
	 * handleMessage runs there, not on the worker threads. DELETE_SUCC is shared by restore and
	 * delete.
	 */
	protected Handler localhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DELETE_SUCC:
				// Selection is cleared before refresh so the reloaded rows all draw unselected and
				// the bottom bar stays hidden.
				cancel_select();
				refresh();
				stopLoading();
				break;
			}
		}
	};
	
	private void adapter_notify() {
		listadapter.notifyDataSetChanged();
	}
	
	private void getdata() {
		// refresh clears arraylist before this call; on the first load the field is still empty.
		DB.instance().queryRecycleFiles(arraylist);
		if(arraylist.size() == 0){
			empty_layout.setVisibility(View.VISIBLE);
		}else{
			empty_layout.setVisibility(View.GONE);
		}
		// The bar is hidden on every load, and each caller that reloads clears selectlist
		// alongside.
		bottom_layout.setVisibility(View.GONE);
		// Reapplies the current sort, which also notifies the adapter, so no separate notify is
		// needed here.
		updata_sortview(curSortType);
	}
	 
	protected void refresh() {
		arraylist.clear();
		getdata();
	}
	
	private void click(int position){
		RecycleFile file = arraylist.get(position);
		// Example: with one entry selected, tapping it again empties selectlist and cancel_select
		// hides the bar. Tapping a second entry makes the size 2 and leaves the bar as it is.
		if(selectlist.contains(file)){
			selectlist.remove(file);
			if(selectlist.size() == 0){
				cancel_select();
			}
		}else{
			selectlist.add(file);
			if(selectlist.size() == 1){
				bottom_layout.setVisibility(View.VISIBLE);
			}
		}
		adapter_notify();
	}
	
	private void longClick(int position){
		click(position);
	}
	
	private void cancel_select() {
		selectlist.clear();
		bottom_layout.setVisibility(View.GONE);
		adapter_notify();
	}
	
	public boolean onBackPressed() {
		return false;
	}

	public void onResume() {
		super.onResume();
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * The code is stored first so later reloads reuse it; an unknown code is still stored and
	 * leaves the list in loaded order.
	 */
	protected void updata_sortview(int sort_type) {
		curSortType = sort_type;
		switch (sort_type) {
		case 401:
			RecycleComparator.upnameSort(arraylist);
			break;
		case 402:
			RecycleComparator.downnameSort(arraylist);
			break;
		case 403:
			RecycleComparator.uptypeSort(arraylist);
			break;
		case 404:
			RecycleComparator.downtypeSort(arraylist);
			break;
		case 405:
			RecycleComparator.upsizeSort(arraylist);
			break;
		case 406:
			RecycleComparator.downsizeSort(arraylist);
			break;
		case 407:
			RecycleComparator.downdateSort(arraylist);
			break;
		case 408:
			RecycleComparator.updateSort(arraylist);
			break;
		}
		adapter_notify();
	}
	
		
	//オプションメニュー
	public void onCreateOptionMenu(Menu menu) {
		// getString needs the fragment attached to an activity, so menus requested while detached
		// are skipped.
		if(!isAdded()) return;
		// Clearing first keeps repeated calls from stacking duplicate items; the ids 306, 303, 309
		// and 310 are the cases handled in topmenu_control.
		menu.clear();
		menu.add(0, 306, 1, getString(R.string.refresh))
				.setIcon(R.drawable.refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 303, 2, getString(R.string.sort))
				.setIcon(R.drawable.main_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 309, 3, getString(R.string.clean_recycle))
				.setIcon(R.drawable.box_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 310, 4, getString(R.string.restore_allrecycle))
				.setIcon(R.drawable.box_restore).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
}
	
	
	protected void topmenu_control(int num) {
		switch (num) {
		case 306: // refresh
			cancel_select();
			refresh();
			break;
		case 303: // sort
			showsortdialog(curSortType);
			break;
		case 309: // clean recycle bin
			// The whole list is selected, then the normal confirm-and-delete path runs. The bottom
			// bar is shown when anything is selected.
			selectlist.clear();
			selectlist.addAll(arraylist);
			if(selectlist.size() > 0){
				bottom_layout.setVisibility(View.VISIBLE);
			}
			adapter_notify();
			showdeletedialog(getString(R.string.clean_recycle));
			break;
		case 310: // restore all
			selectlist.clear();
			selectlist.addAll(arraylist);
			// Every entry is selected and restored straight away, with no confirm dialog.
			restorecycle();
			break;
		}
	}


	//リストのアダプタ
	protected class RecycleListAdapter extends BaseAdapter {
		public int getCount() {
			return arraylist.size();
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.recycle_listview_cell, null);
			}
			// Each label variable is bound to a view id of another name; the texts set below
			// follow the variable names, not the ids.
			ImageView fileimage = (ImageView) convertView.findViewById(R.id.app_icon);
			TextView lab_file = (TextView) convertView.findViewById(R.id.lab_file);
			TextView lab_path = (TextView) convertView.findViewById(R.id.lab_time);
			TextView lab_time = (TextView) convertView.findViewById(R.id.lab_size);
			TextView lab_size = (TextView) convertView.findViewById(R.id.lab_version);
			ImageView select_icon = (ImageView) convertView.findViewById(R.id.select_icon);
			RelativeLayout select_check = (RelativeLayout) convertView.findViewById(R.id.select_check);
			RelativeLayout file_img_bglayout = (RelativeLayout) convertView.findViewById(R.id.file_img_bglayout);
			
			// Rows are reused, so this reset and both selection branches below set every
			// background and colour, clearing whatever an earlier row left.
			file_img_bglayout.setBackgroundResource(R.color.nullcolor);
			
			RecycleFile file = arraylist.get(position);
			if (selectlist.contains(file)) {
				select_check.setBackgroundColor(getResources().getColor(R.color.select_on_color));
				select_icon.setBackgroundResource(R.drawable.item_selected);
				lab_file.setTextColor(Color.WHITE);
				lab_time.setTextColor(Color.WHITE);
				lab_size.setTextColor(Color.WHITE);
				lab_path.setTextColor(Color.WHITE);
			} else {
				select_check.setBackgroundResource(R.drawable.listview_selector);
				select_icon.setBackgroundResource(R.drawable.item_unselected);
				lab_file.setTextColor(getResources().getColorStateList(R.color.cell_text_selector));
				lab_time.setTextColor(getResources().getColorStateList(R.color.cell_subtext_selector));
				lab_path.setTextColor(getResources().getColorStateList(R.color.cell_subtext_selector));
				lab_size.setTextColor(getResources().getColorStateList(R.color.cell_text_selector));
			}
			
			lab_file.setText(file.name);
			File mfile = new File(file.recyclepath);
			// This size is replaced below: cleared for folders and set again for files.
			lab_size.setText(Util.longtoString(mfile.length()));
			
			lab_path.setText(getString(R.string.recycle_frompath) + file.frompath);
			
			// Year-month-day with 24-hour time to the minute, applied to the recycletime stored
			// for the entry.
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String time = date.format(file.recycletime);
			lab_time.setText(getString(R.string.recycle_recycletime) + time);
			
			if (mfile.isDirectory()) {
				fileimage.setImageResource(R.drawable.foldericon);
				lab_size.setText("");
			} else {
				long filesize = mfile.length();
				lab_size.setText(Util.longtoString(filesize));
				// The icon for a file is left to GetviewForAdapter, given the row's icon views and
				// the recycled file.
				GetviewForAdapter view = new GetviewForAdapter(getActivity(),file_img_bglayout,fileimage);
				view.setView(mfile);
			}
			return convertView;
		}
	}
}
