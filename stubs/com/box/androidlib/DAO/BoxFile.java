// Stand-in for the Box Android library's BoxFile: a listed file.
package com.box.androidlib.DAO;

public class BoxFile extends DAO {
	String fileName;
	long size;

	public String getFileName() {
		return fileName;
	}

	public long getSize() {
		return size;
	}

	/** URL of a thumbnail; the local drive has no server to give one, so null. */
	public String getThumbnail() {
		return null;
	}
}
