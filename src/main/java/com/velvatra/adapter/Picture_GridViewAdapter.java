/*
 * Shows the parent fragment's file list as a grid of picture cells whose height matches the column
 * width computed from the screen width. Thumbnails load through Universal Image Loader when
 * `showThumb` is on; otherwise each cell shows a fixed photo icon. A cell gets a frame when its
 * file is in the fragment's `dir_selected_list`, and `updata` prunes the shared list and redraws.
 */
package com.velvatra.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemaster.LocalFileManagerFragment;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.util.List;

public class Picture_GridViewAdapter extends BaseAdapter {

	private List<File> picturelist;
	private Context mcontext;
	private LayoutInflater mInflater;
	/**
	 * -1 means the action bar height hasn't been resolved yet; the first `getView` resolves it.
	 */
	private int mActionBarHeight = -1;
	private int mImageThumbSize, mImageThumbSpacing;
	private AbsListView.LayoutParams mImageViewLayoutParams;
	private LocalFileManagerFragment mParent;

	public Picture_GridViewAdapter(Context context,
			LocalFileManagerFragment parent) {

		mParent = parent;
		mInflater = LayoutInflater.from(context);
		// Holds the fragment's list object itself, so fragment edits appear after
		// `notifyDataSetChanged`.
		picturelist = parent.arraylist;
		mcontext = context;

		mImageThumbSize = mcontext.getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = mcontext.getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);

		// Integer arithmetic: with `screen_w` 1080, thumb size 200 and spacing 10, 1080 / 210
		// gives 5 columns. `screen_w` must be at least size plus spacing, or this yields 0 and the
		// next line divides by zero.
		final int numColumns = (int) Math.floor(ResourceManager.screen_w
				/ (mImageThumbSize + mImageThumbSpacing));

		// Continuing the example, 1080 / 5 - 10 gives a column width of 206.
		final int columnWidth = (ResourceManager.screen_w / numColumns)
				- mImageThumbSpacing;

		// Cells fill their column's width and take the column width as height, so they come out
		// square.
		mImageViewLayoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, columnWidth);

	}

	/**
	 * Runs `Util.clear_noexistdata` on the shared list before redrawing, so the grid counts and
	 * binds the list as that call leaves it.
	 */
	public void updata() {
		Util.clear_noexistdata(picturelist);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return picturelist.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the `File` at the position, and the position doubles as the item id.
		return picturelist.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.pictureview_cell, null);
		}

		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.imageItem);
		ImageView select_bg_img = (ImageView) convertView
				.findViewById(R.id.select_bg_img);

		convertView.setBackgroundResource(R.drawable.listview_selector);

		if (mActionBarHeight < 0) {
			final TypedValue tv = new TypedValue();
			// Resolves the theme's `actionBarSize` to pixels once and caches it; a theme without
			// it gives 0.
			if (mcontext.getTheme().resolveAttribute(
					android.R.attr.actionBarSize, tv, true)) {
				mActionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, mcontext.getResources().getDisplayMetrics());
			} else {
				mActionBarHeight = 0;
			}
		}

		convertView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, mActionBarHeight));
		// This call replaces the params set on the line above, so every cell ends up with the
		// column-width height.
		convertView.setLayoutParams(mImageViewLayoutParams);

		File file = (File) picturelist.get(position);

		if (ResourceManager.instance().showThumb) {
			ImageLoader.getInstance().displayImage(
					"file://" + file.getAbsolutePath(), imageView,
					ResourceManager.instance().options);

		} else {
			imageView.setImageResource(R.drawable.photo);
		}

		/**
		 * 设置选中时的背景框
		 */
		if (mParent.dir_selected_list.contains(file)) {
			select_bg_img
					.setBackgroundResource(R.drawable.pictureview_gridview_selectbg);
		} else {
			select_bg_img
					.setBackgroundResource(R.drawable.pictureitem_select_selector);
		}

		return convertView;
	}

}
