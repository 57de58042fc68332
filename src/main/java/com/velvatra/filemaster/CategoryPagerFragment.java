/*
 * Shows four LocalFileManagerFragment pages of types 101 to 104, titled image, video, audio and
 * document, in a ViewPager with a tab indicator inside HomeActivity. Options-menu commands and
 * back presses go to the current page, while thumbnail refreshes and view-type switches go to
 * every page. The sliding menu opens by full-screen swipe only on the first page and by edge swipe
 * elsewhere. A banner ad is added when a stored preference value is nonzero. onCreateView builds
 * mAdapter and mViewPage, and the other callbacks depend on both.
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
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.slidingmenu.lib.SlidingMenu;
import com.viewpagerindicator.TabPageIndicator;
import com.velvatra.filemasterlocal.R;

import java.util.ArrayList;

public class CategoryPagerFragment extends CommonFragment {

    /**
     * Its fragment list is indexed by page position by every method that forwards work to a page.
     */
    public ColorPagerAdapter mAdapter;
    private ViewPager mViewPage;

    /**
     * Tab titles, filled by initContent in the same order as the pages in ColorPagerAdapter.
     */
    private String[] CONTENT = new String[4];
    protected AdView adview;
    
    private SlidingMenu mSlidingMenu;

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The host activity must be a HomeActivity, or this cast throws.
    HomeActivity homeAct = (HomeActivity) getActivity();
    mSlidingMenu = homeAct.getSlidingMenu();
    	initContent();
        // Uses the child fragment manager because the pages are nested inside this fragment.
        mAdapter = new ColorPagerAdapter(getChildFragmentManager());
        rootView = inflater.inflate(R.layout.category_pager_fragment, null);
        mViewPage = (ViewPager) rootView.findViewById(R.id.pager);
        mViewPage.setAdapter(mAdapter);
        TabPageIndicator indicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
        indicator.setViewPager(mViewPage);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Looks the page up in the adapter's own list, so it reaches the same instance
				// that getItem hands to the pager.
				CommonFragment fragment = (CommonFragment) mAdapter.mFragments.get(position);
				fragment.onPageSelected();
				// The sliding menu can only be swiped open from the first page
				switch (position) {
				case 0:
					mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;
				default:
					mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
        // Gives the pager a fixed id, because the adapter adds page fragments into their container
        // by view id.
        mViewPage.setId("VP".hashCode());
        mViewPage.setCurrentItem(0);
        // With four pages, a limit of three keeps every page alive from any position.
        mViewPage.setOffscreenPageLimit(3);
        // Page 0 is shown first, so the full-screen mode set for position 0 applies from the
        // start.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        
		// adview is created only when this value is nonzero; otherwise it stays null, which
		// onDestroy checks.
		int purchased = getActivity().getSharedPreferences("KEY_PURCHASED", 0).getInt("KEY_PURCHASED", 0);
		if (purchased!=0) {
			LinearLayout ad_layout = (LinearLayout) rootView.findViewById(R.id.ad_layout);
			adview = new AdView(getActivity(), AdSize.BANNER, "YOUR_AD_UNIT_ID");
			ad_layout.addView(adview);
		    AdRequest adRequest = new AdRequest();
		    adview.loadAd(adRequest);
		}
        
        return rootView;
    }
    

    @Override
	public void onResume() {
		super.onResume();
		// Makes the activity rebuild its options menu, so onCreateOptionMenu runs again when this
		// fragment returns.
		getActivity().supportInvalidateOptionsMenu();
	}


	private void initContent() {
    	// Failures are swallowed; a title left null shows as an empty string in getPageTitle.
    	try {
        CONTENT[0] = getString(R.string.image);
        CONTENT[1] = getString(R.string.video);
        CONTENT[2] = getString(R.string.audio);
        CONTENT[3] = getString(R.string.document);
    	}catch (Exception e) {
		}
		
	}


	@Override
	public void refreshWhenThumbChange() {

        for (int index = 0; index < mAdapter.mFragments.size(); index++) {
        	CommonFragment fragment = (CommonFragment) mAdapter.mFragments.get(index);
        	fragment.refreshWhenThumbChange();
        }
		
	}


	@Override
	public void onCreateOptionMenu(Menu menu) {

		// getString needs an attached activity, so the menu is built only while the fragment is
		// added. Its item ids come back through topmenu_control.
		if(isAdded()){
			menu.clear();
			menu.add(0, 306, 1, getString(R.string.refresh)).setIcon(R.drawable.refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, 301, 2, getString(R.string.search)).setIcon(R.drawable.main_top_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, 302, 3, getString(R.string.showview)).setIcon(R.drawable.main_top_view_way).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 303, 4, getString(R.string.sort)).setIcon(R.drawable.main_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);	

		}
	}

    
	@Override
	protected void loadingUI() {
		// Hides the whole pager, tabs included, while loading.
		rootView.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public boolean onBackPressed() {
		// The current page decides whether the back press was consumed.
		CommonFragment fragment = (CommonFragment)mAdapter.mFragments.get(mViewPage.getCurrentItem());
		return fragment.onBackPressed();
	}
	

	@Override
	protected void topmenu_control(int topmenu_way) {  
		CommonFragment fragment = (CommonFragment)mAdapter.mFragments.get(mViewPage.getCurrentItem());
		// Id 302 is the showview item, so the view-mode dialog opens here with the current page's
		// frag_type. Every other id goes to the page.
		if (topmenu_way == 302) {
			showviewdialog(fragment.frag_type);
		}else{
			fragment.topmenu_control(topmenu_way);
		}
		
	}


	@Override
	protected void switchViewType() {
        for (int index = 0; index < mAdapter.mFragments.size(); index++) {
        	CommonFragment fragment = (CommonFragment) mAdapter.mFragments.get(index);
        	fragment.switchViewType();
        }
		
	}


	public  class ColorPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Private to the inner class, but the outer fragment reads it directly, which Java allows.
		 */
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public ColorPagerAdapter(FragmentManager fm) {
			super(fm);

            // Image, video, audio and document pages
            CommonFragment fragment;
            // Page types follow the CONTENT order, so position 0 is image, position 1 video, and
            // so on.
            fragment = new LocalFileManagerFragment();
            fragment.setFragmentType(101);
			mFragments.add(fragment);
			
            fragment = new LocalFileManagerFragment();
            fragment.setFragmentType(102);
			mFragments.add(fragment);
			
            fragment = new LocalFileManagerFragment();
            fragment.setFragmentType(103);
			mFragments.add(fragment);
			
            fragment = new LocalFileManagerFragment();
            fragment.setFragmentType(104);
			mFragments.add(fragment);
        
        }

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the prebuilt instance, so a page that the state adapter destroyed and asks
			// for again is the same object.
			return (Fragment) mFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside the four-entry array.
			String title = CONTENT[position % CONTENT.length];
			return title != null ? title.toUpperCase() : "";
		}
	}
	

	@Override
	public void onDestroy() {
	  if (adview != null) {
	    adview.destroy();
	  }
	  super.onDestroy();
	}
	
	
}
