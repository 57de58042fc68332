/*
 * Sorts lists of SMB files in place for four orderings, date, size, name and type, each ascending
 * or descending. Each sort builds a fresh comparator and runs Collections.sort, which is stable,
 * so entries equal under a comparator keep their earlier relative order. Descending variants run
 * the ascending sort and then reverse the whole list, so folders, which every comparator puts
 * first, end up last. Remote lookups can throw; the date, size and name comparators then fall back
 * to case-insensitive name order for that pair.
 */
package com.velvatra.filemaster;

import com.velvatra.common.Filetype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jcifs.smb.SmbFile;

public class SmbFileComparator {

	/**
	 * Folders first, then files newest first, as dateComparator orders them.
	 */
	public static void updateSort(List<SmbFile> list){
		changedateSort(list);
	}

	/**
	 * Reversing afterwards gives files oldest first and moves the folder group to the end.
	 */
	public static void downdateSort(List<SmbFile> list){
		changedateSort(list);
		downlist(list);
	}

	public static void upsizeSort(List<SmbFile> list){
		changesizeSort(list);
	}

	public static void downsizeSort(List<SmbFile> list){
		changesizeSort(list);
		downlist(list);
	}

	public static void upnameSort(List<SmbFile> list){
		changenameSort(list);
	}

	public static void downnameSort(List<SmbFile> list){
		changenameSort(list);
		downlist(list);
	}

	public static void uptypeSort(List<SmbFile> list){
		changeSort(list);
	}

	public static void downtypeSort(List<SmbFile> list){
		changeSort(list);
		downlist(list);
	}
	

	/**
	 * Builds the reversed copy and then refills the same list, so the caller's reference sees the
	 * new order; an empty list stays empty.
	 */
	private static void downlist(List<SmbFile> list){
		List<SmbFile> mlist = new ArrayList<SmbFile>();
		for(int i = list.size()-1;i>=0;i--){
			mlist.add(list.get(i));
		}
		list.clear();
		list.addAll(mlist);
	}
	
	//時間によるsort
	public static void changedateSort(List<SmbFile> list) {
		Comparator<SmbFile> comparator = new dateComparator();
		Collections.sort(list, comparator);
	}
	
	/**
	 * Folders come before files, and within each group a later lastModified sorts earlier, so
	 * times 2000 and 1000 give -1. Only the sign of the difference is used, so the result is
	 * always -1, 0 or 1.
	 */
	public static class dateComparator implements Comparator<SmbFile> {
		public int compare(SmbFile file1, SmbFile file2) {
			int result = 0;
			try {
				if (file1.isDirectory() && file2.isDirectory()) {
					result = (file1.lastModified() - file2.lastModified() >= 0) ? ((file1.lastModified() - file2.lastModified() == 0) ? 0 : -1) : 1;
				} else if (file1.isDirectory() || file2.isDirectory() ) {
					// A folder side counts 0 and a file side 1, so folder against file gives 0 - 1
					// = -1 and puts the folder first.
					result = (file1.isDirectory() ? 0 : 1) - (file2.isDirectory() ? 0 : 1);
				} else {
					result = (file1.lastModified() - file2.lastModified() >= 0) ? ((file1.lastModified() - file2.lastModified() == 0) ? 0 : -1) : 1;
				}
			} catch (Exception e) {
				// If either lookup fails, the pair is ordered by name.
				result = file1.getName().compareToIgnoreCase(file2.getName());
			}
			return result;
		}
	}
	
	//ファイルサイズによるsort
	public static void changesizeSort(List<SmbFile> list) {
		Comparator<SmbFile> comparator = new sizeComparator();
		Collections.sort(list, comparator);
	}

	/**
	 * Folders first, then files by ascending length: 100 against 200 gives -1. If a lookup fails,
	 * the pair is ordered by name.
	 */
	public static class sizeComparator implements Comparator<SmbFile> {
		public int compare(SmbFile file1, SmbFile file2) {
			int result = -1;
			try {
				if (file1.isDirectory() || file2.isDirectory() ) {
					result = (file1.isDirectory() ? 0 : 1) - (file2.isDirectory() ? 0 : 1);
				} else {
					result = (file1.length() - file2.length() >= 0) ? ((file1.length() - file2.length() == 0) ? 0 : 1) : -1;
				}
			} catch (Exception e) {
				result = file1.getName().compareToIgnoreCase(file2.getName());
			}
			return result;
		}
	}
	
	//ファイル名によるsort
	public static void changenameSort(List<SmbFile> list) {
		Comparator<SmbFile> comparator = new nameComparator();
		Collections.sort(list, comparator);
	}

	/**
	 * Folders first, and each group is ordered by name ignoring case. If a lookup fails, the
	 * pair is ordered by name alone.
	 */
	public static class nameComparator implements Comparator<SmbFile> {
		public int compare(SmbFile file1, SmbFile file2) {
			int result = -1;
			try {
				if (file1.isDirectory() && file2.isDirectory()) {
					result = file1.getName().compareToIgnoreCase(file2.getName());
				} else if (file1.isDirectory() || file2.isDirectory()) {
					result = (file1.isDirectory() ? 0 : 1) - (file2.isDirectory() ? 0 : 1);
				} else {
					result = file1.getName().compareToIgnoreCase(file2.getName());
				}
			} catch (Exception e) {
				result = file1.getName().compareToIgnoreCase(file2.getName());
			}
			return result;
		}
	}
	
	/**
	 * A failed lookup counts as not a folder, so typeComparator can rank the entry by name without
	 * leaving its try block.
	 */
	private static boolean isDir(SmbFile file) {
		try {
			return file.isDirectory();
		} catch (Exception e) {
			return false;
		}
	}

	//種類によるsort
	public static void changeSort(List<SmbFile> list) {
		Comparator<SmbFile> comparator = new typeComparator();
		Collections.sort(list, comparator);
	}
	
	public static class typeComparator implements Comparator<SmbFile> {
		/**
		 * Held on the comparator instance; changeSort creates a new instance for every sort, so no
		 * value carries from one sort to the next.
		 */
		int result = 0;

		public int compare(SmbFile object1, SmbFile object2) {
			int file1 = 0;
			int file2 = 0;
			// Ranks: folder 0, video 1, music 2, photo 3, rar 4, zip 5, apk 6, document 7,
			// anything else 8. The first matching check wins, and entries of equal rank keep their
			// earlier order.
			try {
				if (isDir(object1)) {
					file1 = 0;
				} else if (Filetype.isVideoType(object1.getName())) {
					file1 = 1;
				} else if (Filetype.isMusicType(object1.getName())) {
					file1 = 2;
				} else if (Filetype.isPhotoType(object1.getName())) {
					file1 = 3;
				} else if (Filetype.isRarType(object1.getName())) {
					file1 = 4;
				} else if (Filetype.isZipType(object1.getName())) {
					file1 = 5;
				} else if (Filetype.isApkType(object1.getName())){
					file1 = 6;
				}else if (Filetype.isDocumentType(object1.getName())){
					file1 = 7;
				}else {
					file1 = 8;
				}
				
				if (isDir(object2)) {
					file2 = 0;
				} else if (Filetype.isVideoType(object2.getName())) {
					file2 = 1;
				} else if (Filetype.isMusicType(object2.getName())) {
					file2 = 2;
				} else if (Filetype.isPhotoType(object2.getName())) {
					file2 = 3;
				} else if (Filetype.isRarType(object2.getName())) {
					file2 = 4;
				} else if (Filetype.isZipType(object2.getName())) {
					file2 = 5;
				} else if (Filetype.isApkType(object2.getName())){
					file2 = 6;
				}else if (Filetype.isDocumentType(object2.getName())){
					file2 = 7;
				}else {
					file2 = 8;
				}
			} catch (Exception e) {

			}
			// The rank difference is clamped to -1..1, so ranks 7 and 2 give 1. If the folder check
			// fails, that side is treated as a file and ranked by its name.
			if (file1 - file2 > 1) {
				result = 1;
			} else if (file1 - file2 < -1) {
				result = -1;
			} else {
				result = file1 - file2;
			}
			return result;
		}
	}
	
	
}
