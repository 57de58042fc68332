/*
 * Hosts the app-manager screen as a tabbed pager inside HomeActivity. The adapter's constructor
 * builds the pages once, and this fragment routes work to them. A page change calls the selected
 * page's onPageSelected, and back presses and menu commands go to the current page. Thumbnail and
 * view-type changes go to every page. initContent fills the titles before the adapter is made, and
 * the same showtab_apk flag decides both the titles and the pages, so they line up by position.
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

public class AppManagerPagerFragment extends CommonFragment{
	
	/**
	 * Every method here indexes its mFragments list by pager position, so list order and tab order
	 * must stay the same.
	 */
	public ColorPagerAdapter mAdapter;
	private SlidingMenu mSlidingMenu;
	private ViewPager mViewPage;
	/**
	 * Holds up to three tab titles. When the apk page is off, only two pages exist, so
	 * getPageTitle never reads slot 2.
	 */
	private String[] CONTENT= new String[3];
	
	
	@Override
	public View onCreateView(LayoutInflater pinflater, ViewGroup container,Bundle savedInstanceState) {
		
		HomeActivity homeAct = ((HomeActivity)getActivity());
		mSlidingMenu = homeAct.getSlidingMenu();
		
		// Must run before the adapter and indicator are created, because they read CONTENT for the
		// tab titles.
		initContent();
		// Uses the child fragment manager because the pages are nested inside this fragment.
		mAdapter = new ColorPagerAdapter(getChildFragmentManager());
		
		rootView = pinflater.inflate(R.layout.category_pager_fragment, null);
		mViewPage = (ViewPager) rootView.findViewById(R.id.pager);
		mViewPage.setAdapter(mAdapter);
		
		TabPageIndicator indicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
		indicator.setTextSize(getResources().getInteger(R.integer.TabPageIndicator_textsize));
		indicator.setViewPager(mViewPage);
		
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
				// The cast holds because every page the adapter adds is stored through a
				// CommonFragment variable.
				CommonFragment cFragment = (CommonFragment) mAdapter.mFragments.get(position);
				cFragment.onPageSelected();
				
				// On the first page, a swipe anywhere on the content can open the sliding menu. On
				// later pages, only the edge margin opens it, so swipes in the middle can move
				// between pages.
				switch(position){
				case 0:
					mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;
				default:
					mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					
					break;
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
				
			}
		});
		
		// Gives the pager a fixed id derived from a string hash, so it keeps the same id each time
		// the view is inflated.
		mViewPage.setId("VP".hashCode());
		mViewPage.setCurrentItem(0);
		// A limit of 3 is at least the page count minus one, so no page is destroyed while the
		// user swipes between them.
		mViewPage.setOffscreenPageLimit(3);
		
		// onPageSelected is not called for the initial page, so the touch mode for page 0 is set
		// here directly.
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		
		
		
		return rootView;
	}
	public class ColorPagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<Fragment> mFragments;
		public ColorPagerAdapter(FragmentManager fm) {
			super(fm);
			mFragments = new ArrayList<Fragment>();
			CommonFragment cFragment;
			cFragment = new LocalFileManagerFragment();
			cFragment = new AppFragment();
			mFragments.add(cFragment);
			
			// The apk page is optional, so positions shift. With it, backup is at position 2;
			// without it, backup is at position 1, which is why initContent puts backup into
			// CONTENT[1] in that case.
			if(ResourceManager.instance().showtab_apk){
				cFragment = new LocalFileManagerFragment();
				cFragment.setFragmentType(115);
				mFragments.add(cFragment);
			}
			cFragment = new LocalFileManagerFragment();
			cFragment.setFragmentType(116);
			mFragments.add(cFragment);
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
			// With showtab_apk false the count is 2, so position 1 gives CONTENT[1], the backup
			// title, in upper case. The modulo never wraps because the count is at most 3.
			String title = CONTENT[position % CONTENT.length];
			return title != null ? title.toUpperCase() : "";
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Asks the host activity to rebuild its options menu each time this fragment resumes.
		getActivity().supportInvalidateOptionsMenu();
	}
	
	 private void initContent(){
		 try{
			 CONTENT[0]=getString(R.string.app);
			 
			 if(ResourceManager.instance().showtab_apk)
				 CONTENT[1]=getString(R.string.apk);
			 else {
				 CONTENT[1]=getString(R.string.backup);
			}
			 
			 CONTENT[2]=getString(R.string.backup);
		 }catch(Exception e){}
	 }



	@Override
	public void refreshWhenThumbChange() {
		
		for(int i=0 ; i< mAdapter.mFragments.size() ; i++){
			CommonFragment tmpFragment = (CommonFragment) mAdapter.mFragments.get(i);
			tmpFragment.refreshWhenThumbChange();
		}
		
	}
	
	
	
	
	@Override
	public void onCreateOptionMenu(Menu menu) {
		
		
		// Returns early because getString below needs the fragment to be attached.
		if(!this.isAdded())
			return;
		
		// Clears the menu first, so rebuilding it does not add a second copy of each item.
		menu.clear();
		
		menu.add(0,306,1, getString(R.string.refresh)).setIcon(R.drawable.refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		menu.add(0,302,2, getString(R.string.showview)).setIcon(R.drawable.main_top_view_way).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		menu.add(0,303,3, getString(R.string.sort)).setIcon(R.drawable.main_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}
	
	
	@Override
	public boolean onBackPressed() {
		
		// Back handling belongs to whichever page is showing; the result tells the caller whether
		// the press was consumed.
		CommonFragment cFragment = (CommonFragment) mAdapter.mFragments.get(mViewPage.getCurrentItem());
		return cFragment.onBackPressed();
		
	}
	
	@Override
	protected void topmenu_control(int num) {
		
		CommonFragment cFragment = (CommonFragment) mAdapter.mFragments.get(mViewPage.getCurrentItem());
		
		// The 302 command is handled here. Page 0 uses the fixed type 105, and other pages use
		// their own frag_type. Every other command goes to the current page.
		if(num == 302){
			if(mViewPage.getCurrentItem() == 0){
				showviewdialog(105);
			}else {
				showviewdialog(cFragment.frag_type);
			}
		}else {
			cFragment.topmenu_control(num);
		}
	}
	
	@Override
	protected void switchViewType(){
		// The view type changes on all pages at once, not only on the visible one.
		for(int i=0 ; i< mAdapter.mFragments.size() ; i++){
			CommonFragment tmpFragment = (CommonFragment) mAdapter.mFragments.get(i);
			tmpFragment.switchViewType();
		}
	}
	
}
