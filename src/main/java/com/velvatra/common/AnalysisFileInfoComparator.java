/*
 * Sorts analysis file lists in place by size, name or extension. Each public "up" method sorts
 * with one nested comparator through Collections.sort, and the matching "down" method then
 * reverses the list with downlist. The name and type orders read each entry's file name and
 * directory flag from its path on disk. The size order uses the stored length field instead.
 */
package com.velvatra.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AnalysisFileInfoComparator {

	public static void upsizeSort(List<AnalysisFileInfo> list) {

		changesizeSort(list);
	}

	public static void downsizeSort(List<AnalysisFileInfo> list) {

		changesizeSort(list);
		downlist(list);
	}

	public static void upnameSort(List<AnalysisFileInfo> list) {

		changenameSort(list);
	}

	public static void downnameSort(List<AnalysisFileInfo> list) {

		changenameSort(list);
		downlist(list);
	}

	public static void uptypeSort(List<AnalysisFileInfo> list) {

		changeSort(list);
	}

	public static void downtypeSort(List<AnalysisFileInfo> list) {

		changeSort(list);
		downlist(list);
	}

	/**
	 * Reverses in place through a copy, e.g. [a, b, c] becomes [c, b, a]; after a type sort this
	 * moves the directories to the end.
	 */
	private static void downlist(List<AnalysisFileInfo> list) {

		List<AnalysisFileInfo> mlist = new ArrayList<AnalysisFileInfo>();
		for (int i = list.size() - 1; i >= 0; i--) {
			mlist.add(list.get(i));
		}
		list.clear();
		list.addAll(mlist);
	}

	public static void changesizeSort(List<AnalysisFileInfo> list) {

		Comparator<AnalysisFileInfo> comparator = new sizeComparator();
		Collections.sort(list, comparator);
	}

	public static void changenameSort(List<AnalysisFileInfo> list) {

		Comparator<AnalysisFileInfo> comparator = new nameComparator();
		Collections.sort(list, comparator);
	}

	public static void changeSort(List<AnalysisFileInfo> list) {

		Comparator<AnalysisFileInfo> comparator = new typeComparator();
		Collections.sort(list, comparator);
	}

	public static class typeComparator implements Comparator<AnalysisFileInfo> {

		public int compare(AnalysisFileInfo obj1, AnalysisFileInfo obj2) {
			int result;
			File file1 = new File(obj1.path);
			File file2 = new File(obj2.path);
			// Directories come first and sort by name. Two files sort by extension, ignoring case,
			// so "a.PNG" and "b.png" compare equal and keep their order in the stable sort.
			if (file1.isDirectory() && file2.isDirectory()) {
				result = file1.getName().compareToIgnoreCase(
						file2.getName());
			} else if (!file1.isDirectory() && !file2.isDirectory()) {
				result = (endtoString(file1)
						.compareToIgnoreCase(endtoString(file2)));
			} else {
				int x = file1.isDirectory() ? 0 : 1;
				int y = file2.isDirectory() ? 0 : 1;
				result = x - y;
			}
			return result;
		}

	}

	public static class sizeComparator implements Comparator<AnalysisFileInfo> {

		public int compare(AnalysisFileInfo file1, AnalysisFileInfo file2) {
			// Ascending by length; the ternary yields only -1, 0 or 1.
			return (file1.length - file2.length >= 0) ? ((file1.length
					- file2.length == 0) ? 0 : 1) : -1;
		}
	}

	public static class nameComparator implements Comparator<AnalysisFileInfo> {

		public int compare(AnalysisFileInfo info1, AnalysisFileInfo info2) {
			// The name is taken from path, not from the name field.
			File file1 = new File(info1.path);
			File file2 = new File(info2.path);
			return file1.getName().compareToIgnoreCase(file2.getName());
		}
	}

	/**
	 * With no dot, lastIndexOf gives -1 and the whole name is returned, e.g. "README" stays
	 * "README" while "photo.JPG" gives "JPG".
	 */
	private static String endtoString(File file) {
		int pos = file.getName().lastIndexOf('.');
		return file.getName().substring(pos + 1);
	}

}
