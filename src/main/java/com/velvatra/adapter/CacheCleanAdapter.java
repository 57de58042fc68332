/*
 * Lists installed apps with a cached icon, a name and a cache size, and colors the size by how
 * large it is. The adapter keeps its own copy of the app list and replaces it all at once through
 * updata, which also refreshes the view.
 */
package com.velvatra.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvatra.common.AppInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CacheCleanAdapter extends BaseAdapter {
	
	private Context context;
	private List<AppInfo> list;
	
	public CacheCleanAdapter(Context mContext,List<AppInfo> mlist) {
		context = mContext;
		list = new ArrayList<AppInfo>();
		// Copies the entries, so later changes to the caller's list do not reach the adapter until
		// updata is called.
		list.addAll(mlist);
	}
	
	public void updata(List<AppInfo> mlist) {
		list.clear();
		list.addAll(mlist);
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_cacheclean_listview_cell, null);
			holder = new ViewHolder();
			holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
			holder.app_name = (TextView) convertView.findViewById(R.id.app_name);
			holder.app_cache = (TextView) convertView.findViewById(R.id.app_cache);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		convertView.setBackgroundResource(R.drawable.listview_selector);
		
		AppInfo appInfo = list.get(position);
		// The icon file is looked up under TEMP_PATH by the MD5 of the app's path. If no such file
		// exists, the generic apk icon is shown, and any pending load on the recycled view is
		// cancelled so it cannot overwrite that icon.
		String localName = Util.md5(appInfo.path);
		String localPath = ResourceManager.TEMP_PATH + "/" + localName;
		File localFile = new File(localPath);

		if (localFile.exists()) {
			ImageLoader.getInstance().displayImage("file://"+localPath,
					holder.appIcon, ResourceManager.instance().options);
		} else {
			ImageLoader.getInstance().cancelDisplayTask(holder.appIcon);
			holder.appIcon.setImageResource(R.drawable.apkicon);
		}
		
		holder.app_name.setText(appInfo.appName);
		
		// A negative size is shown as zero, but the color checks below use the raw value, so a
		// negative size gets the small-size color.
		long cachesize = Math.max(appInfo.cachesize, 0L);
		holder.app_cache.setText(formateFileSize(cachesize));
		
		if (appInfo.cachesize < 5*1024*1024) {
			holder.app_cache.setTextColor(context.getResources().getColor(R.color.menu_color));
		}
		
		// The thresholds are 5 MiB (5242880 bytes) and 10 MiB (10485760 bytes). A 7 MiB cache of
		// 7340032 bytes takes the middle color, and a 12 MiB cache takes red.
		if (appInfo.cachesize >= 5*1024*1024 && appInfo.cachesize < 10*1024*1024) {
			holder.app_cache.setTextColor(context.getResources().getColor(R.color.cachesize_middle_color));
		} else if(appInfo.cachesize >= 10*1024*1024) {
			holder.app_cache.setTextColor(Color.RED);
		}
	
		return convertView;
	}	

	/**
     * 格式化单位
     * @param size
     * @return
     */
    private String formateFileSize(long size){
    	return Formatter.formatFileSize(context, size);
    }
	
    class ViewHolder {	
		ImageView appIcon;
		TextView app_name;
		TextView app_cache;
    }

}
