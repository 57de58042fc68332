/*
 * Acts as the top level of the cloud browser: the constructor builds a fixed list of seven
 * directory entries, one per storage service label, and getFiles returns that list. The other
 * operations do nothing or return fixed defaults. The one exception is reQueryFile, which reports
 * completion at once so the caller refreshes from the same list. The folder title comes from a
 * string resource.
 */
package com.velvatra.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.velvatra.common.CloudFile;
import com.velvatra.common.OFile;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.util.ArrayList;

public class CloudServer implements CloudInterface {
	Context mContext = null;
	/**
	 * Built once in the constructor and never changed afterwards; the order of the add calls is
	 * the order callers see.
	 */
	private ArrayList<CloudFile> datas = null;
	public CloudServer(Context _context) {
		mContext = _context;
		
		if(datas == null){
			datas = new ArrayList<CloudFile>();
			
			CloudFile dropbox = new CloudFile();
			dropbox.isDirectory = true;
			dropbox.name = "Dropbox";
			
			CloudFile skydrive = new CloudFile();
			skydrive.isDirectory = true;
			skydrive.name = "SkyDrive";
			
			CloudFile gdrive = new CloudFile();
			gdrive.isDirectory = true;
			gdrive.name = "Google Drive";
			
			CloudFile box = new CloudFile();
			box.isDirectory = true;
			box.name = "Box";
			
			datas.add(dropbox);
			datas.add(skydrive);
			datas.add(gdrive);
			datas.add(box);

			CloudFile sybedor = new CloudFile();
			sybedor.isDirectory = true;
			// This label comes from resources, so it follows the device locale, while the other
			// labels are fixed text.
			sybedor.name = mContext.getString(R.string.sybedor);
			datas.add(sybedor);
		
			CloudFile baidu = new CloudFile();
			baidu.isDirectory = true;
			baidu.name = "百度云盘";
			datas.add(baidu);
			
			CloudFile sinavd = new CloudFile();
			sinavd.isDirectory = true;
			sinavd.name = "新浪微盘";
			datas.add(sinavd);
		}
	}
	
	@Override
	public ArrayList<CloudFile> getFiles() {
		return datas;
	}

	@Override
	public Bitmap getThumb(int index, ImageView iv) {
		return null;
	}

	@Override
	public int fromWhere() {
		return -1;
	}

	@Override
	public void finishAuth() {
	}

	@Override
	public void login(CloudAuthListener _listener) {
	}

	@Override
	public void logout() {
	}

	@Override
	public void clear() {
	}

	@Override
	public void listFile(final int position, CloudOperationListener _listener) {
	}

	@Override
	public boolean returnToParent(CloudOperationListener _listener) {
		return false;
	}

	@Override
	public boolean isLogin() {
		return false;
	}

	@Override
	public void downloadFile(String path, String toPath,
			CloudOperationListener _listener) {
	}

	@Override
	public void rename(String path, String name, CloudOperationListener _listener) {
	}

	@Override
	public void moveFile(OFile cloudFile, CloudOperationListener _listener) {
	}

	@Override
	public void reQueryFile(CloudOperationListener _listener) {
		// Runs synchronously on the caller's thread with no network work, so _listener must be
		// non-null.
		_listener.onComplete();
	}

	@Override
	public void deleteFile(String path, CloudOperationListener _listener) {
	}

	@Override
	public void uploadFile(File file, CloudOperationListener _listener) {
	}

	@Override
	public void copyFile(final OFile cloudFile, CloudOperationListener _listener) {
	}

	@Override
	public void updateSort(int sort) {
	}
	
	@Override
	public void creatFolder(String name, CloudOperationListener _listener) {
	}
	
	@Override
	public String getCurrentFolderName() {
		// The same resource title is returned in every case, since this level has no subfolders.
		return mContext.getString(R.string.menu_cloud);
	}
	
	@Override
	public void cancelCurrentOP() {
	}
}
