/*
 * Shows an array of `MenuInfo` entries as icon-and-title rows, using each entry's own id as the
 * row id, and lets `updateMenus` swap the array without redrawing.
 */
package com.velvatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatra.common.MenuInfo;
import com.velvatra.filemasterlocal.R;

public class MenuAdapter extends BaseAdapter {
	private Context mcontext;
	private MenuInfo[] menus;

	public MenuAdapter(Context context, MenuInfo[] menus) {
		this.mcontext = context;
		this.menus = menus;
	}

	@Override
	public int getCount() {
		// A null array gives zero rows, so `getItemId` and `getView` are never asked to index it.
		if (menus == null)
			return 0;
		return menus.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return menus[position].getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {

		// Inflates a new row on every call and ignores the recycled view passed in.
		view = LayoutInflater.from(mcontext).inflate(R.layout.menu_cell, null);
		ImageView menu_icon = (ImageView) view.findViewById(R.id.menu_icon);
		TextView menu_name = (TextView) view.findViewById(R.id.menu_name);
		view.setBackgroundResource(R.drawable.listview_selector);
		menu_icon.setImageResource(menus[position].iconResId);
		menu_name.setText(menus[position].title);
		return view;
	}

	/**
	 * Only stores the array; the caller must call `notifyDataSetChanged` for the list to redraw.
	 */
	public void updateMenus(MenuInfo[] menus) {
		this.menus = menus;
	}

}
