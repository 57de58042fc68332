/*
 * Describes one safe-box entry with its path, size, type flag, encrypt flag, time and optional
 * thumbnail. It tells a directory by type, and a photo by passing the file name to
 * Filetype.isPhotoType.
 */
package com.velvatra.common;

import android.graphics.Bitmap;

public class SafeBoxFile {
	public int id =0;
	public String path = "";
	public String parentpath = "";
	public String name = "";
	public long filesize = 0;
	public int type = 0;
	public int encrypt = 1;
	public int time = 0;
	
	public static final int TYPE_FILE = 0;
	public static final int TYPE_DIR = 1;
	
	public Bitmap thumb = null;
	
	public SafeBoxFile(){}
	
	public boolean isDirectory(){
		return (type ==TYPE_DIR);
	}
	
	public boolean isPhoto(){
		return Filetype.isPhotoType(getFileName(path));
	}
	
	/**
	 * Returns the part after the last "/", so "/a/b.jpg" gives "b.jpg"; with no slash lastIndexOf
	 * gives -1 and the whole path comes back, and a null or empty path gives "".
	 */
	private String getFileName(String path){
        int position = 0;
        String filename;
        if(path==null||path.length()==0)
            return "";
        position = path.lastIndexOf("/");
        filename = path.substring(position + 1);
        return filename;
    }
}
