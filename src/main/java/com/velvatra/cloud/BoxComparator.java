/*
 * Sorts lists of Box DAO entries in place by update time, size, name or file type, using the same
 * up/down entry points and in-place reversal as the Baidu sorter. Helper methods derive a folder
 * flag, size, date and name from each DAO by checking whether it is a BoxFolder or BoxFile, with
 * fallbacks for any other DAO. The date, size and name comparators return -1 if anything inside
 * them throws.
 */
package com.velvatra.cloud;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.DAO.DAO;
import com.velvatra.common.Filetype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BoxComparator {
	/**
	 * Only BoxFolder instances count as directories; any other DAO, including BoxFile, sorts as a
	 * file.
	 */
	private static boolean isDirectory(DAO obj) {
		return (obj instanceof BoxFolder) ? true : false;
	}
	private static long getSize(DAO obj) {
		if (obj instanceof BoxFile)
			return ((BoxFile) obj).getSize();
		else
			return 0;
	}
	/**
	 * Multiplies getUpdated by 1000 because Date expects milliseconds since the epoch, treating
	 * the value as seconds; a DAO that is neither file nor folder gets the current time.
	 */
	private static Date getModifyTime(DAO obj) {
		if (obj instanceof BoxFile) {
			Date date = new Date(((BoxFile) obj).getUpdated()*1000L);
			return date;
		} else if (obj instanceof BoxFolder) {
			Date date = new Date(((BoxFolder) obj).getUpdated()*1000L);
			return date;
		}
		return new Date();
	}
	/**
	 * Returns an empty string for a DAO that is neither file nor folder, so such entries sort
	 * first among files by name.
	 */
	private static String getName(DAO obj) {
		if (obj instanceof BoxFile)
			return ((BoxFile) obj).getFileName();
		else if (obj instanceof BoxFolder)
			return ((BoxFolder) obj).getFolderName();
		else
			return "";
	}
	public static void updateSort( List<DAO> mFileList ) {
		BoxComparator.changedateSort(mFileList);
	}
	/**
	 * Reversing the newest-first result leaves files first, oldest to newest, then folders oldest
	 * to newest.
	 */
	public static void downdateSort( List<DAO> mFileList ) {
		BoxComparator.changedateSort(mFileList);
		BoxComparator.downlist(mFileList);
	}
	public static void upsizeSort( List<DAO> mFileList ) {
		BoxComparator.changesizeSort(mFileList);
	}
	public static void downsizeSort( List<DAO> mFileList ) {
		BoxComparator.changesizeSort(mFileList);
		BoxComparator.downlist(mFileList);
	}
	public static void upnameSort( List<DAO> mFileList ) {
		BoxComparator.changenameSort(mFileList);
	}
	public static void downnameSort( List<DAO> mFileList ) {
		BoxComparator.changenameSort(mFileList);
		BoxComparator.downlist(mFileList);	
	}
	public static void uptypeSort( List<DAO> mFileList ) {
		BoxComparator.changeSort(mFileList);
	}
	public static void downtypeSort( List<DAO> mFileList ) {
		BoxComparator.changeSort(mFileList);
		BoxComparator.downlist(mFileList);	
	}
	/**
	 * Rebuilds the caller's list in reverse through a temporary copy, so the same list object is
	 * modified.
	 */
	private static void downlist(List<DAO> mFileList) {
		List<DAO> mlist = new ArrayList<DAO>(); 
		for ( int i=mFileList.size()-1 ; i>=0 ; i-- ) {
			mlist.add(mFileList.get(i));
		}
		mFileList.clear();
		mFileList.addAll(mlist);
	}
	public static void changedateSort(List<DAO> mFileList) {
		Comparator<DAO> cmp =new dateComparator();
		Collections.sort(mFileList, cmp);
	}
	static public class dateComparator
			implements Comparator<DAO> {
		@Override
		public int compare(DAO o1, DAO o2) {
			try {
				boolean isDir1 = isDirectory(o1);
				boolean isDir2 = isDirectory(o2);
				if (isDir1 && isDir2) {
					// Date.compareTo is negative when o1 is older, and returning 1 then places
					// newer entries first.
					int time_comp = getModifyTime(o1).compareTo(getModifyTime(o2));
					if (time_comp < 0) return 1;
					else if (time_comp == 0) return 0;
					else return -1;
				} else if (!isDir1 && !isDir2) {
					int time_comp = getModifyTime(o1).compareTo(getModifyTime(o2));
					if (time_comp < 0) return 1;
					else if (time_comp == 0) return 0;
					else return -1;
				} else {
					int x = isDir1 ? 0 : 1;
					int y = isDir2 ? 0 : 1;

					return x - y;
				}
			} catch (Exception e) {
				// Any exception reports o1 as the smaller entry, whatever the pair.
				return -1;
			}
		}
	}
	public static void changesizeSort(List<DAO> mFileList) {
		Comparator<DAO> cmp = new sizeComparator();
		Collections.sort(mFileList, cmp);
	}
	static public class sizeComparator implements Comparator<DAO> {
		@Override
		public int compare(DAO o1, DAO o2) {
			
			try {
				boolean isDir1 = isDirectory(o1);
				boolean isDir2 = isDirectory(o2);
				if (!isDir1 && !isDir2) {
					// Ascending size for two files; the sign of the difference is mapped to -1, 0
					// or 1.
					return (getSize(o1) - getSize(o2)) < 0 ? -1 : ((getSize(o1) - getSize(o2)) == 0 ? 0				: 1);
				} else {
					// With at least one folder, folders rank 0 and files 1; two folders compare
					// equal and keep their order under the stable sort.
					int x = isDir1 ? 0 : 1;
					int y = isDir2 ? 0 : 1;

					return x - y;
				}
			} catch (Exception e) {
				return -1;
			}
		}
	}
	public static void changenameSort(List<DAO> mFileList) {
		Comparator<DAO> cmp = new nameComparator();
		Collections.sort(mFileList, cmp);
	}
	static public class nameComparator implements Comparator<DAO> {
		@Override
		public int compare(DAO o1, DAO o2) {
			try {
				String name1 = getName(o1);
				String name2 = getName(o2);
				boolean isDir1 = isDirectory(o1);
				boolean isDir2 = isDirectory(o2);
				if (isDir1 && isDir2) {
					return name1.compareToIgnoreCase(name2);
				} else if (!isDir1 && !isDir2) {
					return name1.compareToIgnoreCase(name2);
				} else {
					int x = isDir1 ? 0 : 1;
					int y = isDir2 ? 0 : 1;

					return x - y;
				}
			} catch (Exception e) {
				return -1;
			}
		}
	}
	public static void changeSort(List<DAO> mFileList) {
		Comparator<DAO> cmp = new typeComparator();
		Collections.sort(mFileList, cmp);
	}
	static public class typeComparator implements Comparator<DAO> {
		int result = 0;
		@Override
		public int compare(DAO o1, DAO o2) {
			// Initialised before the try so the comparison still has ranks if getName or a
			// Filetype check throws; a failure before either rank is set leaves both 0 and returns
			// 0.
			int x = 0, y = 0;
			try {
				String name1 = getName(o1);
				String name2 = getName(o2);

				if (isDirectory(o1))
					x = 0;
				else {
					if (Filetype.isVideoType(name1))
						x = 1;
					else if (Filetype.isMusicType(name1))
						x = 2;
					else if (Filetype.isPhotoType(name1))
						x = 3;
					else if (Filetype.isRarType(name1))
						x = 4;
					else if (Filetype.isZipType(name1))
						x = 5;
					else if (Filetype.isApkType(name1))
						x = 6;
					else if (Filetype.isDocumentType(name1))
						x = 7;
					else
						x = 8;
				}
				if (isDirectory(o2))
					y = 0;
				else {
					if (Filetype.isVideoType(name2))
						y = 1;
					else if (Filetype.isMusicType(name2))
						y = 2;
					else if (Filetype.isPhotoType(name2))
						y = 3;
					else if (Filetype.isRarType(name2))
						y = 4;
					else if (Filetype.isZipType(name2))
						y = 5;
					else if (Filetype.isApkType(name2))
						y = 6;
					else if (Filetype.isDocumentType(name2))
						y = 7;
					else
						y = 8;
				}
			} catch (Exception e) {
				// compare with whatever ranks were determined so far
			}
			// Clamps the difference to -1, 0 or 1; a folder (0) against an unknown type (8) gives
			// -8, clamped to -1.
			if (x - y > 1) result = 1;
			else if (x - y < -1) result = -1;
			else result = x - y;
			
			return result;
		}
	}
}
