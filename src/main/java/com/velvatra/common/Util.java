/*
 * Static helpers for a file manager. They copy, move, create and delete files and folders across
 * the storage roots held in ResourceManager.ExternalStoragepaths. When plain java.io fails for a
 * path under the second root on SDK above 18, they fall back to MediaFileControl. Copies and
 * deletions keep ResourceManager's category lists in step through addfile and removefile. Other
 * helpers decode and cache thumbnails in TEMP_PATH under an md5 of the source path, format sizes,
 * and read APK labels, icons and versions. FindAllExternalStorageDirectorys must run before the
 * copy and create fallbacks, because they read index 1 of ExternalStoragepaths.
 */
package com.velvatra.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.velvatra.filemasterlocal.R;
import com.velvatra.media.MediaFileControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * Every member is static; several read or write lists, sizes and maps kept in ResourceManager, so
 * callers on different threads see the same shared state.
 */
public class Util {

	/**
	 * Copies the asset named filename into ".filemasterBox" under each storage root, creating that
	 * folder first. If any step throws, the first loop stops and the catch block runs a second
	 * pass. That pass writes through MediaFileControl only for box paths under the second root on
	 * SDK above 18; errors in it are swallowed.
	 */
	public static void CopyResourcefromAssets(Context context,String filename){
		//分别在每个外置sd卡中写数据
		try {
			for(int i=0;i<ResourceManager.ExternalStoragepaths.size();i++){
				String boxpath=ResourceManager.ExternalStoragepaths.get(i)+"/.filemasterBox";
				File box=new File(boxpath);
				// The second test covers a plain file already holding the folder's name; mkdirs
				// then returns false and the MediaFileControl route is tried instead.
				if(!box.exists()||(box.exists()&&!box.isDirectory())){
					boolean isSucc=box.mkdirs();
					if(!isSucc){
						createNewFolderFor_API19_external(context, boxpath);
					}
				}
				// FileOutputStream truncates an existing file, so each call replaces the earlier
				// copy rather than appending to it.
				OutputStream myOutput = new FileOutputStream(ResourceManager.ExternalStoragepaths.get(i)+"/.filemasterBox/"+filename);
				InputStream myInput = null;
				try {
				myInput = context.getAssets().open(filename);
				byte[] buffer = new byte[1024];
				// read returns -1 at end of stream, so a count that is not positive ends the loop.
				int length = myInput.read(buffer);
				while (length > 0) {
					myOutput.write(buffer, 0, length);
					length= myInput.read(buffer);
				}
				myOutput.flush();
				} finally {
					if(myInput!=null){
						myInput.close();
					}
					myOutput.close();
				}
			}
		}catch (Exception e) {
			try {
				// Roots handled before the failure already hold their copy; this pass rewrites
				// only a box path that starts with the second root, where java.io may have been
				// refused.
				for(int i=0;i<ResourceManager.ExternalStoragepaths.size();i++){
					String boxpath=ResourceManager.ExternalStoragepaths.get(i)+"/.filemasterBox";
					if(Build.VERSION.SDK_INT>18&&ResourceManager.ExternalStoragepaths.size()>1&&boxpath.startsWith(ResourceManager.ExternalStoragepaths.get(1))){
						File box=new File(boxpath);
						if(!box.exists()||(box.exists()&&!box.isDirectory())){
							boolean isSucc=box.mkdirs();
							if(!isSucc){
								createNewFolderFor_API19_external(context, boxpath);
							}
						}
						String newFilepath=ResourceManager.ExternalStoragepaths.get(i)+"/.filemasterBox/"+filename;
						MediaFileControl mf=new MediaFileControl(context,new File(newFilepath));
						InputStream myInput = context.getAssets().open(filename);
						OutputStream myOutput=mf.write();
						byte[] buffer = new byte[4096];
						int length = myInput.read(buffer);
						while (length > 0) {
							myOutput.write(buffer, 0, length);
							length= myInput.read(buffer);
						}
						myOutput.flush();
						myInput.close();
						myOutput.close();
					}
				}
			} catch (Exception e2) {
			}	
		}
	}


	/**
	 * 检测系统语种
	 */
	public static void checklanguage(Activity activity){
		// Index 0 or an empty code means no language was picked, and the system locale is left as
		// it is. For example, a stored index of 2 with code "fr" sets Locale("fr") on this
		// activity's resources.
		SharedPreferences languagepreference=activity.getSharedPreferences("language_setting",Context.MODE_PRIVATE);
		ResourceManager.selectlanguage_which=languagepreference.getInt("selectlanguage_which",0);
		ResourceManager.selectlanguage_code=languagepreference.getString("selectlanguage_code","");
		if((ResourceManager.selectlanguage_which!=0)&&!ResourceManager.selectlanguage_code.equals("")){
			Resources res = activity.getResources(); 
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			Locale myLocale = new Locale(ResourceManager.selectlanguage_code);
			conf.locale = myLocale;
			// Only the Resources object of the given activity is changed, so each activity must
			// call this again to show the chosen language.
			res.updateConfiguration(conf, dm);
		}
	}

	/**
	 * 获得系统的宽（px）
	 * @param context
	 * @return
	 */
	public static int getscreenwidth(Context context){
		DisplayMetrics dm2 = context.getResources().getDisplayMetrics();
		return dm2.widthPixels;
	}

	/**
	 * 获得系统的高（px）
	 * @param context
	 * @return
	 */
	public static int getscreenheight(Context context){
		DisplayMetrics dm2 = context.getResources().getDisplayMetrics();
		return dm2.heightPixels;
	}

	/**
	 * Matching ignores case and colours only the first hit. For "Report.pdf" with key "port",
	 * index is 2 and characters 2 to 6 are coloured. The flag makes text later inserted at the end
	 * of the span take the colour too.
	 */
	public static SpannableStringBuilder gettextstyle(String text,String key,int color) {
		int index = text.toUpperCase().indexOf(key.toUpperCase());
		SpannableStringBuilder style=new SpannableStringBuilder(text);
		if(index!=-1){
			style.setSpan(new ForegroundColorSpan(color),index,index+key.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);//设置指定位置文字的颜色 
		}
		return style;
	}

	/**
	 * Returns exactly six lists in a fixed order: folders, documents, music, pictures, videos,
	 * others. Callers pick a category by its position. The else-if chain puts a file that passes
	 * several type tests only in the first of them.
	 */
	public static List<List<File>> sortlist(List<File> list) {
		List<List<File>> mainlists=new ArrayList<List<File>>(6);
		List<File> folder_list=new ArrayList<File>();
		List<File> document_list=new ArrayList<File>();
		List<File> music_list=new ArrayList<File>();
		List<File> picture_list=new ArrayList<File>();
		List<File> video_list=new ArrayList<File>();
		List<File> other_list=new ArrayList<File>();
		for(int i=0;i<list.size();i++){
			File file=list.get(i);
			if (file.isDirectory()) {//目录
				folder_list.add(file);
			}else if(Filetype.isDocumentType(file)){//文档
				document_list.add(file);
			}else if(Filetype.isMusicType(file)){//音乐
				music_list.add(file);
			}else if(Filetype.isPhotoType(file)){//图片
				picture_list.add(file);
			}else if(Filetype.isVideoType(file)){//视频
				video_list.add(file);
			}else {//其他
				other_list.add(file);
			}
		}
		mainlists.add(folder_list);
		mainlists.add(document_list);
		mainlists.add(music_list);
		mainlists.add(picture_list);
		mainlists.add(video_list);
		mainlists.add(other_list);
		return mainlists;
	}

	/**
	 * 获得本地所有的图片文件
	 * @param list
	 * @return
	 */
	public static List<OFile> getlocalpicturefilepath(List<File> list) {
		List<OFile> picture_list=new ArrayList<OFile>();
		for(int i=0;i<list.size();i++){
			File file=list.get(i);
			if(Filetype.isPhotoType(file)){
				// Pictures are wrapped in OFile, while the music and video helpers below return
				// absolute path strings.
				picture_list.add(new OFile(file));
			}
		}
		return picture_list;
	}

	/**
	 * 获得本地所有的音乐文件
	 * @param list
	 * @return
	 */
	public static List<String> getlocalmusicfilepath(List<File> list) {
		List<String> music_list=new ArrayList<String>();
		for(int i=0;i<list.size();i++){
			File file=list.get(i);
			if(Filetype.isMusicType(file)){
				music_list.add(file.getAbsolutePath());
			}
		}
		return music_list;
	}

	/**
	 * 获得本地所有的视频文件
	 * @param list
	 * @return
	 */
	public static List<String> getlocalvideofilepath(List<File> list) {
		List<String> video_list=new ArrayList<String>();
		for(int i=0;i<list.size();i++){
			File file=list.get(i);
			if(Filetype.isVideoType(file)){
				video_list.add(file.getAbsolutePath());
			}
		}
		return video_list;
	}


	/**
	 * 获得磁盘空间大小
	 */
	public static void getdiskSize(List<String> list) {
		// Both totals are reset before summing, because getsizefrompath only adds to them; a null
		// list leaves both at zero.
		ResourceManager.availablesize=0;
		ResourceManager.allsize=0;
		if(list!=null){
			for(int i=0;i<list.size();i++){
				getsizefrompath(list.get(i));
			}
		}

	}

	/**
	 * Adds this path's free and total bytes to the running totals in ResourceManager, so calling
	 * it twice for one root counts that root twice.
	 */
	public static void getsizefrompath(String path) {
		File file=new File(path);
		String dir = file.getPath();
		StatFs stat = new StatFs(dir);
		long blockSize = stat.getBlockSize();//获取block的SIZE
		long availableBlocks = stat.getAvailableBlocks();//可使用的Block的数量
		long allBlocks = stat.getBlockCount();
		// Block counts and sizes are held in longs, so a product such as 4096 bytes times
		// 1,000,000 blocks, about 4.1 billion, does not overflow.
		ResourceManager.availablesize=ResourceManager.availablesize+availableBlocks*blockSize;
		ResourceManager.allsize=ResourceManager.allsize+allBlocks*blockSize;
	}
	
	//查询手机内存或者SD卡的根目录的可用
    public static String getDiskSizeInfo(String diskPath){ 
    	long totalsize=0;
    	long freesize=0;
        File file=new File(diskPath);
        String dir = file.getPath();
        StatFs stat = new StatFs(dir);
        long blockSize = stat.getBlockSize();//获取block的SIZE
        long availableBlocks = stat.getAvailableBlocks();//可使用的Block的数量
        long allBlocks = stat.getBlockCount();//Block的总数量
        totalsize=allBlocks*blockSize;
        freesize=availableBlocks*blockSize;
        String info="";
        info=info+longtoString(freesize);
        info=info+""+" / "+longtoString(totalsize);
        return info;
    } 

	/**
	 * 清理无效数据
	 */
	public static void clear_noexistdata(List<File> list) {
		for(int i=0;i<list.size();i++){
			File file=list.get(i);
			if(!file.exists()){
				// Stepping i back after a removal makes the loop recheck the element that shifted
				// into slot i; otherwise two missing files in a row would leave one in the list.
				list.remove(i);
				i--;
			}
		}
	}

	/**
	 * Copies a folder tree depth first, making each target folder by mkdirs or the
	 * MediaFileControl route and returning quietly if neither works. Each copied file adds its
	 * parent target folder to paths, so a folder holding three files adds that folder three times.
	 * Any exception, such as list() returning null for a non-directory, ends the copy of the rest
	 * of this folder.
	 */
	public static void copyFolder(Context mContext,String oldPath, String newPath,boolean isCutType,
			List<String> paths,FilePasteListener listener) {
		try {
			File oldFolder=new File(oldPath);
			String[] file=oldFolder.list();
			File newFolder=new File(newPath);
			if(!newFolder.exists()||(newFolder.exists()&&!newFolder.isDirectory())){
				boolean isSucc=newFolder.mkdirs();
				if(!isSucc){
					boolean isSucc_=createNewFolderFor_API19_external(mContext, newPath);
					if(!isSucc_){
						return;
					}
				}	
			}
			for (int i = 0; i < file.length; i++) {
				String newFilePath=newPath+File.separator+file[i];
				String oldFilePath=oldPath+File.separator+file[i];
				File oldfile=new File(oldFilePath);
				if (oldfile.isDirectory()) { // 如果是目录
					copyFolder(mContext,oldFilePath,newFilePath,isCutType,paths,listener);
				}else{//如果是文件即直接复制文件
					copyFile(mContext,oldFilePath,newFilePath,isCutType,listener);
					if(paths!=null){
						paths.add(newPath);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Streams the file in 4096-byte reads. Progress is reported only when the percentage has grown
	 * by at least one point; for a 10 MB file that is about every 26 reads. The new file is then
	 * added to its category list, and on a cut the source is deleted. Any exception hands the
	 * whole copy to copyFileFor_API19_external.
	 */
	public static boolean copyFile(Context mContext,String oldPath,String newPath,
			boolean isCutType,FilePasteListener listener){
		boolean result;
		try { 
			File oldfile = new File(oldPath);
			long totalLength=oldfile.length();
			float currentLength=0;
			float procent=0;

			if (oldfile.exists()) { //文件存在时 
				if(listener!=null){
					// Listeners get the target path, not the source, before any bytes are copied.
					listener.curFileName(newPath);
				}

				InputStream inStream = new FileInputStream(oldPath); //读入原文件 
				FileOutputStream fs = null;
				try {
				fs = new FileOutputStream(newPath); 
				byte[] buffer = new byte[4096]; 
				int byteread = 0; 
				while ((byteread = inStream.read(buffer)) != -1) { 
					fs.write(buffer, 0, byteread); 
					currentLength=currentLength+byteread;
					float newprocent=currentLength/totalLength*100;
					if(listener!=null&&newprocent-procent>=1){
						procent=newprocent;
						listener.onProgress(currentLength,totalLength);
					}
				} 
				inStream.close();                     
				} finally {
					inStream.close();
					if(fs!=null){
						fs.close();
					}
				}
			} 
			File newfile=new File(newPath);
			addfile(newfile);
			// On a cut the source is removed only after the copy has finished and the target is
			// registered.
			if(isCutType){
				deleteFile(mContext, oldfile);
			}
			result=true;
		} catch (Exception e) { 
			result = copyFileFor_API19_external(mContext,oldPath,newPath,isCutType,listener);
		} 
		return result;
	}

	/**
	 * API for >=19
	 * @param mContext
	 * @param oldPath
	 * @param newPath
	 * @param isCutType
	 * @param listener
	 * @return
	 */
	public static boolean copyFileFor_API19_external(Context mContext,String oldPath,String newPath,
			boolean isCutType,FilePasteListener listener)  {
		boolean result=false;
		try {
			if(Build.VERSION.SDK_INT>18&&ResourceManager.ExternalStoragepaths.size()>1&&newPath.startsWith(ResourceManager.ExternalStoragepaths.get(1))){
				File oldfile = new File(oldPath);
				long totalLength=oldfile.length();
				float currentLength=0;
				float procent=0;
				if (oldfile.exists()) { //文件存在时 
					if(listener!=null){
						listener.curFileName(newPath);
					}
					File newfile=new File(newPath);
					MediaFileControl mf=new MediaFileControl(mContext,newfile);
					InputStream inStream = new FileInputStream(oldPath); //读入原文件 
					OutputStream out=null;
					try {
					out=mf.write();
					byte[] buffer = new byte[4096]; 
					int byteread = 0; 
					while ((byteread = inStream.read(buffer)) != -1) { 
						out.write(buffer, 0, byteread); 
						currentLength=currentLength+byteread;
						float newprocent=currentLength/totalLength*100;
						if(listener!=null&&newprocent-procent>=1){
							procent=newprocent;
							listener.onProgress(currentLength,totalLength);
						}
					}
					} finally {
						inStream.close();
						if(out!=null){
							out.close();
						}
					}
				}
				File newfile=new File(newPath);
				addfile(newfile);
				if(isCutType){
					deleteFile(mContext, oldfile);
				}
				result=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result=false;
			File newfile=new File(newPath);
			// A zero-length target left by a failed attempt is deleted so it does not appear as an
			// empty copy; a partly written file is kept.
			if(newfile.exists()&&newfile.length()==0){
				deleteFile(mContext, newfile);	
			}
			if(listener!=null){
				listener.onError();//error
			}
		}
		return result;
	}


	/**
	 * 删除文件或文件夹
	 * @return
	 */
	public static void deleteFileOrDirectory(Context context,String folderPath) {
		// deleteSubFiles empties the folder first, because File.delete cannot remove a directory
		// that still has entries. The folder itself is then dropped from the lists and deleted.
		try {
			deleteSubFiles(context,folderPath); //删除完里面所有内容
			File lastFile=new File(folderPath);
			if(lastFile.exists()){
				removefile(lastFile);
				deleteFile(context, lastFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Removes a file, or every entry under a directory, but leaves the directory passed in.
	 * Subdirectories are emptied by recursion and then removed with deleteFileOrDirectory.
	 * removefile runs before each delete, while isDirectory still describes the real entry.
	 */
	public static void deleteSubFiles(Context context,String path){
		try {
			File file=new File(path);
			if(file.exists()){
				File temp = null;
				removefile(file);
				if(file.isFile()){//删除文件直接delete，删除文件夹需递归
					deleteFile(context, file);
				}else if(file.isDirectory()){//删除文件夹需递归
					String[] tempList = file.list();

					for (int i = 0; i < tempList.length; i++) {
						// The separator check avoids a doubled slash when the path already ends
						// with one; the recursive calls below always join with "/".
						if (path.endsWith(File.separator)) {
							temp = new File(path + tempList[i]);
						} else {
							temp = new File(path + File.separator + tempList[i]);
						}
						if (temp.isFile()) {
							removefile(temp);
							deleteFile(context, temp);
						}
						if (temp.isDirectory()) {// 删除子文件夹
							deleteSubFiles(context, path + "/" + tempList[i]);//递归删除/path/a/b
							deleteFileOrDirectory(context, path + "/" + tempList[i]);// 再删除空文件夹/path/a/b 这个文件夹
						}
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}



	/**
	 * 重命名
	 * @param newfile
	 * @param oldfile
	 * @return
	 */
	public static boolean renameto(Context context,File newfile, File oldfile) {
		boolean result = false;
		try {
			if(!oldfile.exists()||oldfile==null){  
				result = false; 
			}else{
				boolean isSucc=oldfile.renameTo(newfile);
				if(!isSucc){
					result = copyFile(context,oldfile.getAbsolutePath(),newfile.getAbsolutePath(),true,null);
				}else{
					result=true;
				}
			}
		} catch (Exception e) {
			result = false; 
		}
		return result;	
	}


	/**
	 * 创建文件夹
	 * @param path
	 * @return
	 */
	public static boolean createNewFolder(Context context,String path) {
		boolean result=false;
		try {
			File file=new File(path);
			if(!file.exists()||(file.exists()&&!file.isDirectory())){
				boolean isSucc=file.mkdirs();
				if(!isSucc){
					result=createNewFolderFor_API19_external(context,path);
				}else{
					result=true;
				}
			}
		} catch (Exception e) {
			result=false;
		}
		return result;
	}

	/**
	 * API for >=19
	 */
	public static boolean createNewFolderFor_API19_external(Context context ,String path) throws IOException{
		boolean result=false;
		if(Build.VERSION.SDK_INT>18&&ResourceManager.ExternalStoragepaths.size()>1&&path.startsWith(ResourceManager.ExternalStoragepaths.get(1))){
			File file=new File(path);
			MediaFileControl mf=new MediaFileControl(context,file);
			result=mf.mkdir();
		}
		return result;

	}

	/**
	 * 创建文件
	 * @param path
	 * @return
	 */
	public static boolean createNewFile(Context context,String path) {
		boolean result=false;
		try {
			File file=new File(path);
			boolean isSucc=file.createNewFile();
			if(!isSucc){
				result=createNewFileFor_API19_external(context,path);
			}else{
				result=true;
			}
		} catch (Exception e) {
			try {
				result=createNewFileFor_API19_external(context,path);
			} catch (IOException e1) {
				result=false;
			}
		}
		return result;

	}

	/**
	 * API for >=19
	 */
	public static boolean createNewFileFor_API19_external(Context context ,String path) throws IOException{
		boolean result=false;
		if(Build.VERSION.SDK_INT>18&&ResourceManager.ExternalStoragepaths.size()>1&&path.startsWith(ResourceManager.ExternalStoragepaths.get(1))){
			result=createFile(context,path);
		}  
		return result;
	}

	/**
	 * Creates the file by copying the bundled "new.txt" asset through a MediaFileControl stream,
	 * so the file holds that asset's bytes. Any failure is swallowed and gives false.
	 */
	public static boolean createFile(Context mContext,String newPath) throws IOException {
		boolean result =false;
		try {
				File newfile=new File(newPath);
				MediaFileControl mf=new MediaFileControl(mContext,newfile);
				InputStream in = mContext.getAssets().open("new.txt");
				try {
				OutputStream out=mf.write();
				byte[] buffer = new byte[4096]; 
				int byteread = 0; 
				while ((byteread = in.read(buffer)) != -1) { 
					out.write(buffer, 0, byteread); 
				}
				out.close();
				result=true;
				} finally {
					in.close();
				}
		    } catch (Exception e) {  
		    } 
		return result;
	}

	/**
	 * 删除文件
	 * @param file
	 * @return
	 */
	public static boolean deleteFile(Context context ,File file) {
		boolean result = false;
		try {
			boolean isSucc=file.delete();
			if(!isSucc){
				result=deleteFileFor_API19_external(context,file);
			}else{
				result = true;
				context.getContentResolver ().delete (MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.ImageColumns.DATA+"=?" ,
						new String[] {file.getAbsolutePath()} ) ;
			}

		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * API for >=19
	 */
	public static boolean deleteFileFor_API19_external(Context context ,File file) throws IOException{
		boolean result=false;
		String path=file.getAbsolutePath();
		if(Build.VERSION.SDK_INT>18&&ResourceManager.ExternalStoragepaths.size()>1&&path.startsWith(ResourceManager.ExternalStoragepaths.get(1))){
			MediaFileControl mf=new MediaFileControl(context,file);
			result=mf.delete();
			context.getContentResolver ().delete (MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.ImageColumns.DATA+"=?" ,
					new String[] {file.getAbsolutePath()} ) ;
		}
		
		return result;
	}

	//新类型
	public static void addfile(File file){
		if(Filetype.isDocumentType(file)&&!ResourceManager.document_list.contains(file)){
			ResourceManager.document_list.add(file);
		}else if(Filetype.isApkType(file)&&!ResourceManager.apk_list.contains(file)){
			ResourceManager.apk_list.add(file);
		}else if(Filetype.isPhotoType(file)&&!ResourceManager.picture_list.contains(file)){
			ResourceManager.picture_list.add(file);
		}else if(Filetype.isMusicType(file)&&!ResourceManager.music_list.contains(file)){
			ResourceManager.music_list.add(file);
		}else if(Filetype.isVideoType(file)&&!ResourceManager.video_list.contains(file)){
			ResourceManager.video_list.add(file);
		}
	}

	//删除类型
	public static void removefile(File file){
		ResourceManager.all_list.remove(file);
		if (!file.isDirectory()) {//非目录
			if(Filetype.isPhotoType(file)){
				if(ResourceManager.picture_list.contains(file)){
					ResourceManager.picture_list.remove(file);
				}
			}else if(Filetype.isMusicType(file)){
				if(ResourceManager.music_list.contains(file)){
					ResourceManager.music_list.remove(file);
				}
			}else if(Filetype.isVideoType(file)){
				if(ResourceManager.video_list.contains(file)){
					ResourceManager.video_list.remove(file);
				}
			}else if(Filetype.isDocumentType(file)){
				ResourceManager.document_list.remove(file);
			}else if(Filetype.isApkType(file)){
				if(ResourceManager.backupapp_list.contains(file)){
					ResourceManager.backupapp_list.remove(file);
				}
				ResourceManager.apk_list.remove(file);
			}
		}
	}



	/**
	 * long到字符型转换
	 */
	public static String longtoString(long size) {
		String allsize="";
		if(size<1024){
			allsize=allsize+(size+"B");
		}else if(size>=1024&&size<1024*1024){
			allsize=allsize+(size/1024+"KB");
		}else if(size>=1024*1024&&size<1024*1024*1024){
			BigDecimal b=new BigDecimal(Float.valueOf(size).floatValue() / Float.valueOf(1024*1024).floatValue());
			allsize=allsize+(b.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue()+"MB");
		}else{
			BigDecimal b=new BigDecimal(Float.valueOf(size).floatValue() / Float.valueOf(1024*1024*1024).floatValue());
			allsize=allsize+(b.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue()+"GB");
		}
		return allsize;
	}

	/**
	 * 根据文件后缀名获得对应的MIME类型
	 * 
	 * @param path
	 */
	public static String getMIMEType(String path) {
		String type = null;
		String end = null;
		int i = path.lastIndexOf(".");
		if (i >= 0) {
			end = path.substring(i + 1, path.length()).toLowerCase();
			if (!end.equals("")) {
				if(end.equals("rmvb")||end.equals("ts")){
					type="video/x-msvideo";
				}else{
					type=MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
				}

				if (type == null) {
					type = "*/*";
				}
			}
		}
		return type;
	}




	/**
	 * Thumbnails are cached in TEMP_PATH under the md5 of the source path, the same key
	 * loadApkFileIcon saves under; null means nothing is cached yet.
	 */
	public static Bitmap getThumb(String path) {
		String localName = Util.md5(path);
		String localPathString = ResourceManager.TEMP_PATH + "/" + localName;
		File localFile = new File(localPathString);
		if (localFile.exists()) {
			return BitmapFactory.decodeFile(localPathString);
		} else {
			return null;
		}

	}

	public static boolean saveBitmap(Bitmap bmp,String name){
		boolean saved = false;
		if(bmp != null){
			FileOutputStream out;
			try {
				File file = new File(ResourceManager.TEMP_PATH + "/" + name);
				out = new FileOutputStream(file);
				try {
				// JPEG at quality 60; saved is true only when compress reports success.
				if (bmp.compress(Bitmap.CompressFormat.JPEG, 60, out)) {
					out.flush();
					out.close();
					saved = true;
				}
				} finally {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		return saved;
	}

	public static boolean saveBitmap_forPNG(Bitmap bmp,String name){
		boolean saved = false;
		if(bmp != null){
			FileOutputStream out;
			try {
				File file = new File(ResourceManager.TEMP_PATH + "/" + name);
				out = new FileOutputStream(file);
				try {
				// PNG is lossless, so compress ignores the quality value here.
				if (bmp.compress(Bitmap.CompressFormat.PNG, 40, out)) {
					out.flush();
					out.close();
					saved = true;
				}
				} finally {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		return saved;
	}

	/**
	 * Decodes a downsampled bitmap and returns null on any failure, including OutOfMemoryError. A
	 * bounds-only pass reads the dimensions, and the file is opened again for the real decode
	 * because the first stream has been consumed.
	 */
	public static Bitmap decodeFile(File f,int REQUIRED_SIZE){  
		Bitmap bitmap=null;
		try {  
			//decode image size  

			BitmapFactory.Options o = new BitmapFactory.Options();  
			o.inJustDecodeBounds = true;  
			FileInputStream fis = new FileInputStream(f);
			try {
				BitmapFactory.decodeStream(fis,null,o);
			} finally {
				fis.close();
			}

			//Find the correct scale value. It should be the power of 2.  
			int width_tmp = o.outWidth, height_tmp = o.outHeight;  
			int scale =1;
			// Halves the size while both halves stay at least REQUIRED_SIZE. A 4000x3000 image
			// with REQUIRED_SIZE 100 stops at 250x187, giving scale 16.
			while(true){  
				if(width_tmp/2 < REQUIRED_SIZE || height_tmp/2 < REQUIRED_SIZE)  
					break;  
				width_tmp /= 2;  
				height_tmp /= 2;  
				scale *= 2;  
			}  

			// If the width is still above 1000 after halving, scale becomes the smallest integer
			// from 2 up with outWidth/i at most 1000. With REQUIRED_SIZE 2000 and a 4000-pixel
			// width, 4000/2 and 4000/3 are too wide and 4000/4 = 1000 fits, so scale is 4.
			if(width_tmp>1000){//防止太大的图，OutOfMemory
				width_tmp=o.outWidth;
				int i=2;
				while((width_tmp/i)>1000){
					i++;
				}
				scale=i;
			}

			//decode with inSampleSize  
			BitmapFactory.Options o2 = new BitmapFactory.Options();  
			o2.inSampleSize=scale;  
			try {
				FileInputStream fis2 = new FileInputStream(f);
				try {
					bitmap=BitmapFactory.decodeStream(fis2, null, o2);
				} finally {
					fis2.close();
				}
			} catch (OutOfMemoryError err) {
				err.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Same two-pass decode as the File version, read twice over SMB, but without the 1000-pixel
	 * width cap.
	 */
	public static Bitmap decodeFile(SmbFile f,int REQUIRED_SIZE){
		Bitmap bitmap=null;
		try {
			//decode image size  
			BitmapFactory.Options o = new BitmapFactory.Options();  
			o.inJustDecodeBounds = true;  
			SmbFileInputStream sis = new SmbFileInputStream(f);
			try {
				BitmapFactory.decodeStream(sis,null,o);
			} finally {
				sis.close();
			}

			//Find the correct scale value. It should be the power of 2.  
			int width_tmp = o.outWidth, height_tmp = o.outHeight;  
			int scale =1;
			while(true){  
				if(width_tmp/2 < REQUIRED_SIZE || height_tmp/2 < REQUIRED_SIZE)  
					break;  
				width_tmp /= 2;  
				height_tmp /= 2;  
				scale *= 2;  
			}  
			//decode with inSampleSize  
			BitmapFactory.Options o2 = new BitmapFactory.Options();  
			o2.inSampleSize=scale;  
			try {
				SmbFileInputStream sis2 = new SmbFileInputStream(f);
				try {
					bitmap=BitmapFactory.decodeStream(sis2, null, o2);
				} finally {
					sis2.close();
				}
			} catch (OutOfMemoryError err) {
				err.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Returns the digest as 32 lowercase hex characters.
	 */
	public static String md5(String string) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// toHexString drops a leading zero, so a byte such as 0x0a would give "a"; the padding
			// keeps each byte to two characters.
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}




	/**
	 * Each entry must hold a path after its first "&"; the text after the next "&", if any, is
	 * ignored. An entry with no "&" throws ArrayIndexOutOfBoundsException, and paths that do not
	 * exist are skipped.
	 */
	public static ArrayList<File> getPaths(String[] albums) {
		ArrayList<File> paths = new ArrayList<File>();
		for(int i=0; i<albums.length; i++) {
			String path = albums[i].split("&")[1];
			File file = new File(path);
			if(file.exists()) {
				paths.add(file);
			}
		}
		return paths;
	}

	/**
	 * "/a/b/c.txt" gives "c.txt"; a string with no slash is returned as it is.
	 */
	public static String getLastPath(String path) {
		String p = path;
		int pos = path.lastIndexOf('/');
		if(pos!=-1) {
			p = path.substring(pos+1);
		}
		return p;
	}

	/**
	 * "/a/b/c.txt" gives "/a/b"; "/x" gives an empty string.
	 */
	public static String getPath(String path) {
		String p = path;
		int pos = path.lastIndexOf('/');
		if(pos!=-1) {
			p = path.substring(0, pos);
		}
		return p;
	}

	/**
	 * Cuts only at the last dot, so "c.tar.gz" gives "c.tar".
	 */
	public static String getName(String name) {
		String fname = name;
		int pos = name.lastIndexOf('.');
		if(pos!=-1) {
			fname = name.substring(0, pos);
		}
		return fname;
	}

	public static void showUpdateDialog(final Activity activity) {
		if (activity != null) {
			Dialog dialog = new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.update_title))
					.setMessage(activity.getString(R.string.update_content))
					.setPositiveButton(activity.getString(R.string.update),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							evaluate(activity);
						}
					})
					.setNegativeButton(activity.getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setNeutralButton(activity.getString(R.string.never_rate),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Choosing the neutral button stores true under NEVER_RATE in the
							// preferences file of the same name.
							SharedPreferences preference = activity
									.getSharedPreferences("NEVER_RATE", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preference.edit();
							editor.putBoolean("NEVER_RATE", true);
							editor.commit();
							dialog.dismiss();
						}
					})
					.create();
			// A tap outside the dialog does not close it, so the user has to choose a button.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * Callbacks for the copy helpers: onProgress gets the bytes copied so far and the file's
	 * length; curFileName gets the target path before a copy starts; onError is called only from
	 * copyFileFor_API19_external.
	 */
	public static interface FilePasteListener {
		void onProgress(float length, long totalLength);
		void curFileName(String name);
		void onError();
	}



	public static void evaluate(Activity activity) {
		Uri uri = Uri
				.parse("market://details?id="
						+ activity.getApplicationContext().getPackageName());
		Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
		// Checking for a handler first avoids ActivityNotFoundException when no store app accepts
		// market URIs; a toast is shown instead.
		if (activity.getPackageManager()
				.queryIntentActivities(rateAppIntent, 0).size() > 0) {
			activity.startActivity(rateAppIntent);
		} else {
			Toast.makeText(activity, activity.getString(R.string.no_market_to_commend),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 查找所有外部存储路径：默认外部存储，再加上vold.fstab中第一个可写的挂载点
	 */
	@SuppressWarnings("resource")
	public static void FindAllExternalStorageDirectorys(Context context) {
		// Rebuilds the list with the primary external storage at index 0. At most one more entry
		// is added, so the fallbacks that read index 1 find either nothing or this mount point. A
		// missing vold.fstab leaves only the primary root.
		ResourceManager.ExternalStoragepaths.clear();
		String sdcardPath=Environment.getExternalStorageDirectory().getPath();
		ResourceManager.ExternalStoragepaths.add(sdcardPath);
		File file=new File("/system/etc/vold.fstab");
		FileReader fr=null;
		BufferedReader br=null;
		try {
			fr = new FileReader(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			if(fr!=null){
				br=new BufferedReader(fr);
				String s=br.readLine();
				while(s!=null){
					if(s.startsWith("dev_mount")){
						// In a line such as "dev_mount sdcard /mnt/ext auto", token 2 is the mount
						// point. Splitting on single whitespace means runs of spaces yield empty
						// tokens, so only single-spaced lines put the path at index 2.
						String[] tokens=s.split("\\s");
						if(tokens.length>2){
							String path=tokens[2];
							File tmpFile=new File(path);
							if( tmpFile.exists() && tmpFile.canWrite() && !path.equalsIgnoreCase(sdcardPath)){ 
								ResourceManager.ExternalStoragepaths.add(tokens[2]);
								break;
							}
						}		
					}
					s=br.readLine();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(fr!=null){
					fr.close();
				}
				if(br!=null){
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The four box filters test only the name part of each SafeBoxFile path, using the string
	 * overloads of Filetype.
	 */
	public static ArrayList<SafeBoxFile> getBoxPictures(ArrayList<SafeBoxFile> list) {
		ArrayList<SafeBoxFile> picture_list=new ArrayList<SafeBoxFile>();
		for(int i=0;i<list.size();i++){
			SafeBoxFile file=list.get(i);
			if(Filetype.isPhotoType(getFileName(file.path))){
				picture_list.add(file);
			}
		}
		return picture_list;
	}

	public static ArrayList<SafeBoxFile> getBoxMusics(ArrayList<SafeBoxFile> list) {
		ArrayList<SafeBoxFile> music_list=new ArrayList<SafeBoxFile>();
		for(int i=0;i<list.size();i++){
			SafeBoxFile file=list.get(i);
			if(Filetype.isMusicType(getFileName(file.path))){
				music_list.add(file);
			}
		}
		return music_list;
	}

	public static ArrayList<SafeBoxFile> getBoxVideos(ArrayList<SafeBoxFile> list) {
		ArrayList<SafeBoxFile> video_list=new ArrayList<SafeBoxFile>();
		for(int i=0;i<list.size();i++){
			SafeBoxFile file=list.get(i);
			if(Filetype.isVideoType(getFileName(file.path))){
				video_list.add(file);
			}
		}
		return video_list;
	}

	public static ArrayList<SafeBoxFile> getBoxDocuments(ArrayList<SafeBoxFile> list) {
		ArrayList<SafeBoxFile> document_list=new ArrayList<SafeBoxFile>();
		for(int i=0;i<list.size();i++){
			SafeBoxFile file=list.get(i);
			if(Filetype.isDocumentType(getFileName(file.path))){
				document_list.add(file);
			}
		}
		return document_list;
	}

	/**
	 * 文件路径=>文件名称
	 * */
	public static String getFileName(String filename){
		// Null or empty input gives an empty string. With no slash, lastIndexOf returns -1 and
		// substring(0) keeps the whole string; "/a/b.jpg" gives "b.jpg".
		String file="";
		if (null!=filename && 0 !=filename.length()) {          
			int i = filename.lastIndexOf("/");    
			file=filename.substring(i+1);
		}
		return file;
	}

	/**
	 * 判断App是否处于前台
	 * */
	public static boolean isAppOnForeground(Context context) {
		boolean result=false;
		ActivityManager activityManager =
				(ActivityManager)context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return result;
		// Only a process whose name equals the package name counts, so other processes of the app,
		// named differently, do not make this true.
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName) &&
					appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				result=true;
				break;
			}
		}
		return result;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {

		int width = drawable.getIntrinsicWidth();   // 取drawable的长宽
		int height = drawable.getIntrinsicHeight();

		// A drawable that is not fully opaque gets ARGB_8888 to keep alpha; an opaque one gets
		// RGB_565, which uses half the bytes per pixel.
		Bitmap.Config config =
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565;    // 取drawable的颜色格式

		// Drawables without an intrinsic size report -1, and createBitmap rejects sizes that are
		// not positive by throwing IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);   // 建立对应bitmap

		Canvas canvas = new Canvas(bitmap);   // 建立对应bitmap的画布

		drawable.setBounds(0, 0, width, height);

		drawable.draw(canvas);         // 把drawable内容画到画布中
		return bitmap;
	}

	/**删除所有的temp目录**/
	public static void deleteTempDirectory(Context context){
		// Empties and deletes ".filemasterBox/.temp_" on each root, then creates the folder again
		// so later writes find it present.
		for(int i=0;i<ResourceManager.ExternalStoragepaths.size();i++){
			String Temp_dirpath=ResourceManager.ExternalStoragepaths.get(i)+"/.filemasterBox"+"/.temp_/";
			deleteFileOrDirectory(context, Temp_dirpath);	
			File _tempFile_=new File(ResourceManager.ExternalStoragepaths.get(i)+"/.filemasterBox/.temp_");//创建.temp_
			if(!_tempFile_.exists()){
				Util.createNewFolder(context,_tempFile_.getAbsolutePath());
			}
		}	
	}


	/**创建Box目录**/
	public static void CreateBoxDir(Context context){
		// Makes sure each root has the temp, .temp and .temp_ folders under .filemasterBox;
		// createNewFolder's mkdirs also creates .filemasterBox when it is missing.
		for(int i=0;i<ResourceManager.ExternalStoragepaths.size();i++){
			File tempFile=new File(ResourceManager.ExternalStoragepaths.get(i)+"/.filemasterBox/temp");//创建temp
			if(!tempFile.exists()){
				Util.createNewFolder(context,tempFile.getAbsolutePath());
			}
			File _tempFile=new File(ResourceManager.ExternalStoragepaths.get(i)+"/.filemasterBox/.temp");//创建.temp
			if(!_tempFile.exists()){
				Util.createNewFolder(context,_tempFile.getAbsolutePath());
			}
			File _tempFile_=new File(ResourceManager.ExternalStoragepaths.get(i)+"/.filemasterBox/.temp_");//创建.temp_
			if(!_tempFile_.exists()){
				Util.createNewFolder(context,_tempFile_.getAbsolutePath());
			}
		}	
	}

	/**
	 * 取得文件或文件夹大小
	 */
	public static long getFileSize(File f) throws Exception {
		long size = 0;
		if (f.isFile()) {
			size = f.length();
		} else {
			File flist[] = f.listFiles();
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + getFileSize(flist[i]);
				} else {
					size = size + flist[i].length();
				}
			}
		}
		return size;
	}

	/**
	 * 获得指定文件在list中的位置
	 * **/
	public static int indexOfArray(File file,List<OFile> files){
		// Returns 0 when no OFile path matches, the same value as a match at the first position.
		int result=0;
		for(int i=0;i<files.size();i++){
			OFile i_files=files.get(i);
			if(file.getAbsolutePath().equals(i_files.path)){
				result=i;
				break;
			}
		}
		return result;
	}

	/** 将dp转换为与之相等的px **/
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: 10 dp at density
		// 2.75 is 27.5, which gives 28.
		return (int) (dpValue * scale + 0.5f);
	}

	/* 将px转换为与之相等的dp */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// 100 px at density 2.75 is about 36.36, which rounds to 36 dp.
		return (int) (pxValue / scale + 0.5f);
	}



	/******************************************************************************************/
	/**
	 * 扫描某个目录下的所有文件
	 */
	public static void ScanFolder(final Context context,final String path){
		if(context!=null&&path!=null){
			// Walking the tree and calling the scanner run on a new thread so the caller is not
			// blocked; nothing reports when the scan ends.
			new Thread(){
				public void run(){
					String[] paths=null;
					List<String> templist=new ArrayList<String>();
					ScanFiles(path,templist);
					paths=templist.toArray(new String[templist.size()]);
					updataSystemSql(context,paths);//更新相关系统数据库
				}
			}.start();
		}
	}

	public static void share(Context context) {
		if(context!=null){
			// Opens a chooser-less send of the app's share text; the caller decides the context it
			// starts from.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.contenttoshare));
			context.startActivity(shareIntent);
		}
	}

	/**
	 * 扫描某个目录下的所有文件
	 * @param context
	 * @param list
	 */
	public static void ScanArrayList(final Context context,final List<File> list){
		if(context!=null&&list!=null){
			new Thread(){
				public void run(){
					String[] paths=null;
					List<String> templist=new ArrayList<String>();
					// Files that exist are added directly and directories are expanded through
					// ScanFiles; missing entries are skipped.
					for(int i=0;i<list.size();i++){
						File file=list.get(i);
						if(file.exists()){
							if(file.isDirectory()){
								ScanFiles(file.getAbsolutePath(),templist);	
							}else{
								templist.add(file.getAbsolutePath());
							}
						}
					}
					paths=templist.toArray(new String[templist.size()]);
					updataSystemSql(context,paths);//更新相关系统数据库
				}
			}.start();
		}
	}

	/**
	 * 扫描某个  目录下的所有文件,递归查找每个目录
	 */
	public static void ScanFiles(String path, List<String> templist){   
		// Adds only regular files, never directories, to templist. listFiles returns null for a
		// path that is not a readable directory, and then nothing is added.
		final File file = new File(path); 
		final File fileall[] = file.listFiles(); 
		if(fileall!=null){
			for (int i = 0; i < fileall.length; i++) { 
				final File temp = fileall[i]; 
				if (temp.isDirectory()) {
					ScanFiles(temp.getAbsolutePath(),templist);
				}else{ 
					String temppath= temp.getAbsolutePath();
					templist.add(temppath);
				} 
			}	
		} 
	} 


	/**
	 * 方法  :  更新相关系统数据库 
	 * @param context 
	 * @param paths 
	 */
	public static void updataSystemSql(final Context context,final String[] paths) {
		// A null mime-type array lets the media scanner infer types from file extensions; the
		// completion callback does nothing.
		MediaScannerConnection.scanFile(context,
				paths, null, new MediaScannerConnection.OnScanCompletedListener() {  
					public void onScanCompleted(String path, Uri uri) {  

					}  
				});  
	}

	/**
	 * 方法  : 获取apk程序版本信息 
	 * @param context  
	 * @param apkPath   apk位置  
	 */
	public static String getApkVersionInfo(Context context,String apkPath){   
		PackageManager pm = context.getPackageManager();   
		// getPackageArchiveInfo returns null for a file it cannot parse, and reading versionName
		// then throws to the caller.
		PackageInfo pi = pm.getPackageArchiveInfo(apkPath,PackageManager.GET_ACTIVITIES);   
		return pi.versionName; 

	}  

	/**
	 * 方法  : 根据包名，获取apk程序名称 
	 * @param context 
	 * @param packagename
	 * @return
	 */
	public static String getApkNameInfoFromPackageName(Context context,String packagename) {
		// Returns null when the package is not installed, since the lookup exception is swallowed.
		String NameInfo=null;
		try {	   
			PackageManager pm = context.getPackageManager(); 	   
			ApplicationInfo aInfo = pm.getApplicationInfo(packagename,PackageManager.GET_META_DATA);   
			NameInfo=pm.getApplicationLabel(aInfo).toString();
		} catch (Exception e) {
		}
		return NameInfo;
	}

	/**
	 * 方法  : 获取apk程序名称 
	 * @param context  
	 * @param apkPath   apk位置  
	 */

	public static String getApkName(Context context,String apkPath){ 
		String NameInfo=null;
		try {
			PackageManager pm= context.getPackageManager(); 
			PackageInfo pi = pm.getPackageArchiveInfo(apkPath, 0); 
			// Pointing both source paths at the archive lets loadLabel read the label from the
			// uninstalled APK's own resources; any failure gives null.
			pi.applicationInfo.sourceDir = apkPath;//取得原包的路径 
			pi.applicationInfo.publicSourceDir = apkPath;//取得公共资源包的路径 
			NameInfo=(String) pi.applicationInfo.loadLabel(pm);
		} catch (Exception e) {
		}
		return NameInfo;
	}

	/**
	 * 方法  : 获取apk程序信息 
	 * @param context  
	 * @param filepath   apk位置  
	 */
	public static String getApkInfo(Context context,String filepath){

		String VersionInfo=getApkVersionInfo(context, filepath);
		String NameInfo=getApkName(context, filepath);   
		// Gives "Name   ( 1.2.3 )" when the label loads, and the bare version string otherwise.
		if(NameInfo!=null){
			VersionInfo=NameInfo+"   ( "+VersionInfo+" )";
		}


		return VersionInfo;
	}


	/**
	 * 方法  : 获取apk程序icon 
	 * @param context  
	 * @param filepath   apk位置  
	 */
	public static Drawable loadApkFileIcon(Context context, String filepath) {  
		Drawable micon=null;
		if(context!=null&&filepath!=null){	
			micon=null;
			PackageManager pm = context.getPackageManager();  

			PackageInfo pInfo = pm.getPackageArchiveInfo(filepath, PackageManager.GET_ACTIVITIES);  

			if (pInfo!=null) {  
				ApplicationInfo aInfo = pInfo.applicationInfo;  
				if (aInfo!=null) {  
					// The same source-path setting as getApkName lets loadIcon read the icon from
					// the archive file.
					aInfo.publicSourceDir = filepath;  
					aInfo.sourceDir = filepath;  
					try {
						micon=aInfo.loadIcon(pm);
						if(micon!=null){
							File thumbFile = new File(ResourceManager.TEMP_PATH + "/" + Util.md5(filepath));
							// The PNG is written only when no cached copy exists under the md5
							// key, and the bitmap is recycled once saved.
							if(!thumbFile.exists()) {
								Bitmap bmpBitmap =drawableToBitmap(micon);
								saveBitmap_forPNG(bmpBitmap, Util.md5(filepath));
								bmpBitmap.recycle();
							}
						}

					} catch (Exception e) {

					}  
					// The label and version text is stored for this path even when loading the
					// icon failed.
					ApkInfo apkInfo=new ApkInfo();
					apkInfo.apkInfo=getApkInfo(context, filepath);
					ResourceManager.apkicon_maps.put(filepath, apkInfo);
				}  
			}  
		}
		return micon;  
	} 

	/**
	 * 方法  : 检测已安装的应用程序中 是否包含某个应用程序 
	 * @param context
	 * @param filePath
	 * @return
	 */
	public static boolean isAppInstalled(Context context, String filePath) {   
		// Returns true only when an installed package with the archive's name has the same
		// versionCode. getPackageInfo throws when the package is absent, which gives false. Each
		// matching entry in the loop overwrites the result, so the last match decides.
		boolean installed = false;   
		PackageManager packageManager = context.getPackageManager(); 
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath,PackageManager.GET_ACTIVITIES);  
		if(packageInfo==null){
			return installed;
		}
		String packageName=packageInfo.packageName;
		int versionCode=packageInfo.versionCode;
		try {  
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);  
			List<PackageInfo> pakageinfos = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES); 

			for (PackageInfo pi : pakageinfos) { 
				String pi_packageName=pi.packageName;
				int pi_versionCode=pi.versionCode;
				if(packageName.equals(pi_packageName)){
					if(versionCode==pi_versionCode){
						installed=true;
					}else if(versionCode!=pi_versionCode){
						installed=false;
					}
				}
			} 
		} catch (Exception e) {  
			installed = false;   
		}  
		return installed;   
	} 


}
