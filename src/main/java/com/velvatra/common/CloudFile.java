/*
 * Converts a file entry from one of several cloud storage SDKs into a flat record of path, name,
 * size, directory flag and modification time, with one constructor per source type. Each
 * constructor reads only its source object. Fields that a source does not supply keep their
 * defaults of null, 0 and false. For the Box, Google Drive and SkyDrive sources, path holds the
 * service's id rather than a slash path.
 */
package com.velvatra.common;

import cn.sybedor.client.model.SybedorFile;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.DAO.DAO;
import com.dropbox.client2.DropboxAPI;
import com.google.api.services.drive.model.File;
import com.microsoft.live.skydrive.SkyDriveAudio;
import com.microsoft.live.skydrive.SkyDriveFile;
import com.microsoft.live.skydrive.SkyDriveObject;
import com.microsoft.live.skydrive.SkyDrivePhoto;
import com.microsoft.live.skydrive.SkyDriveVideo;
import com.ixsalix.net.VDiskAPI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CloudFile {

	public String path = null;
	public String name = null;	
	public long length = 0;
	public boolean isDirectory = false;
	public Date lastModified = null;

	public CloudFile() {

	}

	public CloudFile(BaiduPCSActionInfo.PCSCommonFileInfo info) {
		path = info.path;
		name = getFileName(info.path);
		// mTime is multiplied by 1000, so it is treated as seconds for the millisecond Date
		// constructor.
		lastModified = new Date(info.mTime*1000L);
		length = info.size;
		isDirectory = info.isDir;
	}

	public CloudFile(DropboxAPI.Entry file) {
		this.path = file.path;
		this.name = file.fileName();
		this.lastModified = new Date(file.modified);
		this.length = file.bytes;
		this.isDirectory = file.isDir;
	}

	public CloudFile(String folder, SybedorFile kFile) {
		// The name is appended as is, so folder must already end with a separator: "/docs/" +
		// "a.txt" gives "/docs/a.txt".
		this.path = folder + kFile.name;
		this.name = kFile.name;
		this.length = kFile.size;
		this.lastModified = kFile.modify_time;
		this.isDirectory = "folder".equals(kFile.type);
	}

	/**
	 * Folders and files both store their numeric id as path. Any other DAO subtype leaves every
	 * field at its default.
	 */
	public CloudFile(DAO boxObject) {
		if (boxObject instanceof BoxFolder) {
			BoxFolder folder = (BoxFolder) boxObject;
			path = String.valueOf(folder.getId());
			name = folder.getFolderName();
			length = 0;
			lastModified = new Date(folder.getUpdated()*1000L);
			isDirectory = true;
		} else if (boxObject instanceof BoxFile) {
			BoxFile file = (BoxFile) boxObject;
			path = String.valueOf(file.getId());
			name = file.getFileName();
			length = file.getSize();
			lastModified = new Date(file.getUpdated()*1000L);
			isDirectory = false;
		}
	}
	
	public CloudFile(File file) {
		path = file.getId();
		name = file.getTitle();
		// The pattern stops at seconds, and SimpleDateFormat.parse ignores trailing text, so any
		// fraction or offset that follows is dropped and the time is read as UTC. On a parse
		// failure lastModified stays null.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			lastModified  = sdf1.parse(file.getModifiedDate().toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		String type = file.getMimeType();
		if(type.equals("application/vnd.google-apps.folder")){
			isDirectory = true;
		}
		else{
			Long l = file.getFileSize();
			if(l != null)
				length = l.longValue();
			else
				length = 0;
		}
	}
	
	public CloudFile(SkyDriveObject file) {
		path = file.getId();
		name = file.getName();
		// No time zone is set, so the offset in the text must be in the numeric form that the Z
		// letter accepts. On failure lastModified stays null.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		try {
			lastModified  = sdf1.parse(file.getUpdatedTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Each sized type is cast to its own subclass to read the size. Types not listed keep
		// length 0 and isDirectory false.
		if(file.getType().equals("file")){
			length = ((SkyDriveFile)file).getSize();
		}else if(file.getType().equals("audio")){
			length = ((SkyDriveAudio)file).getSize();
		}else if(file.getType().equals("video")){
			length = ((SkyDriveVideo)file).getSize();
		}else if(file.getType().equals("photo")){
			length = ((SkyDrivePhoto)file).getSize();
		}else if(file.getType().equals("folder") || file.getType().equals("album")){
			isDirectory = true;
		}
	}
	

	public CloudFile(VDiskAPI.Entry info) {
		path = info.path;
		name = info.fileName();
		lastModified = new Date(info.modified);
		length = info.bytes;
		isDirectory = info.isDir;
	}

	/**
	 * Returns the text after the last slash: "/a/b.txt" gives "b.txt". A path with no slash comes
	 * back whole because lastIndexOf gives -1. A null or empty path, or one ending in a slash,
	 * gives "".
	 */
	private String getFileName(String path) {
		String result = "";
		if (path != null && path.length() != 0) {
			int found = path.lastIndexOf("/");
			result = path.substring(found + 1);
		}
		return result;
	}

}
