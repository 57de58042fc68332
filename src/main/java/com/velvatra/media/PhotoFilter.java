/*
 * Listing filter that accepts names Filetype.isPhotoType approves, ignoring the directory.
 */
package com.velvatra.media;

import com.velvatra.common.Filetype;

import java.io.File;
import java.io.FilenameFilter;

public class PhotoFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return Filetype.isPhotoType(name);
	}

}
