/*
 * Holds one recycle-bin entry: its name, original path, recycled location, recycle time and id;
 * the File constructor leaves recyclepath null and recycletime 0.
 */
package com.velvatra.common;

import java.io.File;

public class RecycleFile {
	public String name =null; 
	public String frompath = null;
	public String recyclepath = null;
	public long recycletime =0;
	public RecycleFile(){}
	public int id =0;
	
	public RecycleFile(OFile ofile,String mrecyclepath){
		name =ofile.name;
		frompath =ofile.path;
		recyclepath=mrecyclepath;
	}
	public RecycleFile(File file) {
		this.name = file.getName();
		this.frompath = file.getAbsolutePath();

	}
	
}
