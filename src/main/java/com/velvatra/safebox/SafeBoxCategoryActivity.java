/*
 * Safe-box category screen showing five categories as a two-column grid. Tapping a cell starts
 * SafeBoxActivity with the category's id as an extra, and the action bar offers settings and up
 * navigation. While the screen is alive, a receiver registered in onCreate and removed in
 * onDestroy opens the password screen on screen-on and user-present events. onStop does the same
 * when the app leaves the foreground, unless the user is leaving through back.
 */
package com.velvatra.safebox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.Util;
import com.velvatra.filemasterlocal.R;

import java.util.ArrayList;

/**
 * 保险箱分类界面
 */
public class SafeBoxCategoryActivity extends SherlockFragmentActivity {

	/**
	 * Grid adapter backed by menuoptions; it reads dm2 for cell width.
	 */
	private CateAdapter adapter;
	private GridView box_category_gridview;
	/**
	 * Display metrics read in onCreate before the adapter is attached, so every cell can use the
	 * current screen width.
	 */
	private DisplayMetrics dm2;
	
	private ScreenBroadcastReceiver mScreenReceiver;

	/**
	 * Filled once by init with ids 901 to 905; the id, not the position, is what reaches
	 * SafeBoxActivity.
	 */
	private ArrayList<MenuInfo> menuoptions = new ArrayList<MenuInfo>();
	/**
	 * Set by onBackPressed so the onStop that follows a normal exit does not reopen the password
	 * screen.
	 */
	private boolean isAppFinish = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.safebox_category);
		this.setTitle(R.string.menu_box);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		MobclickAgent.onEvent(this, "IN_SAFEBOX");

		// Must run before the adapter is attached, or getCount would report zero cells.
		init();

		dm2 = getResources().getDisplayMetrics();

		box_category_gridview = (GridView) this.findViewById(R.id.box_category_gridview);
		adapter = new CateAdapter();
		box_category_gridview.setAdapter(adapter);

		box_category_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemId returns the MenuInfo id, so position 2 yields 903 for video.
				int curitem = (int) adapter.getItemId(position);
				Intent intent = new Intent();
				intent.setClass(SafeBoxCategoryActivity.this, SafeBoxActivity.class);
				intent.putExtra("MenuInfo.BOXCATE_", curitem);
				startActivity(intent);
			}

		});
		
		mScreenReceiver = new ScreenBroadcastReceiver();  
        IntentFilter filter = new IntentFilter();  
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Screen events are system broadcasts, so the receiver is registered in code rather than
        // per component.
        registerReceiver(mScreenReceiver, filter);

	}

	private void init() {
		menuoptions.add(new MenuInfo(901, this.getString(R.string.image), R.drawable.boxcate_image));
		menuoptions.add(new MenuInfo(902, this.getString(R.string.audio), R.drawable.boxcate_music));
		menuoptions.add(new MenuInfo(903, this.getString(R.string.video), R.drawable.boxcate_video));
		menuoptions.add(new MenuInfo(904, this.getString(R.string.document), R.drawable.boxcate_document));
		menuoptions.add(new MenuInfo(905, this.getString(R.string.allfiles), R.drawable.boxcate_all));

	}
	
	@Override 
    public void onDestroy() { 
        super.onDestroy(); 
        // The receiver is registered in onCreate, and unregistering is skipped only if it was
        // never created.
        if (mScreenReceiver != null) {  
            unregisterReceiver(mScreenReceiver);  
        }
    }

	class CateAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return menuoptions.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are not exposed as objects; callers use getItemId and menuoptions directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return menuoptions.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh cell is inflated on every call; convertView is not reused, so each call pays
			// for inflation.
			View cellView = LayoutInflater.from(SafeBoxCategoryActivity.this).inflate(R.layout.safebox_category_cell,
					null);
			ImageView box_category_img = (ImageView) cellView.findViewById(R.id.box_category_img);
			TextView box_category_lab = (TextView) cellView.findViewById(R.id.box_category_lab);

			// 两列布局，每格占屏幕宽度的一半
			AbsListView.LayoutParams params = new AbsListView.LayoutParams((dm2.widthPixels / 2),
					-1);
			// Height -1 is MATCH_PARENT; a 1080-pixel-wide screen gives 540-pixel cells, two per
			// row.
			cellView.setLayoutParams(params);

			cellView.setBackgroundResource(R.drawable.safebox_listview_selector);

			MenuInfo info = menuoptions.get(position);
			box_category_img.setBackgroundResource(info.iconResId);
			box_category_lab.setText(info.title);

			return cellView;
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Locks only when the whole app went to the background; moving to another screen of the
		// app keeps it open.
		if (!Util.isAppOnForeground(this) && !isAppFinish) {
			Intent intent = new Intent();
			intent.setClass(this, SafeBoxPassWordActivity.class);
			intent.putExtra("isAppOnFromBack", true);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
		// The flag is set before the stop callback that finishing triggers runs, so onStop sees
		// it.
		isAppFinish = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 318 is the value onOptionsItemSelected matches to open settings.
		menu.add(0, 318, 0, this.getString(R.string.menu_setting))
				.setIcon(R.drawable.box_btn_setting).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 318 :
				startActivity(new Intent(this, SafeBoxSettingActivity.class));
				break;
			// Up navigation reuses onBackPressed so it gets the same animation and sets
			// isAppFinish.
			case android.R.id.home :
				this.onBackPressed();
				break;
		}
		return true;
	}

	public class ScreenBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen-off does nothing; screen-on and user-present both open the password screen
			// with isAppOnFromBack set.
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				// 熄屏时不做处理
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				Intent newintent = new Intent();
				newintent.setClass(SafeBoxCategoryActivity.this, SafeBoxPassWordActivity.class);
				newintent.putExtra("isAppOnFromBack", true);
				startActivity(newintent);
			} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
				Intent newintent = new Intent();
				newintent.setClass(SafeBoxCategoryActivity.this, SafeBoxPassWordActivity.class);
				newintent.putExtra("isAppOnFromBack", true);
				startActivity(newintent);
			}
		}
	}

}
