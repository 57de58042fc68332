/*
 * Shows one local-file list page inside a ViewPager with its tab indicator hidden, and passes
 * refresh, back, view-type and menu commands on to that single child fragment. The adapter creates
 * the child while onCreateView builds the view and gives it the pager and type 101. The
 * constructor leaves the child null, so the forwarding methods need onCreateView to have run
 * first.
 */
package com.velvatra.filemaster;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;
import com.viewpagerindicator.TabPageIndicator;
import com.velvatra.filemasterlocal.R;

import java.util.ArrayList;

public class PictureFragment extends CommonFragment {

		public class ColorPagerAdapter extends FragmentStatePagerAdapter {

			private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

			public ColorPagerAdapter(FragmentManager fm) {
				super(fm);

				// This assigns the outer field, so the adapter and the forwarding methods share
				// one child; mViewPage is already set because onCreateView finds the pager before
				// it builds the adapter.
				fragment = new LocalFileManagerFragment();
				fragment.setFragmentType(101);
				fragment.setViewPager(mViewPage);
				mFragments.add(fragment);
			}

			@Override
			public int getCount() {

				return 1;
			}

			@Override
			public Fragment getItem(int pos) {
				// The same instance is returned for every position; with a count of 1 the pager
				// only asks for position 0.
				return fragment;
			}

		}

		public ColorPagerAdapter mAdapter;

		private ViewPager mViewPage;
		private LocalFileManagerFragment fragment;
		private SlidingMenu mSlidingMenu;

		public PictureFragment() {
			fragment = null;
		}

		public void onResume() {
			super.onResume();
			(getActivity()).supportInvalidateOptionsMenu();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			HomeActivity homeAct = ((HomeActivity) getActivity());
			mSlidingMenu = homeAct.getSlidingMenu();
			rootView = inflater.inflate(R.layout.category_pager_fragment, null);

			mViewPage = (ViewPager) rootView.findViewById(R.id.pager);

			// Child fragments must use the child manager so their state stays scoped to this
			// fragment.
			mAdapter = new ColorPagerAdapter(getChildFragmentManager());
			mViewPage.setAdapter(mAdapter);

			TabPageIndicator mIndicator = (TabPageIndicator) rootView
					.findViewById(R.id.indicator);
			mIndicator.setVisibility(View.GONE);

			mViewPage.setId("VP".hashCode());
			mViewPage.setCurrentItem(0);

			mViewPage.setOffscreenPageLimit(1);

			// 手势控制
			mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

			return rootView;
		}

		public void refreshWhenThumbChange() {
			fragment.refreshWhenThumbChange();
		}

		public void onCreateOptionMenu(Menu menu) {
			if (isAdded()) {
				// Clearing first means each call leaves exactly these three items, whatever the
				// menu held before.
				menu.clear();
				menu.add(0, 306, 1,
						getString(R.string.refresh)).setIcon(
						R.drawable.refresh).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_NEVER);

				menu.add(0, 302, 2,
						getString(R.string.showview)).setIcon(
						R.drawable.main_top_view_way).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_NEVER);

				menu.add(0, 303, 3, getString(R.string.sort))
						.setIcon(R.drawable.main_sort).setShowAsAction(
								MenuItem.SHOW_AS_ACTION_NEVER);

			}
		}

		public boolean onBackPressed() {
			return fragment.onBackPressed();
		}

		protected void topmenu_control(int tag) {
			// For 302 the dialog depends on the child's state: the no-argument version while
			// albums are shown, otherwise one keyed by the child's type; other ids, such as 306
			// and 303, go straight to the child.
			if (tag == 302) {
				if (fragment.isAlbumShown) {
					showviewdialog();
				} else {
					showviewdialog(fragment.frag_type);
				}
			} else {
				fragment.topmenu_control(tag);
			}
		}

		protected void switchViewType() {
			fragment.switchViewType();
		}

}
