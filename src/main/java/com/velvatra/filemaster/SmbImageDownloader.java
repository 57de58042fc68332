package com.velvatra.filemaster;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/** The image loader's downloader; it also opens the smb:// addresses of LAN share thumbnails. */
public class SmbImageDownloader extends BaseImageDownloader {

	public SmbImageDownloader(Context context) {
		super(context);
	}

	@Override
	protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
		if (imageUri.startsWith("smb://")) {
			// The jcifs stream is wrapped in a buffer, and any other URI falls through to the base
			// class's handling.
			return new BufferedInputStream(new SmbFileInputStream(new SmbFile(imageUri)));
		}
		return super.getStreamFromOtherSource(imageUri, extra);
	}
}
