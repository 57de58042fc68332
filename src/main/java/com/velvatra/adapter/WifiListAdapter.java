/*
 * Shows a list of `HostInfo` entries with name, IP, platform icon and a checkbox, for either the
 * local-file fragment or the app fragment. The constructor used sets `PARENT_FRAGMENT_TYPE` and
 * stores the matching parent, whose `hostList` becomes this adapter's list. `getView` then reads
 * that parent's `selectHosts` to tick the box.
 */
package com.velvatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatra.common.HostInfo;
import com.velvatra.filemaster.AppFragment;
import com.velvatra.filemaster.LocalFileManagerFragment;
import com.velvatra.filemasterlocal.R;

import java.util.ArrayList;

public class WifiListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HostInfo> list;
	/**
	 * Only the field matching the constructor used is set; the other stays null.
	 */
	private LocalFileManagerFragment mParent_local;
	private AppFragment mParent_app;
	private int PARENT_FRAGMENT_TYPE = 0;// 0为本地文件，1为应用管理
	private LayoutInflater mInflater;

	public WifiListAdapter(Context mContext, LocalFileManagerFragment parent) {
		context = mContext;
		PARENT_FRAGMENT_TYPE = 0;
		mParent_local = parent;
		// Uses the fragment's host list object itself, so hosts the fragment adds show after a
		// redraw.
		list = parent.hostList;
		mInflater = LayoutInflater.from(context);

	}

	public WifiListAdapter(Context mContext, AppFragment parent) {
		context = mContext;
		PARENT_FRAGMENT_TYPE = 1;
		mParent_app = parent;
		list = parent.hostList;
		mInflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		HostInfo host = list.get(arg0);

		// A new row is inflated on every call; the recycled view is ignored.
		View convertView = mInflater.inflate(R.layout.server_cell, null);

		TextView lab_server = (TextView) convertView
				.findViewById(R.id.lab_server);
		TextView lab_ip = (TextView) convertView.findViewById(R.id.lab_ip);
		ImageView server_image = (ImageView) convertView
				.findViewById(R.id.server_img);
		CheckBox select_check = (CheckBox) convertView
				.findViewById(R.id.select_check);
		// The box is not clickable, so it is not toggled by tapping it directly; its state is set
		// only below from the parent's selection.
		select_check.setClickable(false);

		switch (PARENT_FRAGMENT_TYPE) {
		case 0:
			// `contains` relies on `HostInfo` equality to match the host at this position.
			if (mParent_local.selectHosts.contains(host)) {
				select_check.setChecked(true);
			} else {
				select_check.setChecked(false);
			}
			break;
		case 1:
			if (mParent_app.selectHosts.contains(host)) {
				select_check.setChecked(true);
			} else {
				select_check.setChecked(false);
			}
			break;

		}

		lab_server.setText(host.device);
		lab_ip.setText(host.ip);

		// `deviceType` must be non-null; "ios" in any letter case gets the Apple icon and every
		// other value gets the Android icon.
		if (host.deviceType.equalsIgnoreCase("ios")) {
			server_image.setImageResource(R.drawable.transport_apple);
		} else {
			server_image.setImageResource(R.drawable.transport_android);
		}

		return convertView;
	}
}
