/*
 * Sorts lists of recycle-bin entries in place by recycle time, size, name or type, each with its
 * own comparator. Each "up" method sorts with its comparator as it stands, and each "down" method
 * sorts the same way and then reverses the list through downlist, so equal entries also come out
 * reversed. Collections.sort is stable, so in the "up" variants entries that compare equal keep
 * their prior relative order.
 */
package com.velvatra.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecycleComparator {

	public RecycleComparator() {
	}

	/**
	 * dateComparator already puts the largest recycletime first, so this "up" variant yields
	 * newest first and downdateSort yields oldest first.
	 */
	public static void updateSort(List<RecycleFile> list) {
		changedateSort(list);
	}

	public static void downdateSort(List<RecycleFile> list) {
		changedateSort(list);
		downlist(list);

	}

	public static void upsizeSort(List<RecycleFile> list) {
		changesizeSort(list);
	}

	public static void downsizeSort(List<RecycleFile> list) {
		changesizeSort(list);
		downlist(list);
	}

	public static void upnameSort(List<RecycleFile> list) {
		changenameSort(list);
	}

	public static void downnameSort(List<RecycleFile> list) {
		changenameSort(list);
		downlist(list);
	}

	public static void uptypeSort(List<RecycleFile> list) {
		changeSort(list);
	}

	public static void downtypeSort(List<RecycleFile> list) {
		changeSort(list);
		downlist(list);
	}

	/**
	 * Reverses by copying back-to-front into a scratch list and then refilling the same list
	 * object, so callers holding that reference see the new order.
	 */
	private static void downlist(List<RecycleFile> list) {
		List<RecycleFile> mlist=new ArrayList<RecycleFile>();
		for(int i=list.size()-1;i>=0;i--){
			mlist.add(list.get(i));
		}
		list.clear();
		list.addAll(mlist);
	}

	public static void changedateSort(List<RecycleFile> list) {
		Comparator<RecycleFile> comparator = new dateComparator();
		Collections.sort(list, comparator);
	}

	public static void changesizeSort(List<RecycleFile> list) {
		Comparator<RecycleFile> comparator = new sizeComparator();
		Collections.sort(list, comparator);
	}

	public static void changenameSort(List<RecycleFile> list) {
		Comparator<RecycleFile> comparator = new nameComparator();
		Collections.sort(list, comparator);
	}

	public static void changeSort(List<RecycleFile> list) {
		Comparator<RecycleFile> comparator = new typeComparator();
		Collections.sort(list, comparator);

	}

	public static class typeComparator implements Comparator<RecycleFile> {

		@Override
		public int compare(RecycleFile lhs, RecycleFile rhs) {
			int result = 0;
			File lfile = new File(lhs.recyclepath);
			File rfile = new File(rhs.recyclepath);
			// Two directories compare by name and two files by extension, both ignoring case.
			if (lfile.isDirectory() && rfile.isDirectory()) {
				result = (lfile.getName()).compareToIgnoreCase(rfile.getName());
			} else if (!lfile.isDirectory() && !rfile.isDirectory()) {
				result = (endtoString(lfile))
						.compareToIgnoreCase(endtoString(rfile));
			} else {
				// For a directory against a file, a directory maps to 0 and a file to 1, so
				// directories come first: directory versus file gives 0 - 1 = -1.
				result = (lfile.isDirectory() ? 0 : 1)
						- (rfile.isDirectory() ? 0 : 1);
			}
			return result;
		}
	}

	/**
	 * Returns the text after the last dot; with no dot lastIndexOf gives -1 and substring(0)
	 * returns the whole name, so "notes" stays "notes" while "a.tar.gz" gives "gz".
	 */
	private static String endtoString(File lfile) {
		int pos = lfile.getName().lastIndexOf('.');
		return lfile.getName().substring(pos + 1);
	}

	public static class sizeComparator implements Comparator<RecycleFile> {

		@Override
		public int compare(RecycleFile lhs, RecycleFile rhs) {

			File lfile = new File(lhs.recyclepath);
			File rfile = new File(rhs.recyclepath);
			long llenth = lfile.length();
			long rlenth = rfile.length();
			// Directories count as length 0, so they sort together with empty files.
			if (lfile.isDirectory()) {
				llenth = 0;
			}
			if (rfile.isDirectory()) {
				rlenth = 0;
			}
			// Reduces the difference to -1, 0 or 1; for example, 100 and 40 bytes give 60, so 1,
			// which puts the larger file later.
			return (llenth - rlenth) < 0 ? -1
					: ((llenth - rlenth) == 0 ? 0 : 1);
		}
	}

	public static class nameComparator implements Comparator<RecycleFile> {

		@Override
		public int compare(RecycleFile lhs, RecycleFile rhs) {
			// Case-insensitive; lhs.name must not be null, or compareToIgnoreCase throws
			// NullPointerException.
			return (lhs.name).compareToIgnoreCase(rhs.name);
		}

	}

	public static class dateComparator implements Comparator<RecycleFile> {

		@Override
		public int compare(RecycleFile lhs, RecycleFile rhs) {

			// The sign is inverted so larger times sort first: times 5 and 9 give 5 - 9 < 0, so 1,
			// which places 9 before 5.
			return (lhs.recycletime - rhs.recycletime) < 0 ? 1
					: ((lhs.recycletime - rhs.recycletime) == 0 ? 0 : -1);

		}
	}

}
