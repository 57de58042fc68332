// Part of the Box Android library stand-in: lets the local-folder Box client fill in listed entries.
package com.box.androidlib.DAO;

import java.io.File;

public final class DaoAccess {
	private DaoAccess() {
	}

	public static DAO of(File file, long id) {
		DAO d;
		if (file.isDirectory()) {
			BoxFolder f = new BoxFolder();
			f.folderName = file.getName();
			d = f;
		} else {
			BoxFile f = new BoxFile();
			f.fileName = file.getName();
			f.size = file.length();
			f.file = file;
			d = f;
		}
		d.id = id;
		d.updated = file.lastModified() / 1000;
		return d;
	}
}
