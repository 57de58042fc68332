// Stand-in for SlidingMenu's SlidingFragmentActivity (com.slidingmenu.lib.app), which no registry
// serves. It extends ActionBarSherlock's SherlockFragmentActivity, as the app's screens use the
// ABS action bar and menus, and hosts a SlidingMenu as the whole content view.
package com.slidingmenu.lib.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mAttached = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/** The layout becomes the above view (the content). */
	@Override
	public void setContentView(int layoutResID) {
		mSlidingMenu.setContent(getLayoutInflater().inflate(layoutResID, null));
		attachSlidingMenu();
	}

	/** The layout becomes the behind view (the menu). */
	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
		attachSlidingMenu();
	}

	private void attachSlidingMenu() {
		if (!mAttached) {
			mAttached = true;
			super.setContentView(mSlidingMenu);
		}
	}
}
