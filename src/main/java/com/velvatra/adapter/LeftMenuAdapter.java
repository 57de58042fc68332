/*
 * Supplies the rows of a side menu: the entries built in init from string resources, followed by
 * two fixed rows. One fixed row shows storage usage as text and a proportional bar, and the other
 * holds search, settings, Wi-Fi settings and exit buttons. init reads per-section expand flags
 * from the LEFTMENU_STATE preferences and leaves out the optional entries of collapsed sections,
 * so updata_ContentUI rebuilds the list after those flags change. The highlighted entry is chosen
 * by menu id, not by row position, through setPosition or updataUI, and updata changes the width
 * the storage bar is scaled to.
 */
package com.velvatra.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvatra.common.MenuInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemaster.FileSearchActivity;
import com.velvatra.filemaster.HomeActivity;
import com.velvatra.filemaster.MyPreferenceActivity;
import com.velvatra.filemasterlocal.R;

import java.util.ArrayList;

public class LeftMenuAdapter extends BaseAdapter {

	/**
	 * Holds the menu id, not a row index, of the highlighted entry. getView compares it against
	 * MenuInfo.getId.
	 */
	private int mcurposition;
	private Context mcontext;
	/**
	 * Width the storage usage bar is scaled against; the bar gets the used fraction of it.
	 */
	private int mwidth;
	private LayoutInflater mInflater;
	private ArrayList<MenuInfo> menuoptions=new ArrayList<MenuInfo>(); 
	/**
	 * Section expand flags, true by default. A false flag drops that section's optional entries in
	 * init and switches its header arrow to the open drawable.
	 */
	private boolean isCateViewShow = true;
	private boolean isNetToolsViewShow = true;
	private boolean isLocalToolsViewShow = true;

	public LeftMenuAdapter(Context context, int width) {

		mcontext = context;
		mwidth = width;
		mInflater = LayoutInflater.from(mcontext);
		init();
	}

	/**
	 * 更新列表的函数
	 * 
	 * @param newwidth
	 */
	public void updata(int newwidth) {
		// Only the storage bar depends on mwidth, so the redraw recomputes the bar length from the
		// new width.
		this.mwidth = newwidth;
		this.notifyDataSetChanged();
	}

	/**
	 * 确定所选项的函数，知道点击了哪项
	 * 
	 * @param position
	 */
	public void setPosition(int position) {
		// Does not call notifyDataSetChanged, so the highlight changes only on the next redraw,
		// unlike updataUI.
		this.mcurposition = position;
	}

	@Override
	public int getCount() {
		// There are two rows beyond the menu entries: position size() is the storage row and
		// size()+1 is the bottom button row.
		return menuoptions.size()+2;
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {
		// The two fixed rows have no MenuInfo, so they get the constants 1000000000 and
		// 1000000001, far above every id init assigns. Entries return their own menu id.
		return position==menuoptions.size()?1000000000:position>menuoptions.size()?1000000001:menuoptions.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View selfview;

		
			// A new view is inflated for every row and convertView is not used, so rows of
			// different layouts never need to be told apart on reuse.
			if (position<menuoptions.size()) {
				// 分类标题项
				if (menuoptions.get(position).getId()==201||menuoptions.get(position).getId()==233||menuoptions.get(position).getId()==234||menuoptions.get(position).getId()==231||menuoptions.get(position).getId()==232) {
					selfview = mInflater.inflate(R.layout.left_menu_cate_cell,
							null);
					TextView menu_cate_txt=(TextView) selfview.findViewById(R.id.left_menu_cate_txt);
					ImageView arrow_icon=(ImageView) selfview.findViewById(R.id.arrow_icon);
					menu_cate_txt.setText(menuoptions.get(position).title);
					menu_cate_txt.setTextColor(Color.GRAY);
					selfview.setFocusable(false);
					selfview.setEnabled(false);
					selfview.setClickable(false);
					// Only headers 232, 233 and 234 show an arrow. It uses the open drawable when
					// that header's own section flag is false, for example id 233 with
					// isNetToolsViewShow false, and the close drawable otherwise.
					if (menuoptions.get(position).getId()==232||menuoptions.get(position).getId()==233||menuoptions.get(position).getId()==234) {
						arrow_icon.setVisibility(View.VISIBLE);
						boolean flag01=false;
						boolean flag02=false;
						boolean flag03=false;
						if (!isCateViewShow&&menuoptions.get(position).getId()==232) {
							flag01=true;
						}
						if (!isNetToolsViewShow&&menuoptions.get(position).getId()==233) {
							flag02=true;
						}
						if (!isLocalToolsViewShow&&menuoptions.get(position).getId()==234) {
							flag03=true;
						}
						if (flag01||flag02||flag03) {
							arrow_icon.setImageResource(R.drawable.leftmenu_cate_open);
						}else {
							arrow_icon.setImageResource(R.drawable.leftmenu_cate_close);
						}
					}else {
						arrow_icon.setVisibility(View.INVISIBLE);
					}
				}else {
					selfview = mInflater.inflate(R.layout.leftmenu_listcell,
							null);
					ImageView menuIcon = (ImageView) selfview
							.findViewById(R.id.menuIcon);
					TextView menuText = (TextView) selfview
							.findViewById(R.id.menuText);
					RelativeLayout divider_layout=(RelativeLayout) selfview.findViewById(R.id.divider_layout);
					// 设置当前的iteam项
					menuText.setText(menuoptions.get(position).title);
					// 下一项是分类标题时隐藏分隔线
					if (menuoptions.get(position+1).getId()==233||menuoptions.get(position+1).getId()==234||menuoptions.get(position+1).getId()==231||menuoptions.get(position+1).getId()==201||menuoptions.get(position+1).getId()==232) {
						divider_layout.setVisibility(View.GONE);
					}
					// 切换点击项的图片与文字
					if (menuoptions.get(position).getId() == mcurposition) {
						menuText.setTextColor(mcontext.getResources().getColor(
								R.color.select_on_color));
						menuIcon.setBackgroundResource(menuoptions
								.get(position).iconResId);
					} else {
						menuText.setTextColor(mcontext.getResources()
								.getColorStateList(R.color.cell_leftmenu_textcolor_selector));
						menuIcon.setBackgroundResource(menuoptions.get(position).selectorId);
					}
				}
			}else if (position==menuoptions.size()) {
				selfview = mInflater.inflate(R.layout.leftmenu_memory_cell,
						null);
				LinearLayout size_layout_vailable = (LinearLayout) selfview
						.findViewById(R.id.size_layout_vailable);//可用SD卡条目的布局
				TextView txt_sd_memory = (TextView) selfview
						.findViewById(R.id.txt_sd_memory);//SD卡总数的文本布局
				TextView txt_free_memory = (TextView) selfview
						.findViewById(R.id.txt_free_memory);//SD卡可用空间的文本布局
				// 设置文件大小文本的相关信息
				getdiskSize(  txt_sd_memory,  txt_free_memory);
				long usedsize = ResourceManager.allsize - ResourceManager.availablesize;
				int usedlength = 0;
				if (ResourceManager.allsize > 0) {
					// Bar length is the used share of mwidth, computed in long arithmetic. With
					// mwidth 300, allsize 64 and availablesize 16, used is 48 and the bar is
					// 300*48/64 = 225. When allsize is 0 the division is skipped and the bar width
					// stays 0.
					usedlength = (int) (mwidth * usedsize / ResourceManager.allsize);
				}
				makelayout(size_layout_vailable, usedlength);
			}else {
				selfview = mInflater.inflate(R.layout.leftmenu_bottom_cell,
						null);
				// Casts the adapter's context, so this row requires the adapter to be built with a
				// HomeActivity; any other context makes the cast throw ClassCastException.
				final HomeActivity homeAct = (HomeActivity) mcontext;
				LinearLayout btn_search=(LinearLayout) selfview.findViewById(R.id.leftmenu_search);
				btn_search.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(homeAct, FileSearchActivity.class);
						// Started for a result with request code 101, so HomeActivity's
						// onActivityResult receives the outcome of the search screen.
						homeAct.startActivityForResult(intent, 101);
					}
				});
				LinearLayout btn_setting=(LinearLayout) selfview.findViewById(R.id.leftmenu_setting);
				btn_setting.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(homeAct, MyPreferenceActivity.class);
						homeAct.startActivity(intent);
					}
				});
				LinearLayout btn_hotspot=(LinearLayout) selfview.findViewById(R.id.leftmenu_hotspot);
				btn_hotspot.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent=new Intent("android.settings.WIFI_SETTINGS");
						// 000 is an octal literal equal to 0, so this opens the system Wi-Fi
						// settings with request code 0.
						homeAct.startActivityForResult(intent, 000);
					}
				});
				LinearLayout btn_exit=(LinearLayout) selfview.findViewById(R.id.leftmenu_exitting);
				btn_exit.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						homeAct.finish();
					}
				});
			}
		
		return selfview;
	}

	/**
	 * 更新磁盘内存信息函数
	 * 
	 * @param text00
	 * @param text01
	 */
	protected void getdiskSize(TextView text00, TextView text01) {
		// The second text is built as available then total, joined by a slash, from the
		// ResourceManager values after this call, each formatted by Util.longtoString.
		Util.getdiskSize(ResourceManager.ExternalStoragepaths);
		String allsize = Util.longtoString(ResourceManager.allsize);
		String availablesize = Util
				.longtoString(ResourceManager.availablesize);
		text00.setText(mcontext.getResources().getString(
				R.string.sdcardmemory));
		text01.setText(new StringBuilder().append(availablesize).append("/")
				.append(allsize).toString());
		text01.setTextColor(mcontext.getResources().getColor(R.color.select_on_color));
	}

	/**
	 * 对磁盘内存信息列表大小根据内存信息作出调整
	 * 
	 * @param layout
	 * @param length
	 */
	private void makelayout(LinearLayout layout,  int length) {
		// Replaces the layout params outright: the width becomes the given length and the height
		// fills the parent.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(length, LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);

	}

	private void init() {
		SharedPreferences config = mcontext.getSharedPreferences(
				"LEFTMENU_STATE", Context.MODE_PRIVATE);
		// Saved flags are used only when the stored VERSION is 201. Any other stored value, or
		// none (the default is 123), keeps all three sections expanded.
		int version = config.getInt("VERSION", 123);
		if (version == 201) {
			isCateViewShow = config.getBoolean("CateViewShow", true);
			isNetToolsViewShow = config.getBoolean("NetToolsViewShow", true);
			isLocalToolsViewShow = config.getBoolean("LocalToolsViewShow", true);
		}
		
		
		// Order matters: each header is added just before its section, and getView's divider check
		// reads the entry after each plain row.
		menuoptions.add(new MenuInfo(231, mcontext.getResources().getString(
				R.string.menu_local),0,0));
		menuoptions.add(new MenuInfo(203, mcontext.getResources().getString(
				R.string.menu_folderview),R.drawable.leftmenu_folderview_click,R.drawable.leftmenu_folderview_selector));
		menuoptions.add(new MenuInfo(216, mcontext.getResources().getString(
				R.string.menu_appmanager),R.drawable.leftmenu_app_click,R.drawable.leftmenu_app_selector));
		menuoptions.add(new MenuInfo(232, mcontext.getResources().getString(
				R.string.menu_cateview),0,0));
		menuoptions.add(new MenuInfo(217, mcontext.getResources().getString(
				R.string.menu_pictureview),R.drawable.leftmenu_pictureview_click,R.drawable.leftmenu_pictureview_selector));
		menuoptions.add(new MenuInfo(218, mcontext.getResources().getString(
				R.string.menu_videoview),R.drawable.leftmenu_videoview_click,R.drawable.leftmenu_videoview_selector));
		// A collapsed section keeps its first entry and drops the rest; here 219 and 220 are left
		// out when isCateViewShow is false.
		if (isCateViewShow) {
			menuoptions.add(new MenuInfo(219, mcontext.getResources().getString(
					R.string.menu_musicview),R.drawable.leftmenu_musicview_click,R.drawable.leftmenu_musicview_selector));
			menuoptions.add(new MenuInfo(220, mcontext.getResources().getString(
					R.string.menu_documentview),R.drawable.leftmenu_documentview_click,R.drawable.leftmenu_documentview_selector));
		}
		menuoptions.add(new MenuInfo(233, mcontext.getResources().getString(
				R.string.menu_nettools),0,0));
		menuoptions.add(new MenuInfo(207, mcontext.getResources().getString(
				R.string.menu_wifi),R.drawable.leftmenu_netmanager_click,R.drawable.leftmenu_netmanager_selector));
		if (isNetToolsViewShow) {
			menuoptions.add(new MenuInfo(206, mcontext.getResources().getString(
					R.string.menu_tranfor),R.drawable.leftmenu_tranfer_click,R.drawable.leftmenu_tranfer_selector));
			menuoptions.add(new MenuInfo(205, mcontext.getResources().getString(
					R.string.menu_cloud),R.drawable.leftmenu_netdisk_click,R.drawable.leftmenu_netdisk_selector));
			menuoptions.add(new MenuInfo(204, mcontext.getResources().getString(
					R.string.menu_samba),R.drawable.leftmenu_network_click,R.drawable.leftmenu_network_selector));
		}
		menuoptions.add(new MenuInfo(234, mcontext.getResources().getString(
				R.string.menu_localtools),0,0));
		menuoptions.add(new MenuInfo(208, mcontext.getResources().getString(
				R.string.menu_box),R.drawable.leftmenu_box_click,R.drawable.leftmenu_box_selector));
		if (isLocalToolsViewShow) {
			menuoptions.add(new MenuInfo(210, mcontext.getResources().getString(
					R.string.menu_cacheclean),R.drawable.leftmenu_cacheclean_click,R.drawable.leftmenu_cacheclean_selector));
			menuoptions.add(new MenuInfo(213, mcontext.getResources().getString(
					R.string.menu_sdanalysis),R.drawable.leftmenu_analysis_click,R.drawable.leftmenu_analysis_selector));
			menuoptions.add(new MenuInfo(212, mcontext.getResources().getString(
					R.string.menu_recyclebox),R.drawable.leftmenu_recycle_click,R.drawable.leftmenu_recycle_selector));
		}
		// Always added last, which keeps the getView lookup of the entry after a plain row within
		// the list.
		menuoptions.add(new MenuInfo(201, mcontext.getResources().getString(
				R.string.menu_memory),0,0));

	}
	public void updataUI(int curposition) {
		// Unlike setPosition, this triggers a redraw, so the new highlight appears at once.
		mcurposition=curposition;
		this.notifyDataSetChanged();
	}
	public void updata_ContentUI() {
		// A new list is created because init only appends; reusing the old one would duplicate
		// every entry. init also re-reads the preference flags.
		menuoptions=new ArrayList<MenuInfo>();
		init();
		this.notifyDataSetChanged();
		
	}

	@Override
	public boolean isEnabled(int position) {
		if (position<menuoptions.size()) {
			// Headers 201 and 231 and both fixed rows return false. Headers 232 to 234 fall
			// through to BaseAdapter's default, which returns true.
			if (menuoptions.get(position).getId() == 201||menuoptions.get(position).getId() == 231) {
				return false;
			}else {
				return super.isEnabled(position);
			}
		}else {
			return false;
		} 
	}
}
