// Stand-in for the Box Android library's DAO: the base of listed files and folders.
package com.box.androidlib.DAO;

public class DAO {
	long id;
	long updated;

	public long getId() {
		return id;
	}

	/** Last change in seconds. */
	public long getUpdated() {
		return updated;
	}
}
