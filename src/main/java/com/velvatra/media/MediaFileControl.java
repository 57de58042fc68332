package com.velvatra.media;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Writes, creates folders and deletes on the second storage from API 19 on, where plain file
 * writes are refused: the work goes through the media provider's files table, which may write
 * there. Where the provider gives no entry, plain file operations are used.
 */
public class MediaFileControl {
	private final File file;
	private final ContentResolver resolver;
	private final Uri filesUri = MediaStore.Files.getContentUri("external");

	public MediaFileControl(Context context, File file) {
		this.file = file;
		this.resolver = context.getContentResolver();
	}

	// 写文件：返回该文件的输出流
	public OutputStream write() throws IOException {
		if (file.exists() && file.isDirectory())
			throw new IOException("Is a folder: " + file);
		Uri uri = null;
		try {
			resolver.delete(filesUri, MediaStore.MediaColumns.DATA + "=?",
					new String[] { file.getAbsolutePath() });
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			uri = resolver.insert(filesUri, values);
		} catch (RuntimeException e) {
			uri = null;
		}
		if (uri == null)
			return new FileOutputStream(file);
		OutputStream out = resolver.openOutputStream(uri);
		if (out == null)
			throw new FileNotFoundException(file.getAbsolutePath());
		return out;
	}

	// 新建文件夹：借助在其中写一个临时文件再删掉
	public boolean mkdir() throws IOException {
		if (file.isDirectory())
			return true;
		if (file.mkdirs())
			return true;
		File temp = new File(file, ".mkdir_temp");
		MediaFileControl tempControl = new MediaFileControl(resolver, temp);
		tempControl.write().close();
		tempControl.delete();
		return file.isDirectory();
	}

	// 删除文件或空文件夹
	public boolean delete() throws IOException {
		if (file.delete())
			return true;
		try {
			resolver.delete(filesUri, MediaStore.MediaColumns.DATA + "=?",
					new String[] { file.getAbsolutePath() });
		} catch (RuntimeException e) {
		}
		return !file.exists();
	}

	private MediaFileControl(ContentResolver resolver, File file) {
		this.file = file;
		this.resolver = resolver;
	}
}
