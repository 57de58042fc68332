package com.velvatra.filemaster;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** Named in the manifest: sets up the image loader once, when the program starts. */
public class FileMasterApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.imageDownloader(new SmbImageDownloader(this)).build();
		ImageLoader.getInstance().init(config);
	}
}
