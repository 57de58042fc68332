/*
 * Sorts a list of java.io.File in place by name, extension, size or modification date, with the
 * order chosen by an integer code. Every comparator puts directories before files. Each descending
 * variant sorts first and then reverses the whole list, which also moves directories after files.
 */
package com.velvatra.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileComparator {

	/**
	 * Codes 401 to 408 pick name, type, size and date, two codes each. For dates, 407 is the
	 * reversed order and 408 the direct one, unlike the other pairs. Any other code leaves the
	 * list unchanged.
	 */
	public static void updataSortbytype(int sort_type, List<File> list){
		switch (sort_type)
		{
		case 401:
			FileComparator.upnameSort(list);
			break;
		case 402:
			FileComparator.downnameSort(list);
			break;
		case 403:
			FileComparator.uptypeSort(list);
			break;
		case 404:
			FileComparator.downtypeSort(list);
			break;
		case 405:
			FileComparator.upsizeSort(list);
			break;
		case 406:
			FileComparator.downsizeSort(list);
			break;
		case 407:
			FileComparator.downdateSort(list);
			break;
		case 408:
			FileComparator.updateSort(list);
			break;
		}
	}
	/**
	 * The date comparator already puts newer entries first, so this order is newest first.
	 */
	public static void updateSort(List<File> list) {
		changedateSort(list);
	}

	public static void downdateSort(List<File> list) {
		changedateSort(list);
		downlist(list);
	}

	public static void upsizeSort(List<File> list) {
		changesizeSort(list);
	}

	public static void downsizeSort(List<File> list) {
		changesizeSort(list);
		downlist(list);
	}

	public static void upnameSort(List<File> list) {
		changenameSort(list);
	}

	public static void downnameSort(List<File> list) {
		changenameSort(list);
		downlist(list);
	}

	public static void uptypeSort(List<File> list) {
		changeSort(list);
	}

	public static void downtypeSort(List<File> list) {
		changeSort(list);
		downlist(list);
	}

	/**
	 * Rebuilds the list in reverse through a copy, so the caller's list object is reused. Ties are
	 * reversed too.
	 */
	private static void downlist(List<File> list) {
		List<File> mlist = new ArrayList<File>();
		for (int i = list.size() - 1; i >= 0; i--) {
			mlist.add(list.get(i));
		}
		list.clear();
		list.addAll(mlist);
	}

	public static void changedateSort(List<File> list) {
		Comparator<File> cmp = new dateComparator();
		Collections.sort(list, cmp);
	}

	public static void changesizeSort(List<File> list) {
		Comparator<File> cmp = new sizeComparator();
		Collections.sort(list, cmp);
	}

	public static void changenameSort(List<File> list) {
		Comparator<File> cmp = new nameComparator();
		Collections.sort(list, cmp);
	}

	public static void changeSort(List<File> list) {
		Comparator<File> cmp = new typeComparator();
		Collections.sort(list, cmp);
	}

	/**
	 * Returns the text after the last dot, or the whole name when there is no dot because
	 * lastIndexOf gives -1: "a.tar.gz" gives "gz", and "README" gives itself.
	 */
	private static String endtoString(File f) {
		int i = f.getName().lastIndexOf('.');
		String end = f.getName().substring(i + 1);
		return end;
	}

	public static class dateComparator implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			// Starts at 1 for the case where f1 is older. A non-negative difference turns it into
			// 0 for equal times, or -1 when f1 is newer, so later modification sorts first.
			int result = 1;
			if (f1.isDirectory() && f2.isDirectory()) {
				long diff = f1.lastModified() - f2.lastModified();
				if (diff >= 0) {
					result = diff == 0 ? 0 : -1;
				}
			} else if (f1.isDirectory() || f2.isDirectory()) {
				// Only one entry is a directory here. It scores 0 and the file scores 1, giving -1
				// when f1 is the directory and 1 otherwise.
				result = (f1.isDirectory() ? 0 : 1) - (f2.isDirectory() ? 0 : 1);
			} else {
				long diff = f1.lastModified() - f2.lastModified();
				if (diff >= 0) {
					result = diff == 0 ? 0 : -1;
				}
			}
			return result;
		}
	}

	public static class sizeComparator implements Comparator<File> {

		@Override
		public int compare(File f1, File f2) {

			// Two directories compare equal here. Collections.sort is stable, so directories keep
			// their previous relative order.
			if (f1.isDirectory() || f2.isDirectory()) {
				return (f1.isDirectory() ? 0 : 1) - (f2.isDirectory() ? 0 : 1);
			} else {
				long diff = f1.length() - f2.length();
				return diff < 0 ? -1 : (diff == 0 ? 0 : 1);
			}
		}
	}

	public static class nameComparator implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			if (f1.isDirectory() && f2.isDirectory()) {
				return f1.getName().compareToIgnoreCase(f2.getName());
			} else if (f1.isDirectory() || f2.isDirectory()) {
				return (f1.isDirectory() ? 0 : 1) - (f2.isDirectory() ? 0 : 1);
			} else {
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		}
	}

	public static class typeComparator implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			if (f1.isDirectory() && f2.isDirectory()) {
				return f1.getName().compareToIgnoreCase(f2.getName());
			} else if (f1.isDirectory() || f2.isDirectory()) {
				return (f1.isDirectory() ? 0 : 1) - (f2.isDirectory() ? 0 : 1);
			} else {
				// Files compare by extension ignoring case, so "b.TXT" and "a.txt" tie and keep
				// their earlier order.
				return endtoString(f1).compareToIgnoreCase(endtoString(f2));
			}
		}
	}
}
