/*
 * Sorts lists of installed-app records in place by update time, size, name or type. Each public
 * "up" method sorts with one nested comparator through Collections.sort, and each "down" method
 * then reverses the result with downlist. Size is read from the file at each app's path, while
 * name and date come from AppInfo fields.
 */
package com.velvatra.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppComparator {

	public static void updateSort(List<AppInfo> list) {

		changedateSort(list);
	}

	public static void downdateSort(List<AppInfo> list) {

		changedateSort(list);
		downlist(list);
	}

	public static void upsizeSort(List<AppInfo> list) {

		changesizeSort(list);
	}

	public static void downsizeSort(List<AppInfo> list) {

		changesizeSort(list);
		downlist(list);
	}

	public static void upnameSort(List<AppInfo> list) {

		changenameSort(list);
	}

	public static void downnameSort(List<AppInfo> list) {

		changenameSort(list);
		downlist(list);
	}

	/**
	 * The type order treats all apps as equal and Collections.sort is stable, so this keeps the
	 * list as it is; downtypeSort only reverses it.
	 */
	public static void uptypeSort(List<AppInfo> list) {

		changeSort(list);
	}

	public static void downtypeSort(List<AppInfo> list) {

		changeSort(list);
		downlist(list);
	}

	/**
	 * Reverses in place through a copy, e.g. [a, b, c] becomes [c, b, a].
	 */
	private static void downlist(List<AppInfo> list) {

		List<AppInfo> mlist = new ArrayList<AppInfo>();
		for (int i = list.size() - 1; i >= 0; i--) {
			mlist.add(list.get(i));
		}
		list.clear();
		list.addAll(mlist);
	}

	public static void changedateSort(List<AppInfo> list) {

		Comparator<AppInfo> comparator = new dateComparator();

		Collections.sort(list, comparator);
	}

	public static void changesizeSort(List<AppInfo> list) {

		Comparator<AppInfo> comparator = new sizeComparator();
		Collections.sort(list, comparator);
	}

	public static void changenameSort(List<AppInfo> list) {

		Comparator<AppInfo> comparator = new nameComparator();
		Collections.sort(list, comparator);
	}

	public static void changeSort(List<AppInfo> list) {

		Comparator<AppInfo> comparator = new typeComparator();
		Collections.sort(list, comparator);
	}

	public static class typeComparator implements Comparator<AppInfo> {

		// apps have no type order; all compare equal
		@Override
		public int compare(AppInfo obj1, AppInfo obj2) {
			return 0;
		}
	}

	public static class sizeComparator implements Comparator<AppInfo> {

		public int compare(AppInfo info1, AppInfo info2) {
			File file1 = new File(info1.path);
			File file2 = new File(info2.path);
			// File.length returns 0 for a missing file, so such an app sorts as the smallest.
			long lenth1 = file1.length();
			long lenth2 = file2.length();
			// Ascending by length; only -1, 0 or 1 come back.
			return (lenth1 - lenth2 < 0) ? -1 : ((lenth1 - lenth2 == 0) ? 0
					: 1);
		}
	}

	public static class nameComparator implements Comparator<AppInfo> {

		public int compare(AppInfo info1, AppInfo info2) {
			// Needs appName to be non-null; the field defaults to an empty string.
			return info1.appName.compareToIgnoreCase(info2.appName);
		}
	}

	public static class dateComparator implements Comparator<AppInfo> {

		public int compare(AppInfo info1, AppInfo info2) {
			// A later lastUpdateTime returns -1, so this order is newest first and downdateSort
			// gives oldest first.
			return (info1.lastUpdateTime - info2.lastUpdateTime < 0) ? 1
					: (info1.lastUpdateTime - info2.lastUpdateTime == 0) ? 0
							: -1;

		}
	}
}
