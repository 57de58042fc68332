/*
 * Feeds a grid of files to an Android GridView, drawing each cell from the fragment's shared file
 * list and its selection state. The constructor keeps a reference to the fragment's arraylist, so
 * any change the fragment makes to that list shows up on the next notifyDataSetChanged. updata
 * passes the list to Util.clear_noexistdata and then triggers that refresh. getView picks one of
 * two cell layouts by the fragment type fixed at construction: type 102 builds video cells with an
 * optional cached thumbnail and a duration label. Any other type builds generic cells showing a
 * folder icon or an icon set by GetviewForAdapter.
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
import com.velvatra.common.GetviewForAdapter;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemaster.LocalFileManagerFragment;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.util.List;

/**
 * 网格视图相应的适配器类
 */
public class GridViewAdapter extends BaseAdapter {
	private LocalFileManagerFragment mParent;
	private Context context;
	/**
	 * This is the same List object as the fragment's arraylist at construction time, not a copy,
	 * so getCount follows the fragment's additions and removals.
	 */
	private List<File> list;

	private LayoutInflater mInflater;

	/**
	 * Chooses the cell layout in getView. It is assigned only in the constructor, so every
	 * recycled convertView was built by the same branch, and its ViewHolder has the fields that
	 * branch reads.
	 */
	private int mFrag_type = 102;

	public GridViewAdapter(Context c, LocalFileManagerFragment parent, int frag_type) {
		mParent = parent;
		context = c;
		mInflater = LayoutInflater.from(context);
		this.list = parent.arraylist;
		this.mFrag_type = frag_type;

	}

	public void updata() {
		Util.clear_noexistdata(list);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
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
		File file = list.get(position);
		View selfview ;
		// 102: 视频缩略图网格
		if (mFrag_type == 102) {
			ViewHolder holder;
			// Views are recycled. A fresh cell is inflated and its child views are cached in a
			// ViewHolder stored as the tag, while a reused cell gets its holder back from the tag.
			if (convertView == null) {
				selfview = mInflater.inflate(R.layout.album_gridview_videocell,
						null);
				holder = new ViewHolder();
				holder.fileimage = (ImageView) selfview
						.findViewById(R.id.imageItem);
				holder.fileName = (TextView) selfview
						.findViewById(R.id.lab_file);
				holder.bglayout = (RelativeLayout) selfview.findViewById(R.id.bglayout);
				holder.video_dur = (TextView) selfview.findViewById(R.id.duration_txt);
				selfview.setTag(holder);
			} else {
				selfview = convertView;
				holder = (ViewHolder) selfview.getTag();
				// Cancels any image load still pending for this reused ImageView, so a thumbnail
				// for the row the cell showed before cannot land after the new binding.
				ImageLoader.getInstance().cancelDisplayTask(holder.fileimage);
			}
			
			holder.fileName.setText(Util.getName(file.getName()));
			
			// Every visual property is set again on each call, in both branches, because a
			// recycled cell still carries the colours and visibility of its previous position.
			if (mParent.dir_selected_list.contains(file)) {
				holder.bglayout.setBackgroundColor(context.getResources().getColor(R.color.select_on_color));
				holder.fileName.setTextColor(Color.WHITE);
			} else {
				holder.bglayout.setBackgroundColor(context.getResources().getColor(R.color.nullcolor));
				holder.fileName.setTextColor(context.getResources().getColorStateList(R.color.cell_text_selector));
			}
			
			if (ResourceManager.instance().showThumb) {
				String videoMd5 = Util.md5(file.getAbsolutePath());
				String videoThumPath = ResourceManager.TEMP_PATH + "/" + videoMd5;
				File videoThumFile = new File(videoThumPath);
				if (videoThumFile.exists()) {
					holder.fileimage.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage("file://" + videoThumPath, holder.fileimage,ResourceManager.instance().options);
				} else {
					holder.fileimage.setVisibility(View.GONE);
				}
			}else{
				holder.fileimage.setVisibility(View.GONE);
			}
			// Durations come from a map keyed by absolute path. With no entry, the label is made
			// INVISIBLE rather than GONE, so it keeps its space in the cell.
			String videoDur =ResourceManager. videoduration_maps.get(file
					.getAbsolutePath());
			if (videoDur != null) {
				holder.video_dur.setVisibility(View.VISIBLE);
				holder.video_dur.setText(videoDur);
			} else {
				holder.video_dur.setVisibility(View.INVISIBLE);
			}
		} else {
			ViewHolder holder;
			if (convertView == null) {
				selfview = mInflater.inflate(R.layout.gridview_cell, null);
				holder = new ViewHolder();
				holder.fileName = (TextView) selfview
						.findViewById(R.id.filename);
				holder.fileimage = (ImageView) selfview
						.findViewById(R.id.fileicon);
				holder.bglayout = (RelativeLayout) selfview.findViewById(R.id.bglayout);
				holder.select_icon = (ImageView) selfview.findViewById(R.id.select_icon);
				holder.file_img_bglayout = (RelativeLayout) selfview.findViewById(R.id.file_img_bglayout);
				selfview.setTag(holder);
			} else {
				selfview = convertView;
				holder = (ViewHolder) selfview.getTag();
				ImageLoader.getInstance().cancelDisplayTask(holder.fileimage);	
			}
			// Reset first because the cell may be reused from another file, and GetviewForAdapter
			// below is handed this layout only for non-directories.
			holder.file_img_bglayout.setBackgroundResource(R.color.nullcolor);
			holder.fileName.setText(file.getName());
			// The select icon shows on every cell while the fragment is in selection mode.
			// Selected files then get the item_selected drawable, and the rest get the selector.
			if (mParent.dir_isselected) {
				holder.select_icon.setVisibility(View.VISIBLE);
			} else {
				holder.select_icon.setVisibility(View.GONE);
			}
			
			if (mParent.dir_selected_list.contains(file)) {
				holder.bglayout.setBackgroundColor(context.getResources().getColor(R.color.select_on_color));
				holder.select_icon.setBackgroundResource(R.drawable.item_selected);
				holder.fileName.setTextColor(Color.WHITE);
			} else {
				holder.bglayout.setBackgroundColor(context.getResources().getColor(R.color.nullcolor));
				holder.select_icon.setBackgroundResource(R.drawable.item_select_selector);
				holder.fileName.setTextColor(context.getResources().getColorStateList(R.color.cell_text_selector));
			}
			if (file.isDirectory()) {
				holder.fileimage.setImageResource(R.drawable.foldericon);
			} else {
				// 判断文件后缀
				GetviewForAdapter view = new GetviewForAdapter(context,
						holder.file_img_bglayout,holder.fileimage);
				view.setView(file);
			}
		}
		
		selfview.setBackgroundResource(R.drawable.listview_selector);
		return selfview;
	}

	/**
	 * Caches a cell's child views. video_dur is filled only for type 102 cells, select_icon and
	 * file_img_bglayout only for the generic layout, and the other three for both.
	 */
	protected static class ViewHolder {
		public ImageView fileimage;
		public TextView fileName;
		public RelativeLayout file_img_bglayout;
		public TextView video_dur;
		public ImageView select_icon;
		public RelativeLayout bglayout;
	}

}
