/*
 * Shows a directory's files in six fixed groups titled from string resources: folder, document,
 * audio, image, video and other. Each group row carries a count and an open or closed arrow, and
 * each child row carries a name, a modification time, a size and a thumbnail. Util.sortlist splits
 * the fragment's file list into one list per group, and changedata rebuilds those lists from a new
 * file list. Selection mode and the selected files are read from the fragment on every bind, so
 * the fragment must refresh the list after changing them.
 */
package com.velvatra.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvatra.common.GetviewForAdapter;
import com.velvatra.common.Util;
import com.velvatra.filemaster.LocalFileManagerFragment;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
	/**
	 * The inner lists are indexed in the same order as titles, and getChildrenCount and both view
	 * methods expect one inner list for each of the six titles.
	 */
	private List<List<File>> mainlists;
	private String[] titles;
	private Context mcontext;
    private LayoutInflater mInflater;
	private LocalFileManagerFragment mParent;

	public ExpandableListAdapter(Context context , LocalFileManagerFragment parent) {
		
		mcontext = context;
		mParent = parent;
		Resources r = mcontext.getResources();
		
		mInflater = LayoutInflater.from(context);
		
		String[] title= { r.getString(R.string.folder), r.getString(R.string.document), 
						  r.getString(R.string.audio), r.getString(R.string.image), 
						  r.getString(R.string.video), r.getString(R.string.other) 
						};
		titles = title;		
		mainlists = Util.sortlist(parent.arraylist);
	}
	
	/**
	 * The old groups are cleared first, then the incoming list goes through Util.clear_noexistdata
	 * before being regrouped. The new groups are stored and also returned to the caller.
	 */
	public List<List<File>> changedata(List<File> list) {
		mainlists.clear();
		Util.clear_noexistdata(list);
		mainlists = Util.sortlist(list);
		return mainlists;
	} 
	
	public int getGroupCount() {
		return titles.length;
	}

	public Object getGroup(int groupPosition) {
		return titles[groupPosition];
	}

	public int getChildrenCount(int groupPosition) {
		return mainlists.get(groupPosition).size();
	}

	public File getChild(int groupPosition, int childPosition) {
		return mainlists.get(groupPosition).get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
							ViewGroup parent) {
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.expandablelist_cell, null);
		}
		
		TextView title_txt = (TextView) convertView.findViewById(R.id.title_txt);
		TextView count_txt = (TextView) convertView.findViewById(R.id.count_txt);
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
		
		title_txt.setText(titles[groupPosition]);
		count_txt.setText("("+mainlists.get(groupPosition).size()+")");
		
		// A group row stores -1 under dir_gridview, while a child row stores its child position
		// there, so code reading the tags from a clicked view can tell the two kinds of row apart.
		convertView.setTag(R.id.dir_expandablelistview, Integer.valueOf(groupPosition));
		convertView.setTag(R.id.dir_gridview, Integer.valueOf(-1));
		
		if (isExpanded) {
			iv.setBackgroundResource(R.drawable.expandablelistadapter_group_open);
		}
		else {
			iv.setBackgroundResource(R.drawable.expandablelistadapter_group_closed);
		}
		
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		
		final ImageView fileimage;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_cell, null);
			fileimage = (ImageView) convertView.findViewById(R.id.app_icon);
		}
		else {
			fileimage = (ImageView) convertView.findViewById(R.id.app_icon);
			// Cancels any image still loading for the row this view showed before, so that image
			// does not replace the thumbnail about to be set.
			ImageLoader.getInstance().cancelDisplayTask(fileimage);
		}

		TextView lab_file = (TextView) convertView.findViewById(R.id.lab_file);
		TextView lab_time = (TextView) convertView.findViewById(R.id.lab_time);
		TextView lab_size = (TextView) convertView.findViewById(R.id.lab_size);
		RelativeLayout select_check = (RelativeLayout) convertView.findViewById(R.id.select_check);
		ImageView select_icon = (ImageView)convertView.findViewById(R.id.select_icon);
		RelativeLayout file_img_bglayout = (RelativeLayout) convertView.findViewById(R.id.file_img_bglayout);
		
		convertView.setBackgroundResource(R.drawable.listview_selector);
		
		if (mParent.dir_isselected) {
			select_icon.setVisibility(View.VISIBLE);
		} else {
			select_icon.setVisibility(View.GONE);
		}
		
		File file = mainlists.get(groupPosition).get(childPosition);
		
		// Every color and icon is set in both branches, because a recycled view would otherwise
		// keep the selected look from an earlier file.
		if (mParent.dir_selected_list.contains(file)) {
			select_check.setBackgroundColor(mcontext.getResources().getColor(R.color.select_on_color));
			select_icon.setBackgroundResource(R.drawable.item_selected);
			lab_file.setTextColor(Color.WHITE);
			lab_time.setTextColor(Color.WHITE);
			lab_size.setTextColor(Color.WHITE);
		} 
		else {
			select_check.setBackgroundColor(mcontext.getResources().getColor(R.color.nullcolor));
			select_icon.setBackgroundResource(R.drawable.item_select_selector);
			lab_file.setTextColor(mcontext.getResources().getColorStateList(R.color.cell_text_selector));
			lab_time.setTextColor(mcontext.getResources().getColorStateList(R.color.cell_subtext_selector));
			lab_size.setTextColor(mcontext.getResources().getColorStateList(R.color.cell_subtext_selector));
		}
		// A directory gets the folder icon and an empty size, while a file gets a formatted size
		// and a thumbnail that GetviewForAdapter picks for it.
		if (file.isDirectory()) {	
			fileimage.setImageResource(R.drawable.foldericon);
			lab_size.setText("");
		}
		else {
			final long filesize = file.length();
			lab_size.setText(Util.longtoString(filesize));
			GetviewForAdapter view = new GetviewForAdapter(mcontext,file_img_bglayout,fileimage);
			view.setView(file);	
		}
		
		// Formats the lastModified milliseconds as year-month-day hour:minute in the device's
		// default time zone.
		SimpleDateFormat date=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String time = date.format(file.lastModified());
		lab_time.setText(time);
		lab_file.setText(file.getName());
		
		// gridview tag
		convertView.setTag(R.id.dir_expandablelistview, Integer.valueOf(groupPosition));
		convertView.setTag(R.id.dir_gridview, Integer.valueOf(childPosition));
		
		return convertView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
