/*
 * Sorts lists of AppInfo in place by last update time, by the size of the file at each entry's
 * path, or by name, using one Comparator per key. Each down method runs the same sort as its up
 * counterpart and then reverses the whole list with downlist. Because the date comparator already
 * puts the newest entry first, updateSort gives newest first and downdateSort gives oldest first.
 */
package com.velvatra.filemaster;

import com.velvatra.common.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppComparator {

	public static void updateSort(List<AppInfo> apps) {
		changedateSort(apps);

	}
	/**
	 * The date sort is newest first, so reversing it gives oldest first.
	 */
	public static void downdateSort(List<AppInfo> apps) {
		changedateSort(apps);
		downlist(apps);
	}

	public static void upsizeSort(List<AppInfo> apps) {
		changesizeSort(apps);
	}
	/**
	 * The size sort is ascending, so reversing it puts the largest file first.
	 */
	public static void downsizeSort(List<AppInfo> apps) {
		changesizeSort(apps);
		downlist(apps);
	}
	public static void upnameSort(List<AppInfo> apps) {
		changenameSort(apps);
	}
	public static void downnameSort(List<AppInfo> apps) {
		changenameSort(apps);
		downlist(apps);
	}
	public static void uptypeSort(List<AppInfo> apps) {
		changeSort(apps);
	}
	public static void downtypeSort(List<AppInfo> apps) {
		changeSort(apps);
		downlist(apps);
	}
	// Reverses the list in place.
	private static void downlist(List<AppInfo> files) {
		// Copies the entries from the last index down, then clears and refills the caller's list,
		// so the same list object ends up holding the reversed order.
		List<AppInfo> mlist = new ArrayList<AppInfo>();
		for(int i=files.size()-1;i>=0;i--){
			mlist.add(files.get(i));
		}
		files.clear();
		files.addAll(mlist);
		
	}
	public static void changedateSort(List<AppInfo> apps) {
		Comparator<AppInfo> cmp = new dateComparator();
		Collections.sort(apps, cmp);
	}
	public static void changesizeSort(List<AppInfo> apps) {
		Comparator<AppInfo> cmp = new sizeComparator();
		Collections.sort(apps, cmp);
	}
	public static void changenameSort(List<AppInfo> apps) {
		Comparator<AppInfo> cmp = new nameComparator();
		Collections.sort(apps, cmp);
	}
	public static void changeSort(List<AppInfo> apps) {
		Comparator<AppInfo> cmp = new typeComparator();
		Collections.sort(apps, cmp);
	}
	
	// Newest update first.
	public static class dateComparator implements Comparator<AppInfo>{
	    @Override
	    public int compare(AppInfo opt1, AppInfo opt2){
		   // Only the sign of the long difference is used, so no narrowing to int can flip it. For
		   // example, times 100 and 200 give -100, which returns 1 and places the entry updated at
		   // 200 first.
		   long ret =  opt1.lastUpdateTime-opt2.lastUpdateTime;
	     
		   if(ret<0){
			   return 1;
		   }else if(ret == 0){
			   return 0;
		   }else{
			   return -1;
		   }
	    }	
	}
	
	public static class sizeComparator implements Comparator<AppInfo>{
		@Override
		public int compare(AppInfo opt1, AppInfo opt2){
			    // Sizes are read from disk on every comparison. A path with no file has length 0
			    // and sorts first.
			    File f1 = new File(opt1.path);
			      File f2 = new File(opt2.path);
			      long count1 = f1.length();
			      long count2 = f2.length();
			
				   long ret = count1-count2;
				   if(ret<0){
					   return -1;
				   }else if(ret == 0){
					   return 0;
				   }else{
					   return 1;
				   }
		}	
	}
	
	public static class nameComparator  implements Comparator<AppInfo>{
		@Override
		public int compare(AppInfo opt1, AppInfo opt2){
		   // Case-insensitive, so "apple" and "Apple" compare equal and keep their prior relative
		   // order.
		   int ret = opt1.appName.compareToIgnoreCase(opt2.appName);
		   return ret;
		}	
	}
	
	public static class typeComparator  implements Comparator<AppInfo>{
		@Override
		public int compare(AppInfo opt1, AppInfo opt2){
			// Every pair compares equal, and Collections.sort is stable, so uptypeSort leaves the
			// order unchanged and downtypeSort only reverses it.
			return 0;
		}
	}
	
}
