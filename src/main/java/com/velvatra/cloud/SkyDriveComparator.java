/*
 * Sorts lists of SkyDrive cloud items in place by date, size, name or file-type rank. Each public
 * "up" or "down" method sorts with one of four nested comparators through Collections.sort. The
 * "down" form then reverses the whole list with downlist. Every comparator puts folders and albums
 * before other items and orders the two groups separately. The helpers isDirectory, getSize and
 * getModifyTime read each item's type string, size and update time for them.
 */
package com.velvatra.cloud;

import com.microsoft.live.skydrive.SkyDriveAudio;
import com.microsoft.live.skydrive.SkyDriveFile;
import com.microsoft.live.skydrive.SkyDriveObject;
import com.microsoft.live.skydrive.SkyDrivePhoto;
import com.microsoft.live.skydrive.SkyDriveVideo;
import com.velvatra.common.Filetype;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SkyDriveComparator {

	/**
	 * Folders and albums count as directories; every other type string, including unknown ones,
	 * counts as a file.
	 */
	private static boolean isDirectory(SkyDriveObject skyDriveObj) {

		if (skyDriveObj.getType().equals("folder")
				|| skyDriveObj.getType().equals("album")) {

			return true;
		}

		return false;
	}

	/**
	 * The type string picks the subclass to cast to; any type other than file, audio, video or
	 * photo, such as a folder, yields 0.
	 */
	private static long getSize(SkyDriveObject skyDriveObj) {

		if (skyDriveObj.getType().equals("file")) {

			return ((SkyDriveFile) skyDriveObj).getSize();
		} else if (skyDriveObj.getType().equals("audio")) {

			return ((SkyDriveAudio) skyDriveObj).getSize();
		} else if (skyDriveObj.getType().equals("video")) {

			return ((SkyDriveVideo) skyDriveObj).getSize();
		} else if (skyDriveObj.getType().equals("photo")) {

			return ((SkyDrivePhoto) skyDriveObj).getSize();
		}

		return 0;
	}

	private static Date getModifyTime(SkyDriveObject skyDriveObj) {

		Date date = null;
		// parse reads from the start of the text, so anything after the seconds is not used, and
		// the time is read in the default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");
		try {
			date = formatter.parse(skyDriveObj.getUpdatedTime());
		} catch (ParseException e) {
			e.printStackTrace();
			// An unparseable time becomes the current time, so such an item sorts as if it had
			// just been updated.
			date = new Date();
		}
		return date;
	}

	public static void updateSort(List<SkyDriveObject> list) {

		changedateSort(list);
	}

	/**
	 * dateComparator already orders newest first, so this reversed form ends with the oldest first
	 * and the directories after the files.
	 */
	public static void downdateSort(List<SkyDriveObject> list) {

		changedateSort(list);
		downlist(list);
	}

	public static void upsizeSort(List<SkyDriveObject> list) {

		changesizeSort(list);
	}

	public static void downsizeSort(List<SkyDriveObject> list) {

		changesizeSort(list);
		downlist(list);
	}

	public static void upnameSort(List<SkyDriveObject> list) {

		changenameSort(list);
	}

	public static void downnameSort(List<SkyDriveObject> list) {

		changenameSort(list);
		downlist(list);
	}

	public static void uptypeSort(List<SkyDriveObject> list) {

		changeSort(list);
	}

	public static void downtypeSort(List<SkyDriveObject> list) {

		changeSort(list);
		downlist(list);
	}

	/**
	 * Reverses the list in place by copying from the last index down, e.g. [a, b, c] becomes [c,
	 * b, a]; items that tied in the sort are reversed too.
	 */
	private static void downlist(List<SkyDriveObject> list) {

		List<SkyDriveObject> mlist = new ArrayList<SkyDriveObject>();
		for (int i = list.size() - 1; i >= 0; i--) {
			mlist.add(list.get(i));
		}
		list.clear();
		list.addAll(mlist);
	}

	public static void changedateSort(List<SkyDriveObject> list) {

		Comparator<SkyDriveObject> comparator = new dateComparator();
		Collections.sort(list, comparator);
	}

	public static void changesizeSort(List<SkyDriveObject> list) {

		Comparator<SkyDriveObject> comparator = new sizeComparator();
		Collections.sort(list, comparator);
	}

	public static void changenameSort(List<SkyDriveObject> list) {

		Comparator<SkyDriveObject> comparator = new nameComparator();
		Collections.sort(list, comparator);
	}

	public static void changeSort(List<SkyDriveObject> list) {

		Comparator<SkyDriveObject> comparator = new typeComparator();
		Collections.sort(list, comparator);
	}

	public static class typeComparator implements Comparator<SkyDriveObject> {
		/**
		 * Written on each compare call and returned; it holds only the latest comparison made by
		 * this instance.
		 */
		int result = 0;

		@Override
		public int compare(SkyDriveObject obj1, SkyDriveObject obj2) {
			int x = 0;
			int y = 0;
			try {

				// Ranks run from 0 for directories, through video, music, photo, rar, zip, apk and
				// document, to 8 for anything else; the first matching test wins.
				if (isDirectory(obj1))
					x = 0;
				else if (Filetype.isVideoType(obj1.getName()))
					x = 1;
				else if (Filetype.isMusicType(obj1.getName()))
					x = 2;
				else if (Filetype.isPhotoType(obj1.getName()))
					x = 3;
				else if (Filetype.isRarType(obj1.getName()))
					x = 4;
				else if (Filetype.isZipType(obj1.getName()))
					x = 5;
				else if (Filetype.isApkType(obj1.getName()))
					x = 6;
				else if (Filetype.isDocumentType(obj1.getName()))
					x = 7;
				else
					x = 8;

				if (isDirectory(obj2))
					y = 0;
				else if (Filetype.isVideoType(obj2.getName()))
					y = 1;
				else if (Filetype.isMusicType(obj2.getName()))
					y = 2;
				else if (Filetype.isPhotoType(obj2.getName()))
					y = 3;
				else if (Filetype.isRarType(obj2.getName()))
					y = 4;
				else if (Filetype.isZipType(obj2.getName()))
					y = 5;
				else if (Filetype.isApkType(obj2.getName()))
					y = 6;
				else if (Filetype.isDocumentType(obj2.getName()))
					y = 7;
				else
					y = 8;
			} catch (Exception e) {
			}
			// The difference is clamped to -1, 0 or 1, e.g. a directory (0) against a zip (5)
			// gives -5 and so -1. If a lookup throws, the ranks set so far are compared, with 0
			// for any rank not reached.
			if ((x - y) > 1)
				result = 1;
			else if ((x - y) < -1)
				result = -1;
			else
				result = (x - y);
			return result;
		}
	}

	public static class sizeComparator implements Comparator<SkyDriveObject> {

		@Override
		public int compare(SkyDriveObject obj1, SkyDriveObject obj2) {
			// Stays -1 if a lookup throws.
			int i = -1;
			try {
				// Two files compare by size ascending; a mixed pair puts the directory first, and
				// two directories compare equal.
				if (!isDirectory(obj1) && !isDirectory(obj2)) {
					i = ((getSize(obj1) - getSize(obj2)) >= 0) ? ((getSize(obj1) - getSize(obj2)) == 0 ? 0
							: 1)
							: -1;
				} else {
					int x = isDirectory(obj1) ? 0 : 1;
					int y = isDirectory(obj2) ? 0 : 1;
					i = x - y;
				}
			} catch (Exception e) {
			}
			return i;
		}
	}

	public static class nameComparator implements Comparator<SkyDriveObject> {

		@Override
		public int compare(SkyDriveObject obj1, SkyDriveObject obj2) {
			int i = -1;
			try {
				// Items in the same group compare by name, ignoring case; a mixed pair puts the
				// directory first.
				if (isDirectory(obj1) && isDirectory(obj2)) {
					i = obj1.getName().compareToIgnoreCase(obj2.getName());
				} else if (!isDirectory(obj1) && !isDirectory(obj2)) {
					i = obj1.getName().compareToIgnoreCase(obj2.getName());
				} else {
					int x = isDirectory(obj1) ? 0 : 1;
					int y = isDirectory(obj2) ? 0 : 1;
					i = x - y;
				}
			} catch (Exception e) {
			}
			return i;
		}
	}

	public static class dateComparator implements Comparator<SkyDriveObject> {

		@Override
		public int compare(SkyDriveObject obj1, SkyDriveObject obj2) {
			int i = -1;
			try {
				if (isDirectory(obj1) && isDirectory(obj2)) {
					// The sign of the time comparison is reversed, so the later time sorts first
					// and each group runs from newest to oldest.
					int time_comp = getModifyTime(obj1).compareTo(
							getModifyTime(obj2));
					i = (time_comp >= 0) ? (time_comp == 0 ? 0 : -1) : 1;
				} else if (!isDirectory(obj1) && !isDirectory(obj2)) {
					int time_comp = getModifyTime(obj1).compareTo(
							getModifyTime(obj2));
					i = (time_comp >= 0) ? (time_comp == 0 ? 0 : -1) : 1;
				} else {
					int x = isDirectory(obj1) ? 0 : 1;
					int y = isDirectory(obj2) ? 0 : 1;
					i = x - y;
				}
			} catch (Exception e) {
			}
			return i;
		}
	}
}
