/*
 * Sorts a list of SafeBoxFile entries in place by name, extension, size or date, chosen by a
 * numeric code. Each order sorts with one of four comparators through Collections.sort. A
 * descending order then reverses the whole sorted list. Every comparator puts directories ahead of
 * files, so after that reversal directories come last.
 */
package com.velvatra.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SafeBoxFileComparator {
	/**
	 * Codes 401 to 408 map in pairs to name, type, size and date orders. Any other code leaves the
	 * list untouched. For dates, 408 keeps the comparator's own newest-first order and 407
	 * reverses it.
	 */
	public static void updataSortbytype(int sort_type, List<SafeBoxFile> list) {
		switch (sort_type) {
		case 401:
			upnameSort(list);
			break;
		case 402:
			downnameSort(list);
			break;
		case 403:
			uptypeSort(list);
			break;
		case 404:
			downtypeSort(list);
			break;
		case 405:
			upsizeSort(list);
			break;
		case 406:
			downsizeSort(list);
			break;
		case 407:
			downdateSort(list);
			break;
		case 408:
			updateSort(list);
			break;
		}
	}
	public static void updateSort(List<SafeBoxFile> list){
		changedateSort(list);
	}
	public static void downdateSort(List<SafeBoxFile> list){
		changedateSort(list);
		downlist(list);
	}
	public static void upsizeSort(List<SafeBoxFile> list){
		changesizeSort(list);
	}
	public static void downsizeSort(List<SafeBoxFile> list){
		changesizeSort(list);
		downlist(list);
	}
	public static void upnameSort(List<SafeBoxFile> list){
		changenameSort(list);
	}
	public static void downnameSort(List<SafeBoxFile> list){
		changenameSort(list);
		downlist(list);
	}
	public static void uptypeSort(List<SafeBoxFile> list){
		changeSort(list);
	}
	public static void downtypeSort(List<SafeBoxFile> list){
		changeSort(list);
		downlist(list);
	}
	/**
	 * Builds a reversed copy and refills the caller's list with it, so the same list object ends
	 * up reordered. The list must therefore support clear and addAll.
	 */
	private static void downlist(List<SafeBoxFile> list){
		List<SafeBoxFile> mlist=new ArrayList<SafeBoxFile>();
		for(int i=list.size()-1;i>=0;i--)
		mlist.add(list.get(i));
		list.clear();
		list.addAll(mlist);
	}
	public static void changedateSort(List<SafeBoxFile> list) {
		
		Comparator<SafeBoxFile> comparator = new dateComparator();
		Collections.sort(list, comparator);
	}
	public static void changesizeSort(List<SafeBoxFile> list) {
		
		Comparator<SafeBoxFile> comparator = new sizeComparator();
		Collections.sort(list, comparator);
	}
	public static void changenameSort(List<SafeBoxFile> list) {
		
		Comparator<SafeBoxFile> comparator = new nameComparator();
		Collections.sort(list, comparator);
	}
	public static void changeSort(List<SafeBoxFile> list) {
		Comparator<SafeBoxFile> comparator = new typeComparator();
		Collections.sort(list, comparator);
	}
	/**
	 * Returns the text after the last slash, or the whole path when there is no slash; a null or
	 * empty path gives an empty string.
	 */
	private static String getFileName(String path) {
		if (path == null || path.length() == 0)
			return "";

		int position = path.lastIndexOf("/");
		return path.substring(position + 1);
	}
	/**
	 * Takes the text after the last dot of the file name, e.g. "a.tar.gz" gives "gz". With no dot
	 * lastIndexOf returns -1, so a name such as "README" is returned whole.
	 */
	private static String endtoString(SafeBoxFile file){
			int pos = getFileName(file.path).lastIndexOf('.');
		
		return getFileName(file.path).substring(pos + 1);
	}
	/**
	 * A later time sorts first: times 200 and 100 give -1, so the 200 entry leads. Between a
	 * directory and a file, the directory ranks 0 and the file 1, so the difference puts the
	 * directory first.
	 */
	public static class dateComparator implements Comparator<SafeBoxFile>{
		public int compare(SafeBoxFile file1, SafeBoxFile file2) {
			if (file1.isDirectory() && file2.isDirectory()) {
				return (file1.time - file2.time >= 0) ? ((file1.time - file2.time == 0) ? 0 : -1): 1;
			} else if (!file1.isDirectory() && !file2.isDirectory()) {
				return (file1.time - file2.time >= 0) ? ((file1.time - file2.time == 0) ? 0 : -1): 1;
			} else {
				return (file1.isDirectory() ? 0 : 1) - (file2.isDirectory() ? 0 : 1);
			}
		}
	}
	/**
	 * When either side is a directory only the directory/file rank is compared. Two directories
	 * therefore compare equal and keep their prior order, since Collections.sort is stable. Files
	 * go smallest first.
	 */
	public static class sizeComparator implements Comparator<SafeBoxFile>{
		public int compare(SafeBoxFile file1, SafeBoxFile file2) {
			if (file1.isDirectory() || file2.isDirectory()) {
				return (file1.isDirectory() ? 0 : 1) - (file2.isDirectory() ? 0 : 1);
			} else {
				return file1.filesize - file2.filesize < 0 ? -1 : file1.filesize
						- file2.filesize == 0 ? 0 : 1;
			}
		}
	}
	public static class nameComparator implements Comparator<SafeBoxFile>{
		public int compare(SafeBoxFile file1, SafeBoxFile file2) {
			if (file1.isDirectory() && file2.isDirectory()) {
				return getFileName(file1.path).compareToIgnoreCase(getFileName(file2.path));		
			} 
			else
				if (!file1.isDirectory() && !file2.isDirectory()) {	
					return getFileName(file1.path).compareToIgnoreCase(getFileName(file2.path));	
				} else {
					return (file1.isDirectory() ? 0 : 1) - (file2.isDirectory() ? 0 : 1);
				}
		}
	}
	/**
	 * Directories sort by name and files by extension, both ignoring case.
	 */
	public static class typeComparator implements Comparator<SafeBoxFile>{
		public int compare(SafeBoxFile file1, SafeBoxFile file2) {
			if (file1.isDirectory() && file2.isDirectory()) {
				return getFileName(file1.path).compareToIgnoreCase(getFileName(file2.path));	
			}else if (!file1.isDirectory() && !file2.isDirectory()) {
				return endtoString(file1).compareToIgnoreCase(endtoString(file2));
			} else {
				
				return (file1.isDirectory() ? 0 : 1) - (file2.isDirectory() ? 0 : 1);
			}
		}
	}
	
	
	
}
