package com.velvatra.cloud;

import com.ixsalix.net.VDiskAPI;
import com.velvatra.common.Filetype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Sorting helpers for VDisk entries. Every "down" variant runs the ascending sort and then
 * reverses the whole list, which also moves folders after files.
 */
public class SinaVDComparator {

	private static Date getModifyTime(VDiskAPI.Entry file) {
		return new Date(file.modified);
	}

	public static void updateSort(List<VDiskAPI.Entry> fileList) {
		changedateSort(fileList);
	}

	public static void downdateSort(List<VDiskAPI.Entry> fileList) {
		changedateSort(fileList);
		downlist(fileList);
	}

	public static void upsizeSort(List<VDiskAPI.Entry> fileList) {
		changesizeSort(fileList);
	}

	public static void downsizeSort(List<VDiskAPI.Entry> fileList) {
		changesizeSort(fileList);
		downlist(fileList);
	}

	public static void upnameSort(List<VDiskAPI.Entry> fileList) {
		changenameSort(fileList);
	}

	public static void downnameSort(List<VDiskAPI.Entry> fileList) {

		changenameSort(fileList);
		downlist(fileList);
	}

	public static void uptypeSort(List<VDiskAPI.Entry> fileList) {
		changeSort(fileList);
	}

	public static void downtypeSort(List<VDiskAPI.Entry> fileList) {
		changeSort(fileList);
		downlist(fileList);
	}

	/**
	 * Reverses the list in place. The mutated caller list is the result.
	 */
	private static void downlist(List<VDiskAPI.Entry> fileList) {
		List<VDiskAPI.Entry> mlist = new ArrayList<VDiskAPI.Entry>();
		for (int i = fileList.size() - 1; i >= 0; i--) {
			mlist.add(fileList.get(i));
		}
		fileList.clear();
		fileList.addAll(mlist);
	}

	public static void changedateSort(List<VDiskAPI.Entry> fileList) {
		Comparator<VDiskAPI.Entry> comparator = new dateComparator();
		Collections.sort(fileList, comparator);
	}

	public static void changesizeSort(List<VDiskAPI.Entry> fileList) {
		Comparator<VDiskAPI.Entry> comparator = new sizeComparator();
		Collections.sort(fileList, comparator);
	}

	public static void changenameSort(List<VDiskAPI.Entry> fileList) {
		Comparator<VDiskAPI.Entry> comparator = new nameComparator();
		Collections.sort(fileList, comparator);
	}

	public static void changeSort(List<VDiskAPI.Entry> fileList) {
		Comparator<VDiskAPI.Entry> comparator = new typeComparator();
		Collections.sort(fileList, comparator);
	}

	/**
	 * Entries are ranked 0 to 8: folder, video, music, photo, rar, zip, apk, document, then
	 * anything else. Only the first matching type test counts.
	 */
	public static class typeComparator implements Comparator<VDiskAPI.Entry> {
		int result = 0;

		public int compare(VDiskAPI.Entry Entry1, VDiskAPI.Entry Entry2) {

			int x, y;
			if (Entry1.isDir) {
				x = 0;
			} else {

				if (Filetype.isVideoType(Entry1.fileName())) {
					x = 1;
				} else if (Filetype.isMusicType(Entry1.fileName())) {
					x = 2;
				} else if (Filetype.isPhotoType(Entry1.fileName())) {
					x = 3;
				} else if (Filetype.isRarType(Entry1.fileName())) {
					x = 4;
				} else if (Filetype.isZipType(Entry1.fileName())) {
					x = 5;
				} else if (Filetype.isApkType(Entry1.fileName())) {
					x = 6;
				} else if (Filetype.isDocumentType(Entry1.fileName())) {
					x = 7;
				} else {
					x = 8;
				}
			}
			if (Entry2.isDir) {
				y = 0;
			} else {

				if (Filetype.isVideoType(Entry2.fileName())) {
					y = 1;
				} else if (Filetype.isMusicType(Entry2.fileName())) {
					y = 2;
				} else if (Filetype.isPhotoType(Entry2.fileName())) {
					y = 3;
				} else if (Filetype.isRarType(Entry2.fileName())) {
					y = 4;
				} else if (Filetype.isZipType(Entry2.fileName())) {
					y = 5;
				} else if (Filetype.isApkType(Entry2.fileName())) {
					y = 6;
				} else if (Filetype.isDocumentType(Entry2.fileName())) {
					y = 7;
				} else {
					y = 8;
				}
			}
			// The rank difference is clamped to -1..1. For example, ranks 7 and 2 give 1, not 5.
			if (x - y > 1) {
				result = 1;
			} else if (x - y < -1) {
				result = -1;
			} else {
				result = x - y;
			}

			return result;

		}
	}

	/**
	 * Folders sort before files. Within each group, later modification times come first, so
	 * updateSort lists newest first and downdateSort oldest first.
	 */
	public static class dateComparator implements Comparator<VDiskAPI.Entry> {
		public int compare(VDiskAPI.Entry Entry1, VDiskAPI.Entry Entry2) {
			int i;
			if (Entry1.isDir && Entry2.isDir) {

				int time_comp = getModifyTime(Entry1).compareTo(
						getModifyTime(Entry2));
				if (time_comp < 0)
					i = 1;
				else if (time_comp == 0)
					i = 0;
				else
					i = -1;
			} else if (!Entry1.isDir && !Entry2.isDir) {
				int time_comp = getModifyTime(Entry1).compareTo(
						getModifyTime(Entry2));
				if (time_comp < 0)
					i = 1;
				else if (time_comp == 0)
					i = 0;
				else
					i = -1;
			} else {
				int x, y;
				if (Entry1.isDir) {
					x = 0;
				} else {
					x = 1;
				}
				if (Entry2.isDir) {
					y = 0;
				} else {
					y = 1;
				}
				i = x - y;

			}
			return i;
		}
	}

	/**
	 * Folders come before files, and each group is ordered by name ignoring case.
	 */
	public static class nameComparator implements Comparator<VDiskAPI.Entry> {
		public int compare(VDiskAPI.Entry Entry1, VDiskAPI.Entry Entry2) {
			int i;
			if (Entry1.isDir && Entry2.isDir) {
				i = Entry1.fileName().compareToIgnoreCase((Entry2.fileName()));
			} else if (!Entry1.isDir && !Entry2.isDir) {
				i = Entry1.fileName().compareToIgnoreCase((Entry2.fileName()));
			} else {
				int x, y;
				if (Entry1.isDir) {
					x = 0;
				} else {
					x = 1;
				}
				if (Entry2.isDir) {
					y = 0;
				} else {
					y = 1;
				}
				i = x - y;

			}
			return i;
		}
	}

	/**
	 * Files are ordered smallest first. All folders compare equal and sit before files, and
	 * Collections.sort is stable, so folders keep their existing relative order.
	 */
	public static class sizeComparator implements Comparator<VDiskAPI.Entry> {
		public int compare(VDiskAPI.Entry Entry1, VDiskAPI.Entry Entry2) {
			int i;
			if (!Entry1.isDir && !Entry2.isDir) {
				long a = Entry1.bytes - Entry2.bytes;

				// Taking the sign of the long difference avoids truncating a large size gap to
				// int.
				if (a < 0)
					i = -1;
				else if (a == 0)
					i = 0;
				else
					i = 1;
			} else {
				int x, y;
				if (Entry1.isDir) {
					x = 0;
				} else {
					x = 1;
				}
				if (Entry2.isDir) {
					y = 0;
				} else {
					y = 1;
				}
				i = x - y;
			}

			return i;
		}
	}

}
