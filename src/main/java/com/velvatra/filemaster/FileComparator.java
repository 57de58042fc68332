/*
 * Sorts lists of File in place by modification time, size, name or extension. Each comparator puts
 * directories ahead of plain files. Each down method runs the matching up sort and then reverses
 * the whole list with downlist, which also moves directories after files.
 */
package com.velvatra.filemaster;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileComparator {
	public static void updateSort(List<File> files) {
		changedateSort(files);
	}
	/**
	 * Reversing flips both the groups and the order within them, so files come first, oldest
	 * first, and directories come last.
	 */
	public static void downdateSort(List<File> files) {
		changedateSort(files);
		downlist(files);
	}

	public static void upsizeSort(List<File> files) {
		changesizeSort(files);
	}
	public static void downsizeSort(List<File> files) {
		changesizeSort(files);
		downlist(files);
	}
	public static void upnameSort(List<File> files) {
		changenameSort(files);
	}
	public static void downnameSort(List<File> files) {
		changenameSort(files);
		downlist(files);
	}
	public static void uptypeSort(List<File> files) {
		changeSort(files);
	}
	public static void downtypeSort(List<File> files) {
		changeSort(files);
		downlist(files);
	}
	// Reverses the list in place.
	private static void downlist(List<File> files) {
		// Fills a reversed copy, then refills the caller's list so the caller keeps its list
		// object.
		List<File> mlist = new ArrayList<File>();
		for(int i=files.size()-1;i>=0;i--){
			mlist.add(files.get(i));
		}
		files.clear();
		files.addAll(mlist);
		
	}
	public static void changedateSort(List<File> files) {
		Comparator<File> cmp = new dateComparator();
		Collections.sort(files, cmp);
	}
	public static void changesizeSort(List<File> files) {
		Comparator<File> cmp = new sizeComparator();
		Collections.sort(files, cmp);
	}
	public static void changenameSort(List<File> files) {
		Comparator<File> cmp = new nameComparator();
		Collections.sort(files, cmp);
	}
	public static void changeSort(List<File> files) {
		Comparator<File> cmp = new typeComparator();
		Collections.sort(files, cmp);
	}
	// Directories come before files; within each group, newest first.
	public static class dateComparator implements Comparator<File>{
	    @Override
	    public int compare(File f1, File f2){
	      int ret =0;
	      if (f1.isDirectory() && f2.isDirectory() ) {
	    	  // For example, modification times 5000 and 9000 give -4000, so ret is 1 and the
	    	  // newer directory sorts first.
	    	  long l = f1.lastModified()-f2.lastModified();
	    	  if (l<0)
	  			ret = 1;
	    	  else if(l==0){
	  			ret = 0;
	    	  }else {
	  			ret = -1;
	    	  }
		      return ret;
		}
	      else if (!f1.isDirectory() && !f2.isDirectory() ) {
	    	  long l = f1.lastModified()-f2.lastModified();
	    	  if (l<0)
	  			ret = 1;
	    	  else if(l==0){
	  			ret = 0;
	    	  }else {
	  			ret = -1;
	    	  }
		      return ret;
		}
	      else
	    	  return (f1.isDirectory() ? 0 : 1) -(f2.isDirectory() ? 0 : 1);
	    }
	}
	// Directories come before files; files are ordered by size.
	public static class sizeComparator implements Comparator<File>{
		
	    @Override
	    public int compare(File f1, File f2){
	      // Two directories return 0, so under the stable sort they keep their prior order and are
	      // never ordered by size.
	      if (f1.isDirectory() || f2.isDirectory() ) {
	    	  return (f1.isDirectory() ? 0 : 1) -(f2.isDirectory() ? 0 : 1);
	      }
	      else {
	    	  // Only the sign of the long difference is returned.
	    	  long ret = f1.length()-f2.length();
	    	  if (ret<0)
		  			return -1;
		    	  else if(ret==0){
		  			return 0;
		    	  }else {
		  			return 1;
		    	  }
	      }
	    }
	}
	public static class nameComparator  implements Comparator<File>{
		@Override
		public int compare(File f1, File f2){
		   int ret=0;
		      if (f1.isDirectory() && f2.isDirectory() ) {
		    	  ret = f1.getName().compareToIgnoreCase(f2.getName());
		      }
		      else if (!f1.isDirectory() && !f2.isDirectory() ) {
		    	  // Plain files are ordered by full name, case-insensitively, so "b.TXT" comes
		    	  // after "a.txt".
		    	  ret = f1.getName().compareToIgnoreCase(f2.getName());
		      }
		      else
		    	  return (f1.isDirectory() ? 0 : 1) -(f2.isDirectory() ? 0 : 1);
		      return ret;

		}	
	}
	// Directories by name, files by extension.
	public static class typeComparator  implements Comparator<File>{
		@Override
		public int compare(File f1, File f2) {
			int ret=0;
		      if (f1.isDirectory() && f2.isDirectory() ) {
				ret =f1.getName().compareToIgnoreCase(f2.getName());
		      }
		      else if (!f1.isDirectory() && !f2.isDirectory() ) {
			// Files with the same extension compare equal and keep their prior relative order.
			ret =endtoString(f1).compareToIgnoreCase(endtoString(f2));
		      }
		      else
		    	  return (f1.isDirectory() ? 0 : 1) -(f2.isDirectory() ? 0 : 1);			
		      return ret;
		}
	}
	private static String endtoString(File f) {
		// With no dot, lastIndexOf gives -1 and substring(0) returns the whole name, so "README"
		// compares as "README". "a.tar.gz" yields "gz".
		int i = f.getName().lastIndexOf('.');  
        String s = f.getName().substring(i+1);  
        return s;  
	}
	

	
}
