/*
 * Binds the owning fragment's albums to grid cells. Each cell shows the album's cover image, its
 * folder name with a picture count, an optional app-directory label and an external-storage
 * marker. The fragment's selection state is read on every bind to highlight the current album, so
 * the fragment must refresh the grid after changing its list or selection.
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
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemaster.LocalFileManagerFragment;
import com.velvatra.filemasterlocal.R;
import com.velvatra.media.LocalAlbumInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Album_GridViewAdapter extends BaseAdapter {
	
	private List<LocalAlbumInfo> list = new ArrayList<LocalAlbumInfo>();
	private Context context ;
	private LocalFileManagerFragment mParent;
	private boolean isChineseLanguage = true;
	private LayoutInflater mInflater;
	
	public Album_GridViewAdapter(Context mContext,LocalFileManagerFragment parent) {
		context = mContext;
		mParent = parent;
		mInflater = LayoutInflater.from(context);
		// Keeps a reference to the fragment's list instead of copying it, so changes the fragment
		// makes to that list show up here once the grid is refreshed.
		list = parent.album_list;
		// This is checked once, at construction, so a later locale change does not affect which
		// cells show the app-directory label.
		isChineseLanguage = "zh".equalsIgnoreCase(Locale.getDefault().getLanguage());
    }
	
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ViewHolder viewHolder;
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.album_gridview_pictruecell, null);
			viewHolder=new ViewHolder();
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageItem);
			viewHolder.sd_icon = (ImageView) convertView.findViewById(R.id.sd_icon);
			viewHolder.lab_file = (TextView) convertView.findViewById(R.id.lab_file);
			viewHolder.album_name = (TextView) convertView.findViewById(R.id.album_txt);
			viewHolder.bglayout = (RelativeLayout) convertView.findViewById(R.id.bglayout);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder=(ViewHolder) convertView.getTag();
			// A recycled cell may still have a pending load for its previous album, and cancelling
			// it stops that image from landing in the cell after the new one is requested.
			ImageLoader.getInstance().cancelDisplayTask(viewHolder.imageView);
		}
		
		convertView.setBackgroundResource(R.drawable.listview_selector);
		ImageLoader.getInstance().displayImage("file://"+list.get(position).icon_path,
				viewHolder.imageView, ResourceManager.instance().options);
		
		String album_path = list.get(position).path;
		File f = new File(album_path);
		
		// Both branches set the background and the text color because a recycled cell would
		// otherwise keep the highlight from the album it showed before.
		if (mParent.Album_Select_State && mParent.currentAlbum.path.equals(album_path)) {
			viewHolder.bglayout.setBackgroundColor(context.getResources().getColor(R.color.select_on_color));
			viewHolder.lab_file.setTextColor(Color.WHITE);
		} else {
			viewHolder.bglayout.setBackgroundColor(context.getResources().getColor(R.color.nullcolor));
			viewHolder.lab_file.setTextColor(context.getResources().getColorStateList(R.color.cell_text_selector));
		}
		
		// For a folder named Camera with 12 pictures, key_ is " (12)" and name_ is "Camera (12)".
		// The suffix is passed separately so it can be drawn in grey.
		String key_ = " ("+list.get(position).picturecount+")";
		String name_ = f.getName()+key_;
		
		viewHolder.lab_file.setText(Util.gettextstyle(name_,key_,context.getResources().getColor(R.color.grey)));
		
		if (isChineseLanguage && AppDirNameDB.is_Exists(context)) {
			String appdirname = AppDirNameDB.instance(context).queryAppDirName(f.getAbsolutePath());
			if (appdirname != null) {
				viewHolder.album_name.setVisibility(View.VISIBLE);
				viewHolder.album_name.setText(appdirname);
			} else {
				// INVISIBLE rather than GONE keeps the label's space, so the cell layout stays the
				// same whether or not a name is found.
				viewHolder.album_name.setVisibility(View.INVISIBLE);
			}
		} else {
			viewHolder.album_name.setVisibility(View.INVISIBLE);
		}
		
		if (list.get(position).isFromExternal()) {
			viewHolder.sd_icon.setVisibility(View.VISIBLE);
		} else {
			viewHolder.sd_icon.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	private class ViewHolder
	{
		public ImageView imageView;
		public ImageView sd_icon;
		public TextView lab_file;
		public TextView album_name;
		public RelativeLayout bglayout;
	}

}
