// Part of the Box Android library stand-in: lets the local-folder Box client fill in listed entries.
package com.box.androidlib.DAO;

public final class DaoAccess {
	private DaoAccess() {
	}

	public static DAO of(String name, boolean folder, long size, long id, long updatedSeconds) {
		DAO d;
		if (folder) {
			BoxFolder f = new BoxFolder();
			f.folderName = name;
			d = f;
		} else {
			BoxFile f = new BoxFile();
			f.fileName = name;
			f.size = size;
			d = f;
		}
		d.id = id;
		d.updated = updatedSeconds;
		return d;
	}
}
