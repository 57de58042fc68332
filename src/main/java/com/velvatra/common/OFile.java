/*
 * Normalizes a file from a local File, an SMB share, a cloud listing or the box store into one
 * serializable record. The record holds path, name, size, modification date and a directory flag,
 * and FromWhere records the source. operationType starts as copy.
 */
package com.velvatra.common;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import jcifs.smb.SmbFile;

public class OFile implements Serializable{
	public static final int FROM_LOCAL=0;
	public static final int FROM_DROPBOX=1;
	public static final int FROM_SKYDRIVE=2;
	public static final int FROM_GDRIVE=3;
	public static final int FROM_BOX=4;
	public static final int FROM_SYBEDOR=5;
	public static final int FROM_SMB=6;
	public static final int FROM_SAFEBOX=7;
	public static final int FROM_BAIDU=8;
	public static final int FROM_SINAVD=9;
	
	public static final int OPERATION_COPY=0;
	public static final int OPERATION_CUT=1;
		
	public String path = null;
	public String name = null;
	public long length = 0;
	public boolean isDirectory = false;
	public int operationType = OPERATION_COPY;
	public int FromWhere = FROM_LOCAL;
	public Date lastModified = null;

	public OFile(CloudFile cf){
		path = cf.path;
		name = cf.name;
		length = cf.length;
		lastModified = cf.lastModified;
		isDirectory = cf.isDirectory;
	}
	
	public OFile(SafeBoxFile sf){
		// With two or more storage roots, the first root whose path appears in sf.path chooses the
		// box folder; otherwise the first root is kept.
		String rootpath=ResourceManager.ExternalStoragepaths.get(0)+"/.filemasterBox";
		if(ResourceManager.ExternalStoragepaths.size() > 1){
			if(sf.path.contains(ResourceManager.ExternalStoragepaths.get(0))){
				rootpath=ResourceManager.ExternalStoragepaths.get(0)+"/.filemasterBox";
			}else if(sf.path.contains(ResourceManager.ExternalStoragepaths.get(1))){
				rootpath=ResourceManager.ExternalStoragepaths.get(1)+"/.filemasterBox";
			}
		}
				
		path = rootpath+"/"+sf.name;
		// If that box path does not exist, BOX_PATH is used instead.
		if(!new File(path).exists()){
			path = ResourceManager.BOX_PATH+"/"+sf.name;
		}
		name = getFileName(sf.path);
		FromWhere = FROM_SAFEBOX;
	}
	
	public OFile(SmbFile sf){
		path = sf.toString();
		name = sf.getName();
		FromWhere = FROM_SMB;
		// If the SMB calls fail, length stays 0 and lastModified stays null.
		try{
			length = sf.length();
			lastModified = new Date(sf.lastModified());
			// SMB directory names end with a slash, which is what this test relies on.
			isDirectory = name.endsWith("/");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public OFile(File f){
		path = f.getAbsolutePath();
		name = f.getName();
		length = f.length();
		lastModified = new Date(f.lastModified());
		isDirectory = f.isDirectory();
		FromWhere = FROM_LOCAL;
	}
	
	private String getFileName(String filename){
		if(filename==null||filename.length()==0){
			return ""; 
		}else{
			// With no slash, the index is -1, so substring(0) returns the whole string; "a/b.txt"
			// gives "b.txt".
			int tt = filename.lastIndexOf("/");
			String vv = filename.substring(tt + 1);
			return vv;
		}
		
	}
	
}
