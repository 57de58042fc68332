// Stand-in for the Box Android library's BoxFile: a listed file.
package com.box.androidlib.DAO;

import java.io.File;

import localdrive.LocalDrive;

public class BoxFile extends DAO {
	String fileName;
	long size;
	File file;

	public String getFileName() {
		return fileName;
	}

	public long getSize() {
		return size;
	}

	/** URL of a thumbnail of the picture, served on loopback by LocalDrive. */
	public String getThumbnail() {
		return LocalDrive.thumbnailUrl(file);
	}
}
