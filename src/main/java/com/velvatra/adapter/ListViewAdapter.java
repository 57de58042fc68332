/*
 * Binds the parent fragment's list of File objects to list rows showing name, modification time,
 * and optionally a size or child count plus an app label. The adapter holds the fragment's list,
 * so the fragment edits it and `updata` prunes it and redraws. Each `getView` reads the fragment's
 * `dir_isselected` flag and `dir_selected_list` to draw selection, and reads `ResourceManager`
 * flags to decide which details to show. Folders get folder icons and child counts, while other
 * files hand their icon to `GetviewForAdapter`.
 */
package com.velvatra.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvatra.common.AppDirNameDB;
import com.velvatra.common.GetviewForAdapter;
import com.velvatra.common.NoHideFileFilter;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemaster.LocalFileManagerFragment;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ListViewAdapter extends BaseAdapter {

	private Context context;
	private List<File> list;
	private LocalFileManagerFragment mParent;
	private LayoutInflater mInflater;
	/**
	 * Overwritten by the constructor; in `getView` the value 115 enables showing APK info in place
	 * of the time.
	 */
	private int mFrag_type = 115;
	/**
	 * Read once from the default locale at construction, so a later locale change does not affect
	 * this adapter.
	 */
	private boolean isChineseLanguage = true;

	public ListViewAdapter(Context mContext, LocalFileManagerFragment parent, int frag_type) {
		context = mContext;
		mParent = parent;
		// Holds the same list object as the fragment, so edits the fragment makes appear after
		// `notifyDataSetChanged`.
		list = parent.arraylist;
		mInflater = LayoutInflater.from(context);
		mFrag_type = frag_type;
		
		String l = Locale.getDefault().getLanguage();
		isChineseLanguage = ("zh".equalsIgnoreCase(l));

	}

	/**
	 * Runs `Util.clear_noexistdata` on the shared list before redrawing, so `getCount` and
	 * `getView` see the list as that call leaves it.
	 */
	public void updata() {
		Util.clear_noexistdata(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * Returns no item, and `getItemId` returns 0 for every row, so callers must index the
	 * fragment's list by position.
	 */
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ImageView fileimage;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_cell, null);
			fileimage = (ImageView) convertView.findViewById(R.id.app_icon);
		} else {
			fileimage = (ImageView) convertView.findViewById(R.id.app_icon);

			// A recycled row may still have an image load pending for the file it showed before,
			// so that load is cancelled before this position is bound.
			ImageLoader.getInstance().cancelDisplayTask(fileimage);

		}

		TextView lab_file = (TextView) convertView.findViewById(R.id.lab_file);
		TextView lab_time = (TextView) convertView.findViewById(R.id.lab_time);
		TextView lab_size = (TextView) convertView.findViewById(R.id.lab_size);
		TextView lab_extension = (TextView) convertView
				.findViewById(R.id.lab_msg);
		RelativeLayout select_check = (RelativeLayout) convertView
				.findViewById(R.id.select_check);
		ImageView select_icon = (ImageView) convertView
				.findViewById(R.id.select_icon);
		RelativeLayout file_img_bglayout = (RelativeLayout) convertView
				.findViewById(R.id.file_img_bglayout);
		RelativeLayout detail_layout = (RelativeLayout) convertView
				.findViewById(R.id.detail_layout);

		// Backgrounds and visibilities are reset on every bind because a recycled row keeps
		// whatever the previous position set.
		convertView.setBackgroundResource(R.drawable.listview_selector);
		file_img_bglayout.setBackgroundResource(R.color.nullcolor);

		if (mParent.dir_isselected)
			select_icon.setVisibility(View.VISIBLE);
		else
			select_icon.setVisibility(View.GONE);

		// When details are off the layout is hidden, so stale size and time text from a recycled
		// row stays invisible.
		if (ResourceManager.instance().showFileInfo) {
			detail_layout.setVisibility(View.VISIBLE);
		} else {
			detail_layout.setVisibility(View.GONE);

		}

		File file = (File) list.get(position);
		// Selected files get the highlight colour and white text; others get colour selectors so
		// pressed states still change the text.
		if (mParent.dir_selected_list.contains(file)) {
			select_check.setBackgroundColor(context.getResources().getColor(
					R.color.select_on_color));
			select_icon
					.setBackgroundResource(R.drawable.item_selected);
			lab_file.setTextColor(Color.WHITE);
			lab_time.setTextColor(Color.WHITE);
			lab_size.setTextColor(Color.WHITE);
		} else {
			select_check.setBackgroundColor(context.getResources().getColor(
					R.color.nullcolor));
			select_icon.setBackgroundResource(R.drawable.item_select_selector);
			lab_file.setTextColor(context.getResources().getColorStateList(
					R.color.cell_text_selector));
			lab_time.setTextColor(context.getResources().getColorStateList(
					R.color.cell_subtext_selector));
			lab_size.setTextColor(context.getResources().getColorStateList(
					R.color.cell_subtext_selector));
		}

		String time = "";
		// Formats to minute precision on a 24-hour clock; a new formatter is built for every row.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		time = formatter.format(file.lastModified());

		if (file.isDirectory()) {
			// A folder name starting with "." gets the hidden-folder icon.
			if (file.getName().startsWith(".")) {
				fileimage.setImageResource(R.drawable.foldericon_hide);
			} else {

				fileimage.setImageResource(R.drawable.foldericon);

			}

			if (ResourceManager.instance().showFileInfo) {

				// A null listing (the folder can't be listed) shows "(0)". Otherwise, with hidden
				// files shown, a folder with 3 entries shows "( 3 )"; with them hidden, only
				// entries passing `NoHideFileFilter` are counted.
				if (file.list() == null) {
					lab_size.setText("(0)");
				} else {
					if (ResourceManager.instance().displayHideFile) {
						lab_size.setText("( " + file.list().length + " )");
					} else {
						NoHideFileFilter filter = new NoHideFileFilter();
						File[] lists = file.listFiles(filter);
						if (lists == null)
							lab_size.setText("(0)");
						else
							lab_size.setText("( " + lists.length + " )");
					}
				}

				// With a Chinese locale and an existing `AppDirNameDB`, a known folder path
				// appends its name, giving the time, four spaces, then "(name)".
				if (isChineseLanguage
						&& AppDirNameDB.is_Exists(context) == true) {
					AppDirNameDB adnd = AppDirNameDB.instance(context);
					String appdirname = adnd.queryAppDirName(file
							.getAbsolutePath());
					if (appdirname != null) {
						lab_time.setText(time + "    (" + appdirname + ")");
					} else {
						lab_time.setText(time);
					}
				} else {
					lab_time.setText(time);
				}
				
				// `&&` binds tighter than `||`, so a parent of the first storage path's
				// Android/data always matches, and the second path's matches only when more than
				// one storage path exists; a match replaces the label set just above.
				if(ResourceManager.ExternalStoragepaths.size()>1
						&&file.getParent().equals(ResourceManager.ExternalStoragepaths.get(1)+"/Android/data")
							||file.getParent().equals(ResourceManager.ExternalStoragepaths.get(0)+"/Android/data")){//外部SD卡app目录，有app名称信息
					String appdirname = Util.getApkNameInfoFromPackageName(context, file.getName());
					if (appdirname != null) {
						lab_time.setText(time + "    (" + appdirname + ")");
					} else {
						lab_time.setText(time);
					}
					
				}

			}

		} else {

			// Non-folder files get their icon and icon background from `GetviewForAdapter`.
			GetviewForAdapter getview = new GetviewForAdapter(context,
					file_img_bglayout, fileimage);
			getview.setView(file);

			if (ResourceManager.instance().showFileInfo) {
				lab_size.setText(Util.longtoString(file.length()));
				if(mFrag_type==115){
					
					// The map is keyed by absolute path; when an entry exists, its `apkInfo`
					// replaces the time text.
					if(ResourceManager.apkicon_maps.get(file.getAbsolutePath())!=null){
						lab_time.setText(ResourceManager.apkicon_maps.get(file.getAbsolutePath()).apkInfo);
					}else{
						lab_time.setText(time);
					}
					
				}else{
					lab_time.setText(time);
				}
				

			}

		}

		// The name is set after both branches, so folders and files alike always show it.
		lab_file.setText(file.getName());
		return convertView;
	}

}
