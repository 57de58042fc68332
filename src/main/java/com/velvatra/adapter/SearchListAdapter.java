/*
 * Builds one list row per File in a search result: getView reuses a recycled row when one is
 * given, cancels any image load still tied to its icon, resets both backgrounds, then fills the
 * name, time and size from the File at that position. For files, the icon and its background are
 * handed to GetviewForAdapter; folders get a fixed icon.
 */
package com.velvatra.adapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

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
import com.velvatra.common.GetviewForAdapter;
import com.velvatra.common.Util;
import com.velvatra.filemasterlocal.R;

/**
 * Rows of the search result: icon, name with the typed text in red, time and size. Reads the
 * caller's list, so changes to it show after notifyDataSetChanged.
 */
public class SearchListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Held by reference as the caller passed it, not copied, so getCount and getView always read
	 * the caller's current contents.
	 */
	private List<File> list;
	/**
	 * Text to highlight in each name; it is passed unchanged to Util.gettextstyle for every row.
	 */
	private String key;
	private LayoutInflater mInflater;

	public SearchListAdapter(Context context, List<File> list, String key) {
		this.mContext = context;
		this.list = list;
		this.key = key;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id belongs to a slot rather than to a file and
		// changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView fileimage;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_listview_cell, null);
			fileimage = (ImageView) convertView.findViewById(R.id.app_icon);
		} else {
			fileimage = (ImageView) convertView.findViewById(R.id.app_icon);
			// A recycled row may still have an image load running for its old file.
			ImageLoader.getInstance().cancelDisplayTask(fileimage);
		}
		TextView lab_file = (TextView) convertView.findViewById(R.id.lab_file);
		TextView lab_time = (TextView) convertView.findViewById(R.id.lab_time);
		TextView lab_size = (TextView) convertView.findViewById(R.id.lab_size);
		RelativeLayout file_img_bglayout = (RelativeLayout) convertView.findViewById(R.id.file_img_bglayout);
		// Both backgrounds are set on every call, so a recycled row never keeps the look it had
		// for its previous file.
		convertView.setBackgroundResource(R.drawable.listview_selector);
		file_img_bglayout.setBackgroundResource(R.color.nullcolor);

		File file = list.get(position);
		lab_file.setText(Util.gettextstyle(file.getName(), key, Color.RED));//搜索文字红色
		// The pattern gives minute precision on a 24-hour clock in the device's default time zone.
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		lab_time.setText(date.format(file.lastModified()));
		// Setting an empty size for folders also clears size text left on a recycled row; only
		// files reach GetviewForAdapter for their icon.
		if (file.isDirectory()) {
			fileimage.setImageResource(R.drawable.foldericon);
			lab_size.setText("");
		} else {
			lab_size.setText(Util.longtoString(file.length()));
			new GetviewForAdapter(mContext, file_img_bglayout, fileimage).setView(file);
		}
		return convertView;
	}
}
