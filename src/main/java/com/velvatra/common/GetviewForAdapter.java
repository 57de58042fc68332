/*
 * Chooses and sets the icon for one file in the ImageView given at construction, with an optional
 * background layout. setView walks the Filetype checks in a fixed order, and the first match wins.
 * When ResourceManager's showThumb flag is on, videos and APKs use a cached image in TEMP_PATH
 * named by the MD5 of the file's absolute path. Photos are instead loaded directly from the file
 * through ImageLoader.
 */
package com.velvatra.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvatra.filemasterlocal.R;

import java.io.File;

public class GetviewForAdapter {

	private Context context;
	private ImageView icon_img;
	private RelativeLayout bglayout;

	/**
	 * mBglayout may be null; it is checked before use, and only the photo branch changes it.
	 */
	public GetviewForAdapter(Context mContext, RelativeLayout mBglayout,
			ImageView mIcon) {
		context = mContext;
		bglayout = mBglayout;
		icon_img = mIcon;
	}
	
	/**
	 * 根据文件类型设置图标
	 * 
	 * @param file
	 * */
	public void setView(File file) {
		// Any exception, including one from a null file, is caught and shows the unknown-file
		// icon.
		try{
		if (Filetype.isMusicType(file)) {
			icon_img.setImageResource(R.drawable.musicicon);
		} else if (Filetype.isVideoType(file)) {
			if(ResourceManager.instance().showThumb){
				// A cached thumbnail is shown only if it already exists; this method never writes
				// one, so without it the generic video drawable is used.
				String localName = Util.md5(file.getAbsolutePath());
				String localPath = ResourceManager.TEMP_PATH + "/" + localName;
				File localFile = new File(localPath);
				if(localFile.exists()){
					ImageLoader.getInstance().displayImage(
							"file://" + localPath, icon_img,
							ResourceManager.instance().options); 
				}else{
					icon_img.setImageResource(R.drawable.video);
				}
			}else{
				icon_img.setImageResource(R.drawable.video);
			}

		} else if (Filetype.isPhotoType(file)) {
			if(ResourceManager.instance().showThumb){
				// The image file itself is the thumbnail source, loaded through ImageLoader with
				// the shared display options from ResourceManager.
				ImageLoader.getInstance()
						.displayImage("file://" + file.getAbsolutePath(),
								icon_img, ResourceManager.instance().options);
				if(bglayout != null)
					bglayout.setBackgroundResource(R.drawable.thumb_bg);
			}else{
				icon_img.setImageResource(R.drawable.photo);
			}

		} else if (Filetype.isApkType(file)) {
			if(ResourceManager.instance().showThumb){
				String localName = Util.md5(file.getAbsolutePath());
				String localPath = ResourceManager.TEMP_PATH + "/" + localName;
				File localFile = new File(localPath);
				if(localFile.exists()){
					ImageLoader.getInstance().displayImage(
							"file://" + localPath, icon_img,
							ResourceManager.instance().options); 
				}else{
					// Without a cached image, the icon is extracted from the APK itself by
					// Util.loadApkFileIcon on each call.
					Drawable icon = Util.loadApkFileIcon(context, file.getAbsolutePath());
					icon_img.setImageDrawable(icon);
				}				
			}else
				icon_img.setImageResource(R.drawable.apkicon);
		} else if (Filetype.isWordType(file)) {
			// isDocumentType is not used, so a .doc file gets the Word icon and a .chm file falls
			// through to the e-book icon.
			icon_img.setImageResource(R.drawable.word);
		}else if (Filetype.isExcelType(file))
			icon_img.setImageResource(R.drawable.excel);
		else if (Filetype.isPdfType(file))
			icon_img.setImageResource(R.drawable.pdf);
		else if (Filetype.isPptType(file))
			icon_img.setImageResource(R.drawable.ppt);
		else if (Filetype.isTxtType(file))
			icon_img.setImageResource(R.drawable.txt);
		else if(Filetype.isXmlType(file))
			icon_img.setImageResource(R.drawable.xml);
		else if(Filetype.isZipType(file))
			icon_img.setImageResource(R.drawable.zip);
		else if(Filetype.isRarType(file))
			icon_img.setImageResource(R.drawable.rar);
		else if(Filetype.isEbookType(file))
			icon_img.setImageResource(R.drawable.e_book);
		else if(Filetype.isHtmlType(file))
			icon_img.setImageResource(R.drawable.html);		
		else
			icon_img.setImageResource(R.drawable.unknow);
		}catch(Exception e){
			icon_img.setImageResource(R.drawable.unknow);
			
		}
	}

}
