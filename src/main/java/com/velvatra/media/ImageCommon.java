/*
 * Groups media file paths read from a cursor into albums keyed by parent directory, keeping cursor
 * order within each album.
 */
package com.velvatra.media;

import android.database.Cursor;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * 分离一些公共方法
 */
public class ImageCommon {

	/**
	 * 信息封装成HashMap<路径,图片LinkedList>
	 * 
	 * @param pathPlan 为0时读取"path"列，否则读取"_data"列
	 * @param cursor
	 */
	public static HashMap<String, LinkedList<String>> getAlbumsInfo(int pathPlan, Cursor cursor) {
		HashMap<String, LinkedList<String>> albumsInfos = new HashMap<String, LinkedList<String>>();
		String _path = "_data";
		if (pathPlan == 0) {
			_path = "path";
		}
		// An empty cursor skips the loop and returns an empty map.
		if (cursor.moveToFirst()) {
			do {
				String path = cursor.getString(cursor.getColumnIndex(_path));
				// The parent directory is the key: "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM". A
				// bare file name has a null parent, and those paths share the HashMap's null key.
				String mparentpath = new File(path).getParent();
				if (albumsInfos.containsKey(mparentpath)) {
					LinkedList<String> photolist = albumsInfos.remove(mparentpath);
					photolist.add(path);
					albumsInfos.put(mparentpath, photolist);
				} else {
					LinkedList<String> photolist = new LinkedList<String>();
					photolist.add(path);
					albumsInfos.put(mparentpath, photolist);
				}
			} while (cursor.moveToNext());
		}
		return albumsInfos;
	}
}
