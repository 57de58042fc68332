/*
 * Rejects any file or folder name beginning with a dot and accepts everything else.
 */
package com.velvatra.common;

import java.io.File;
import java.io.FilenameFilter;

//过滤隐藏文件
public class NoHideFileFilter implements FilenameFilter{

	@Override
	public boolean accept(File dir, String filename) {
		 return !filename.startsWith(".");
	}

}
