// Stand-in for the Box Android library's BoxFolder: a listed folder, with its sub-folders and files
// when it is the folder a listing was asked for.
package com.box.androidlib.DAO;

import java.util.ArrayList;

public class BoxFolder extends DAO {
	String folderName;
	final ArrayList<BoxFolder> folders = new ArrayList<BoxFolder>();
	final ArrayList<BoxFile> files = new ArrayList<BoxFile>();

	public String getFolderName() {
		return folderName;
	}

	public ArrayList<BoxFolder> getFoldersInFolder() {
		return folders;
	}

	public ArrayList<BoxFile> getFilesInFolder() {
		return files;
	}
}
