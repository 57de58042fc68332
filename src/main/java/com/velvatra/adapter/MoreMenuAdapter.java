/*
 * Shows an array of `MenuInfo` entries as icon-and-text rows, with each entry's id as its row id.
 * The constructor and `updateMenus` both store the array through `InitMenus`, and `updateMenus`
 * also redraws.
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

public class MoreMenuAdapter extends BaseAdapter {
	private Context mcontext;
	private MenuInfo[] menus;

	public MoreMenuAdapter(Context context, MenuInfo[] menus) {
		this.mcontext = context;
		this.menus = InitMenus(menus);
	}

	@Override
	public int getCount() {
		// A null array counts as zero rows, so `getView` and `getItemId` are not called on it.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A fresh row is inflated on each call; `convertView` is never reused.
		View view = LayoutInflater.from(mcontext).inflate(R.layout.menu_more_cell, null);
		TextView menu_txt = (TextView) view.findViewById(R.id.menu_txt);
		ImageView menu_icon = (ImageView) view.findViewById(R.id.menu_icon);
		view.setBackgroundResource(R.drawable.listview_selector);

		menu_icon.setImageResource(menus[position].iconResId);
		menu_txt.setText(menus[position].title);

		return view;
	}

	/**
	 * Stores the given array in the field and returns that same array, so callers assigning its
	 * result store it again unchanged.
	 */
	private MenuInfo[] InitMenus(MenuInfo[] intmenus) {

		menus = intmenus;

		return menus;
	}

	public void updateMenus(MenuInfo[] menus) {
		this.menus = InitMenus(menus);
		// Redraws right after the swap so rows reflect the new array.
		this.notifyDataSetChanged();
	}

}
