/*
 * Sorts lists of Baidu PCS file entries in place by modification time, size, name or file type,
 * keeping directories apart from files. Each public up/down method sorts with one of four nested
 * comparators through Collections.sort; the down variants then reverse the whole sorted list,
 * which also moves directories from the front to the back. Names come from the text after the last
 * slash of each entry's path.
 */
package com.velvatra.cloud;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.velvatra.common.Filetype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaiduComparator {
	/**
	 * Returns the last path segment; with no slash lastIndexOf gives -1, so the whole path is
	 * returned.
	 */
	private static String getName(PCSCommonFileInfo pcsf) {
		String name;
		int index = pcsf.path.lastIndexOf("/");
		name = pcsf.path.substring(index + 1);
		return name;
	}
	public static void updateSort( List<PCSCommonFileInfo> mFileList ) {
		BaiduComparator.changedateSort(mFileList);
	}
	/**
	 * Reversing the newest-first order leaves files first, oldest to newest, followed by
	 * directories oldest to newest.
	 */
	public static void downdateSort( List<PCSCommonFileInfo> mFileList ) {
		BaiduComparator.changedateSort(mFileList);
		BaiduComparator.downlist(mFileList);
	}
	public static void upsizeSort( List<PCSCommonFileInfo> mFileList ) {
		BaiduComparator.changesizeSort(mFileList);
	}
	public static void downsizeSort( List<PCSCommonFileInfo> mFileList ) {
		BaiduComparator.changesizeSort(mFileList);
		BaiduComparator.downlist(mFileList);
	}
	public static void upnameSort( List<PCSCommonFileInfo> mFileList ) {
		BaiduComparator.changenameSort(mFileList);
	}
	public static void downnameSort( List<PCSCommonFileInfo> mFileList ) {
		BaiduComparator.changenameSort(mFileList);
		BaiduComparator.downlist(mFileList);	
	}
	public static void uptypeSort( List<PCSCommonFileInfo> mFileList ) {
		BaiduComparator.changeSort(mFileList);
	}
	public static void downtypeSort( List<PCSCommonFileInfo> mFileList ) {
		BaiduComparator.changeSort(mFileList);
		BaiduComparator.downlist(mFileList);	
	}
	/**
	 * Reverses by copying backwards into a new list, then clearing and refilling the caller's list
	 * so the same list object ends up reversed.
	 */
	private static void downlist(List<PCSCommonFileInfo> mFileList) {
		List<PCSCommonFileInfo> mlist = new ArrayList<PCSCommonFileInfo>(); 
		for ( int i=mFileList.size()-1 ; i>=0 ; i-- ) {
			mlist.add(mFileList.get(i));
		}
		mFileList.clear();
		mFileList.addAll(mlist);
	}
	public static void changedateSort(List<PCSCommonFileInfo> mFileList) {
		Comparator<PCSCommonFileInfo> cmp =new dateComparator();
		Collections.sort(mFileList, cmp);
	}
	/**
	 * Puts directories before files; within each group a later mTime sorts earlier, because an
	 * older o1 gives a negative difference and returns 1.
	 */
	static public class dateComparator
			implements Comparator<PCSCommonFileInfo> {
		@Override
		public int compare(PCSCommonFileInfo o1,
				PCSCommonFileInfo o2) {
			if (o1.isDir && o2.isDir) {
				if ((o1.mTime*1000L - o2.mTime*1000L) < 0) return 1;
				else if ((o1.mTime*1000L - o2.mTime*1000L) == 0)
					return 0;
				else
					return -1;
			} else if (!o1.isDir && !o2.isDir) {
				if ((o1.mTime*1000L - o2.mTime*1000L) < 0) return 1;
				else if ((o1.mTime*1000L - o2.mTime*1000L) == 0)
					return 0;
				else
					return -1;
			} else {
				// Mixed pair: a directory ranks 0 and a file 1, so x - y is -1 when o1 is the
				// directory.
				int x = o1.isDir ? 0 : 1;
				int y = o2.isDir ? 0 : 1;

				return x - y;
			}
		}
	}
	public static void changesizeSort(List<PCSCommonFileInfo> mFileList) {
		Comparator<PCSCommonFileInfo> cmp = new sizeComparator();
		Collections.sort(mFileList, cmp);
	}
	/**
	 * Orders files by ascending size and directories ahead of files; two directories compare
	 * equal, so the stable Collections.sort keeps their existing order.
	 */
	static public class sizeComparator implements Comparator<PCSCommonFileInfo> {
		@Override
		public int compare(PCSCommonFileInfo o1,
				PCSCommonFileInfo o2) {
			if (!o1.isDir && !o2.isDir) {
				return (o1.size - o2.size) < 0 ? -1 : ((o1.size - o2.size) == 0 ? 0				: 1);
			} else {
				int x = o1.isDir ? 0 : 1;
				int y = o2.isDir ? 0 : 1;

				return x - y;
			}
		}
	}
	public static void changenameSort(List<PCSCommonFileInfo> mFileList) {
		Comparator<PCSCommonFileInfo> cmp = new nameComparator();
		Collections.sort(mFileList, cmp);
	}
	static public class nameComparator implements Comparator<PCSCommonFileInfo> {
		@Override
		public int compare(PCSCommonFileInfo o1,
				PCSCommonFileInfo o2) {
			

			if (o1.isDir && o2.isDir) {
				// Case-insensitive comparison of the final path segments, so a/Zed sorts after
				// b/apple.
				return getName(o1).compareToIgnoreCase(getName(o2));
			} else if (!o1.isDir && !o2.isDir) {
				return getName(o1).compareToIgnoreCase(getName(o2));

			} else {
				int x = o1.isDir ? 0 : 1;
				int y = o2.isDir ? 0 : 1;

				return x - y;
			}
		}
	}
	public static void changeSort(List<PCSCommonFileInfo> mFileList) {
		Comparator<PCSCommonFileInfo> cmp = new typeComparator();
		Collections.sort(mFileList, cmp);
	}
	/**
	 * Ranks entries by category: directory 0, then the first matching Filetype check from video 1
	 * through document 7, and 8 for anything else.
	 */
	static public class typeComparator implements Comparator<PCSCommonFileInfo> {
		/**
		 * Holds the value of the latest compare call; each call overwrites it before returning.
		 */
		int result = 0;
		@Override
		public int compare(PCSCommonFileInfo o1,
				PCSCommonFileInfo o2) {	
			int x, y;
			

				if (o1.isDir)
					x = 0;
				else {
					if (Filetype.isVideoType(getName(o1)))
						x = 1;
					else if (Filetype.isMusicType(getName(o1)))
						x = 2;
					else if (Filetype.isPhotoType(getName(o1)))
						x = 3;
					else if (Filetype.isRarType(getName(o1)))
						x = 4;
					else if (Filetype.isZipType(getName(o1)))
						x = 5;
					else if (Filetype.isApkType(getName(o1)))
						x = 6;
					else if (Filetype.isDocumentType(getName(o1)))
						x = 7;
					else
						x = 8;
				}
				if (o2.isDir)
					y = 0;
				else {
					if (Filetype.isVideoType(getName(o2)))
						y = 1;
					else if (Filetype.isMusicType(getName(o2)))
						y = 2;
					else if (Filetype.isPhotoType(getName(o2)))
						y = 3;
					else if (Filetype.isRarType(getName(o2)))
						y = 4;
					else if (Filetype.isZipType(getName(o2)))
						y = 5;
					else if (Filetype.isApkType(getName(o2)))
						y = 6;
					else if (Filetype.isDocumentType(getName(o2)))
						y = 7;
					else
						y = 8;
				}
				 // Clamps the rank difference to -1, 0 or 1; for example music (2) against
				 // document (7) gives -5, which becomes -1.
				 if (x - y > 1) result=1;
				 else if (x - y < -1) result = -1;
				 else result =x - y;
				 
				return result;

		}
	}
}
