package com.velvatra.imageshow;

import android.os.Parcelable;
import android.view.View;

/**
 * Supplies the pages of a ViewPager. The pager keeps the current page and one page on each side;
 * instantiateItem adds a page's view to the container and returns the object that stands for it,
 * destroyItem removes it again.
 */
public abstract class PagerAdapter {

	public abstract int getCount();

	public void startUpdate(View container) {
	}

	public abstract Object instantiateItem(View container, int position);

	public abstract void destroyItem(View container, int position, Object object);

	public void finishUpdate(View container) {
	}

	public abstract boolean isViewFromObject(View view, Object object);

	public Parcelable saveState() {
		return null;
	}

	public void restoreState(Parcelable state, ClassLoader loader) {
	}
}
