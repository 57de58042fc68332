/*
 * Holds one file's name, path, byte length and formatted size for analysis lists, with counts of
 * child files and folders that default to 1 and 0.
 */
package com.velvatra.common;

import java.io.File;

public class AnalysisFileInfo {
	public String name = "";
	public String dirname = "";
	public String path = "";
	public String size = "0B";
	public long length = 0;
	public int childfile = 1;
	public int childfolder  =0;
	public AnalysisFileInfo() {
		this.name = "";
		this.dirname = "";
		this.path = "";
		this.size = "0B";

	}
	public AnalysisFileInfo(File file) {
		this.name = file.getName();
		this.path = file.getAbsolutePath();
		this.length = file.length();
		// Util.longtoString turns the byte count into the display text kept in size.
		this.size = Util.longtoString(file.length());
		this.childfile = 1;
		this.childfolder  =0;
	}

	public boolean isDirectory() {
		return new File(this.path).isDirectory();
	}

	/**
	 * Rebuilds the name from path and stores it back into name, so name follows any change to
	 * path.
	 */
	public String getName(){
			// 分析的文件名字
			name = new File(this.path).getName();
			return name;
	}


}
