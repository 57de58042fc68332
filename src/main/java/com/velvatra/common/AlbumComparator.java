/*
 * Sorts local album lists in place by display name or by the modification time of each album's
 * path. updataSortbytype maps a numeric sort code to one of four public sort methods. Each of
 * these sorts with a nested comparator through Collections.sort, and the "down" forms then reverse
 * the list with downlist.
 */
package com.velvatra.common;

import com.velvatra.media.LocalAlbumInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlbumComparator {

	// sort codes: 401/402 by name, 407/408 by date
	public static void updataSortbytype(int sort_type, List<LocalAlbumInfo> list)
	{
		// Codes other than these four leave the list untouched.
		switch (sort_type)
		{
			case 402: {
	        	downnameSort(list);
	            break;
	        }
	        case 401: {
	        	upnameSort(list);
	            break;
	        }
	        // 407 reverses the newest-first date order, so the oldest album comes first.
	        case 407: {
	        	downdateSort(list);
	            break;
	        }
	        // 408 keeps dateComparator's newest-first order.
	        case 408: {
	        	updateSort(list);
	            break;
	        }
		}
	}
	public static void updateSort(List<LocalAlbumInfo> list) {

		changedateSort(list);
	}

	public static void downdateSort(List<LocalAlbumInfo> list) {

		changedateSort(list);
		downlist(list);
	}

	public static void upnameSort(List<LocalAlbumInfo> list) {

		changenameSort(list);
	}

	public static void downnameSort(List<LocalAlbumInfo> list) {

		changenameSort(list);
		downlist(list);
	}

	/**
	 * Reverses in place through a copy, e.g. [a, b, c] becomes [c, b, a].
	 */
	private static void downlist(List<LocalAlbumInfo> list) {

		List<LocalAlbumInfo> mlist = new ArrayList<LocalAlbumInfo>();
		for (int i = list.size() - 1; i >= 0; i--) {
			mlist.add(list.get(i));
		}
		list.clear();
		list.addAll(mlist);
	}

	public static void changedateSort(List<LocalAlbumInfo> list) {

		Comparator<LocalAlbumInfo> comparator = new dateComparator();

		Collections.sort(list, comparator);
	}
	public static void changenameSort(List<LocalAlbumInfo> list) {

		Comparator<LocalAlbumInfo> comparator = new nameComparator();
		Collections.sort(list, comparator);
	}

	public static class nameComparator implements Comparator<LocalAlbumInfo> {
		public int compare(LocalAlbumInfo info1, LocalAlbumInfo info2) {
			return info1.displayName.compareToIgnoreCase(info2.displayName);
		}
	}

	public static class dateComparator implements Comparator<LocalAlbumInfo> {
		public int compare(LocalAlbumInfo albumInfo1, LocalAlbumInfo albumInfo2) {
			// File.lastModified returns 0 for a path that does not exist, so such an album sorts
			// last in the newest-first order.
			File file1 = new File(albumInfo1.path);
			File file2 = new File(albumInfo2.path);
			// A later time returns -1, which places that album first.
			return (file1.lastModified() - file2.lastModified() < 0) ? 1
					: (file1.lastModified() - file2.lastModified() == 0) ? 0
							: -1;

		}
	}

}
