/*
 * Shows local storage as swipeable tabs, one LocalFileManagerFragment page per storage root plus
 * inbox, optional favorite and optional root pages, with a TabPageIndicator on top. The host's
 * options menu, back key, view-type switch and refresh calls are forwarded to the page under the
 * pager or to every page. jumpToPath picks the page whose root prefixes the path and hands the
 * path to it. If it is called before the pager exists, the path is kept in jumpPath and replayed
 * at the end of onCreateView.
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
import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;

import java.util.ArrayList;

public class FolderViewPagerFragment extends CommonFragment {
	/**
	 * Tab titles, sized as storage path count plus three; slot [size] holds the inbox title so it
	 * lines up with the inbox page's adapter position.
	 */
	private final String[] CONTENT = new String[ResourceManager.ExternalStoragepaths
			.size() + 3];

	private SlidingMenu mSlidingMenu;
	private ViewPager mViewPage;
	public ColorPagerAdapter mAdapter;
	/**
	 * Path from a jumpToPath call made before the view existed; consumed once and cleared in
	 * onCreateView.
	 */
	private String jumpPath = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		HomeActivity homeAct = (HomeActivity) getActivity();
		mSlidingMenu = homeAct.getSlidingMenu();

		// Titles must be filled before the indicator binds, because getPageTitle reads CONTENT
		// when the tabs are built.
		initContent();
		rootView = inflater.inflate(R.layout.category_pager_fragment, null);

		mViewPage = (ViewPager) rootView
				.findViewById(com.velvatra.filemasterlocal.R.id.pager);
		// The adapter is built after mViewPage is assigned, since its constructor hands mViewPage
		// to each page.
		mAdapter = new ColorPagerAdapter(getChildFragmentManager());
		mViewPage.setAdapter(mAdapter);

		TabPageIndicator indicator = (TabPageIndicator) rootView
				.findViewById(R.id.indicator);
		indicator.setTextSize(getResources().getInteger(
				R.integer.TabPageIndicator_textsize));
		indicator.setViewPager(mViewPage);

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int paramInt) {
				// The adapter's list is indexed by pager position, so paramInt selects the page
				// that just became current.
				CommonFragment fragment = (CommonFragment) mAdapter.mFragments
						.get(paramInt);
				fragment.onPageSelected();
				// On the first page the sliding menu takes drags anywhere on screen; on later
				// pages it only takes edge drags, leaving horizontal swipes to the pager.
				switch (paramInt) {
				case 0:
					mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;
				default:
					mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					break;
				}
			}
		});
		// FragmentStatePagerAdapter adds page fragments into a container with the pager's id, so
		// the pager is given a fixed id here.
		mViewPage.setId("VP".hashCode());
		// Keeps every page alive off screen, so the loops over mFragments below reach pages with
		// live views.
		mViewPage.setOffscreenPageLimit(mAdapter.getCount());

		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// A deferred path is cleared before replaying, so jumpToPath can store it again only if
		// the view is still not ready.
		if (jumpPath == null) {
			mViewPage.setCurrentItem(0);
		} else {
			String path = jumpPath;
			jumpPath = null;
			jumpToPath(path);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Asks the activity to rebuild its menu, so this fragment's onCreateOptionMenu items
		// replace those of the previous screen.
		getActivity().supportInvalidateOptionsMenu();
	}

	private void initContent() {
		try {
			CONTENT[0] = getString(R.string.sdcard);
			switch (ResourceManager.ExternalStoragepaths.size()) {
			case 2:
				CONTENT[1] = getString(R.string.sdcard01);
				break;
			default:
				break;
			}

			// With one storage path this is CONTENT[1]; with two it is CONTENT[2], after both card
			// titles.
			CONTENT[ResourceManager.ExternalStoragepaths.size()] = getString(R.string.inbox);
			
			if (ResourceManager.instance().showtab_favorite) {
				CONTENT[ResourceManager.ExternalStoragepaths.size() + 1] = getString(R.string.favorite);
			} else {
				CONTENT[ResourceManager.ExternalStoragepaths.size() + 1] = getString(R.string.phone_memory);
			}
			CONTENT[ResourceManager.ExternalStoragepaths.size() + 2] = getString(R.string.phone_memory);

		} catch (Exception e) {
		}
	}

	@Override
	public void refreshWhenHideChange() {
		for (int i = 0; i < mAdapter.mFragments.size(); i++) {
			CommonFragment fragment = (CommonFragment) mAdapter.mFragments
					.get(i);
			fragment.refreshWhenHideChange();
		}
	}

	@Override
	public void refreshWhenThumbChange() {
		for (int i = 0; i < mAdapter.mFragments.size(); i++) {
			CommonFragment fragment = (CommonFragment) mAdapter.mFragments
					.get(i);
			fragment.refreshWhenThumbChange();
		}
	}

	@Override
	public void onCreateOptionMenu(Menu menu) {
		if(isAdded()){ 
			menu.clear();
			menu.add(Menu.NONE, 306, 1,
					getString(R.string.refresh))
					.setIcon(R.drawable.refresh)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(Menu.NONE, 302, 2,
					getString(R.string.showview))
					.setIcon(R.drawable.main_top_view_way)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, 303, 3, getString(R.string.sort))
					.setIcon(R.drawable.main_sort)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(Menu.NONE, 308, 4,
					getString(R.string.create))
					.setIcon(R.drawable.main_createnew)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		
	}

	@Override
	public boolean onBackPressed() {
		// The current page decides whether the back key is consumed, for example by going up a
		// folder.
		CommonFragment fragment = (CommonFragment) mAdapter.mFragments
				.get(mViewPage.getCurrentItem());
		return fragment.onBackPressed();
	}

	@Override
	protected void topmenu_control(int num) {
		LocalFileManagerFragment fragment = (LocalFileManagerFragment) mAdapter.mFragments
				.get(mViewPage.getCurrentItem());
		// 302 is the "show view" item: the dialog is opened here with the current page's
		// frag_type; other ids go to the page itself.
		if (num == 302) {
			showviewdialog(fragment.frag_type);
		} else {
			fragment.topmenu_control(num);
		}

	}

	@Override
	protected void switchViewType() {
		for (int i = 0; i < mAdapter.mFragments.size(); i++) {
			CommonFragment fragment = (CommonFragment) mAdapter.mFragments
					.get(i);
			fragment.switchViewType();
		}
	}

	/**
	 * Builds every page up front in tab order, so positions stay fixed for the fragment's
	 * lifetime.
	 */
	public class ColorPagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public ColorPagerAdapter(FragmentManager fm) {
			super(fm);
			LocalFileManagerFragment f = new LocalFileManagerFragment();
			f.setFragmentType(106);
			f.setViewPager(mViewPage);
			mFragments.add(f);
			// A second card page is added only when exactly two storage paths exist, so the inbox
			// page sits at position 1 or 2.
			switch (ResourceManager.ExternalStoragepaths.size()) {
			case 2:
				LocalFileManagerFragment f1 = new LocalFileManagerFragment();
				f1.setFragmentType(107);
				f1.setViewPager(mViewPage);
				mFragments.add(f1);
				break;
			default:
				break;
			}
			LocalFileManagerFragment f2 = new LocalFileManagerFragment();
			f2.setFragmentType(114);
			f2.setViewPager(mViewPage);
			mFragments.add(f2);
			if (ResourceManager.instance().showtab_favorite) {
				LocalFileManagerFragment f3 = new LocalFileManagerFragment();
				f3.setFragmentType(108);
				f3.setViewPager(mViewPage);
				mFragments.add(f3);
			}
			// The root page, when present, is always added last, which jumpToPath relies on.
			if (ResourceManager.instance().showtab_root) {
				LocalFileManagerFragment f4 = new LocalFileManagerFragment();
				f4.setFragmentType(109);
				f4.setViewPager(mViewPage);
				mFragments.add(f4);
			}

		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside CONTENT if the page count ever exceeds its length.
			return CONTENT[position % CONTENT.length].toUpperCase();
		}
	}

	@Override
	public void jumpToPath(String mPath) {
		// Defers the jump until onCreateView has built the pager and adapter.
		if (mViewPage == null || mAdapter == null || mAdapter.getItem(1) == null) {
			jumpPath = mPath;
			return;
		}
		// The download prefix is tested first, so a path matching both it and a storage root opens
		// the inbox page at position size.
		if (mPath.startsWith(ResourceManager.DOWNLOAD_PATH)) {
			mViewPage.setCurrentItem(ResourceManager.ExternalStoragepaths.size(), true);
			CommonFragment frag = (CommonFragment) mAdapter
					.getItem(ResourceManager.ExternalStoragepaths.size());
			frag.jumpToPath(mPath);
		} else if (mPath.startsWith(ResourceManager.ExternalStoragepaths.get(0))) {
			mViewPage.setCurrentItem(0);
			CommonFragment frag = (CommonFragment) mAdapter.getItem(0);
			frag.jumpToPath(mPath);
		} else if (ResourceManager.ExternalStoragepaths.size() > 1
				&& mPath.startsWith(ResourceManager.ExternalStoragepaths.get(1))) {
			mViewPage.setCurrentItem(1);
			CommonFragment frag = (CommonFragment) mAdapter.getItem(1);
			frag.jumpToPath(mPath);
		} else if (ResourceManager.instance().showtab_root) {
			mViewPage.setCurrentItem(mAdapter.getCount() - 1, true);
			CommonFragment frag = (CommonFragment) mAdapter.getItem(mAdapter
					.getCount() - 1);
			frag.jumpToPath(mPath);
		}
	}
}
