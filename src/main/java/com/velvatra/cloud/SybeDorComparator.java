package com.velvatra.cloud;

import cn.sybedor.client.model.SybedorFile;
import com.velvatra.common.Filetype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Sorting helpers for SybeDor entries. Every "down" variant runs the ascending sort and then
 * reverses the whole list, which also moves folders after files.
 */
public class SybeDorComparator {

	private static Date getModifyTime(SybedorFile file) {
		return file.modify_time;
	}

	private static boolean isDirectory(SybedorFile file) {
		return "folder".equals(file.type);
	}

	public static void updateSort(List<SybedorFile> fileList) {
		changedateSort(fileList);
	}

	public static void downdateSort(List<SybedorFile> fileList) {
		changedateSort(fileList);
		downlist(fileList);
	}

	public static void upsizeSort(List<SybedorFile> fileList) {
		changesizeSort(fileList);
	}

	public static void downsizeSort(List<SybedorFile> fileList) {
		changesizeSort(fileList);
		downlist(fileList);
	}

	public static void upnameSort(List<SybedorFile> fileList) {
		changenameSort(fileList);
	}

	public static void downnameSort(List<SybedorFile> fileList) {

		changenameSort(fileList);
		downlist(fileList);
	}

	public static void uptypeSort(List<SybedorFile> fileList) {
		changeSort(fileList);
	}

	public static void downtypeSort(List<SybedorFile> fileList) {
		changeSort(fileList);
		downlist(fileList);
	}

	/**
	 * Reverses the list in place. The mutated caller list is the result.
	 */
	private static void downlist(List<SybedorFile> fileList) {
		List<SybedorFile> mlist = new ArrayList<SybedorFile>();
		for (int i = fileList.size() - 1; i >= 0; i--) {
			mlist.add(fileList.get(i));
		}
		fileList.clear();
		fileList.addAll(mlist);
	}

	public static void changedateSort(List<SybedorFile> fileList) {
		Comparator<SybedorFile> comparator = new dateComparator();
		Collections.sort(fileList, comparator);
	}

	public static void changesizeSort(List<SybedorFile> fileList) {
		Comparator<SybedorFile> comparator = new sizeComparator();
		Collections.sort(fileList, comparator);
	}

	public static void changenameSort(List<SybedorFile> fileList) {
		Comparator<SybedorFile> comparator = new nameComparator();
		Collections.sort(fileList, comparator);
	}

	public static void changeSort(List<SybedorFile> fileList) {
		Comparator<SybedorFile> comparator = new typeComparator();
		Collections.sort(fileList, comparator);
	}

	/**
	 * Entries are ranked 0 to 8: folder, video, music, photo, rar, zip, apk, document, then
	 * anything else. Only the first matching type test counts.
	 */
	public static class typeComparator implements Comparator<SybedorFile> {
		int result = 0;

		public int compare(SybedorFile Entry1, SybedorFile Entry2) {

			int x, y;
			if (isDirectory(Entry1)) {
				x = 0;
			} else {

				if (Filetype.isVideoType(Entry1.name)) {
					x = 1;
				} else if (Filetype.isMusicType(Entry1.name)) {
					x = 2;
				} else if (Filetype.isPhotoType(Entry1.name)) {
					x = 3;
				} else if (Filetype.isRarType(Entry1.name)) {
					x = 4;
				} else if (Filetype.isZipType(Entry1.name)) {
					x = 5;
				} else if (Filetype.isApkType(Entry1.name)) {
					x = 6;
				} else if (Filetype.isDocumentType(Entry1.name)) {
					x = 7;
				} else {
					x = 8;
				}
			}
			if (isDirectory(Entry2)) {
				y = 0;
			} else {

				if (Filetype.isVideoType(Entry2.name)) {
					y = 1;
				} else if (Filetype.isMusicType(Entry2.name)) {
					y = 2;
				} else if (Filetype.isPhotoType(Entry2.name)) {
					y = 3;
				} else if (Filetype.isRarType(Entry2.name)) {
					y = 4;
				} else if (Filetype.isZipType(Entry2.name)) {
					y = 5;
				} else if (Filetype.isApkType(Entry2.name)) {
					y = 6;
				} else if (Filetype.isDocumentType(Entry2.name)) {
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
	public static class dateComparator implements Comparator<SybedorFile> {
		public int compare(SybedorFile Entry1, SybedorFile Entry2) {
			int i;
			if (isDirectory(Entry1) && isDirectory(Entry2)) {

				int time_comp = getModifyTime(Entry1).compareTo(
						getModifyTime(Entry2));
				if (time_comp < 0)
					i = 1;
				else if (time_comp == 0)
					i = 0;
				else
					i = -1;
			} else if (!isDirectory(Entry1) && !isDirectory(Entry2)) {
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
				if (isDirectory(Entry1)) {
					x = 0;
				} else {
					x = 1;
				}
				if (isDirectory(Entry2)) {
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
	public static class nameComparator implements Comparator<SybedorFile> {
		public int compare(SybedorFile Entry1, SybedorFile Entry2) {
			int i;
			if (isDirectory(Entry1) && isDirectory(Entry2)) {
				i = Entry1.name.compareToIgnoreCase((Entry2.name));
			} else if (!isDirectory(Entry1) && !isDirectory(Entry2)) {
				i = Entry1.name.compareToIgnoreCase((Entry2.name));
			} else {
				int x, y;
				if (isDirectory(Entry1)) {
					x = 0;
				} else {
					x = 1;
				}
				if (isDirectory(Entry2)) {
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
	public static class sizeComparator implements Comparator<SybedorFile> {
		public int compare(SybedorFile Entry1, SybedorFile Entry2) {
			int i;
			if (!isDirectory(Entry1) && !isDirectory(Entry2)) {
				long a = Entry1.size - Entry2.size;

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
				if (isDirectory(Entry1)) {
					x = 0;
				} else {
					x = 1;
				}
				if (isDirectory(Entry2)) {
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
