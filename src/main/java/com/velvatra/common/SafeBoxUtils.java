/*
 * Moves files into and out of a hidden box folder in three modes, each recorded through
 * DB.instance() with an encrypt value. Mode 1 copies content through EncryptInputStream. Mode 0
 * saves the file's head aside, then overwrites it with a cover file. Mode 2 only renames. Stored
 * files are named by the MD5 of their original path under the root getRootPath picks. restoreFile
 * uses each child's encrypt value to pick the matching undo method. A listener must be set before
 * any file is handled, and cancel stops the streaming loops between chunks.
 */
package com.velvatra.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class SafeBoxUtils {
	private Context mContext;
	/**
	 * Set by cancel, possibly from another thread, and checked before each 1024-byte chunk;
	 * volatile makes the change visible to the copying thread. Nothing resets it, so a cancelled
	 * instance stays cancelled.
	 */
	private volatile boolean isthreadcanceled = false;
	/**
	 * Called without a null check for every chunk or moved file, so it must be set before any file
	 * work.
	 */
	private IntoBoxListener intoBoxListener;


	public SafeBoxUtils(Context context) {
		mContext = context;
	}

	/**
	 * 普通加密
	 * @param file
	 * @param parentPath  新的父目录
	 */
	public void changeFileToBox(File file, String parentPath) throws Exception {
		// Null input does nothing. A directory recurses into its children first, passing its own
		// path as their parent, and is recorded with type 1 only after them. A directory whose
		// listing returns null is skipped without a record.
		if (file != null) {
			SafeBoxFile boxFile = new SafeBoxFile();
			String name = Util.md5(file.getAbsolutePath());
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files == null)
					return;
				for (int i = files.length - 1; i >= 0; i--) {
					changeFileToBox(files[i], file.getAbsolutePath());
				}
				boxFile.name = name;
				boxFile.path = file.getAbsolutePath();
				boxFile.parentpath = parentPath;
				boxFile.type = 1;
				boxFile.encrypt = 1;
				DB.instance().addBox(boxFile);
				Util.removefile(file);
				file.delete();
			} else {
				// 此处判断一下是那个外置卡
                String rootpath = getRootPath(file);
                // The encrypted copy goes to the box root under the MD5 name, so the same source
                // path always maps to the same box file.
                String newFilePath = rootpath+"/"+name;
                try{
					FileInputStream in = new FileInputStream(file.getAbsolutePath());
					EncryptInputStream encryptIn = new EncryptInputStream(in);
					FileOutputStream out = new FileOutputStream(newFilePath);
					byte buff[] = new byte[1024];

                    int len = encryptIn.read(buff);
					// Each chunk is written and then reported with its byte count; a cancel stops
					// the loop after the current chunk.
					while(len != -1 && !isthreadcanceled){
						out.write(buff,0,len);
						intoBoxListener.Progress(len);
						len = encryptIn.read(buff);
					}
					in.close();
					encryptIn.close();
					out.close();
					// Only a finished copy is recorded and its original removed. On cancel the
					// partial copy is deleted and the source is left as it was.
					if(!isthreadcanceled){
						boxFile.name = name;
						boxFile.path = file.getAbsolutePath();
						boxFile.parentpath = parentPath;
						boxFile.filesize = file.length();
						boxFile.type = 0;
						if(Filetype.isVideoType(file)||Filetype.isPhotoType(file))
						{   
							Bitmap icon = Util.getThumb(file.getAbsolutePath());
							
							// When a photo has no cached thumbnail, a downscaled bitmap is saved
							// under the path's MD5 and read back through getThumb.
							if (icon==null&&Filetype.isPhotoType(file)) {
								  try {
									  android.graphics.Bitmap bmp=null;
									  bmp=Util.decodeFile(file, 60);
									  Util.saveBitmap(bmp, Util.md5(file.getAbsolutePath()));
									  icon = Util.getThumb(file.getAbsolutePath());
								  } catch (Exception e) {	
									e.printStackTrace();
								}
							}
							
							boxFile.thumb = icon;
							
						}
						else if(Filetype.isApkType(file))
						{
							Drawable dr=Util.loadApkFileIcon(mContext, file.getAbsolutePath());
							if(dr!=null)
							   boxFile.thumb=Util.drawableToBitmap(dr);
						}
						
						DB.instance().addBox(boxFile);
						Util.removefile(file);
						file.delete();
						// Removing the MediaStore row keeps the gallery from listing a file that
						// no longer exists at its path.
						deleteMediaStoreInfo(file);
					}
					else{
						if(new File(newFilePath).exists()){
							new File(newFilePath).delete();
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					throw e;
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
	}
	
	 public void Quick_changeFileToBox(File file,String parentPath) throws Exception
	    {   
	    	SafeBoxFile boxFile= new SafeBoxFile();
	    	String name=Util.md5(file.getAbsolutePath());
	    	
	    	String rootpath=getRootPath(file);
			
	    	//读取加密头文件
			File coverFile = new File(rootpath+"/youmi_safebox.com.si");
			// The cover file's length sets how many bytes of head are saved and overwritten.
			long length=coverFile.length();
			try {
				int m_len=(int)length;
				
				//存储加密文件
				File newFile=new File(rootpath+"/"+name);
				//存储加密文件的副本
				String restoreFilePath=rootpath+"/"+name+"_e";
				File restoreFile =new File(restoreFilePath);
				//原始文件
				if(file.length() < 2L*m_len){
					throw new EOFException();
				}
				RandomAccessFile mFile = new RandomAccessFile(file, "rw");
				//开始位置
				mFile.seek(0);
				//副本	
				RandomAccessFile restore_File = new RandomAccessFile(restoreFile, "rw");
				byte[] b=new byte[m_len*2];
				//读取原文件前（2*m_len） 个字节的数据.
				mFile.readFully(b);
				//保存到副本
				restore_File.write(b);
				
				mFile.close();
				restore_File.close();
				
				boxFile.name=name;
				boxFile.path=file.getAbsolutePath();
				boxFile.parentpath=parentPath;
				boxFile.filesize=file.length();
				boxFile.type=0; 
				boxFile.encrypt=0; 
				if (Filetype.isVideoType(file)) {		
					Bitmap icon=Util.getThumb(file.getAbsolutePath());
					
					if (icon==null) {
						Bitmap thumb=ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
						if (thumb!=null) {
							icon=ThumbnailUtils.extractThumbnail(thumb, 160, 160);
							thumb.recycle();
						}
						
					}
					boxFile.thumb = icon;	
				}else if (Filetype.isPhotoType(file)) {	
					Bitmap icon=Util.getThumb(file.getAbsolutePath());
					if (icon==null) {
						icon=Util.decodeFile(file, 80);
					}	
					boxFile.thumb = icon;
				}else if (Filetype.isApkType(file)) {
					
					Drawable df=Util.loadApkFileIcon(mContext, file.getAbsolutePath());
					boxFile.thumb=Util.drawableToBitmap(df);
				}
	
				//改名
				// The move comes before the cover goes on, so a move that fails leaves the file whole.
				if (!file.renameTo(newFile)) {
					restoreFile.delete();
					throw new IOException("cannot move " + file);
				}
				// Only the first cover-length bytes of the moved file are overwritten and the rest
				// stays in place; quick_restoreFile later writes the saved head back over them.
				RandomAccessFile mFile1 = new RandomAccessFile(newFile, "rw");
				mFile1.seek(0);			  
			    RandomAccessFile cover = new RandomAccessFile(coverFile, "rw");
			    byte[] cover_b=new byte[(int)cover.length()];				      
			    cover.readFully(cover_b);				      
			    mFile1.write(cover_b);
			    
			    cover.close();
			    mFile1.close();

	    		DB.instance().addBox(boxFile);
				Util.removefile(file);
				// Progress here reports the whole file length in one call rather than per chunk.
				intoBoxListener.Progress(newFile.length());
				deleteMediaStoreInfo(file);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}	
	    }	
	
	 //将文件改名移入保险柜
		public void Rename_changeFileToBox(File file, String parentPath) throws Exception {
			try{
				SafeBoxFile boxFile = new SafeBoxFile();
				String name = Util.md5(file.getAbsolutePath());
				if (file.isDirectory()) {
					File[] files = file.listFiles();
					if (files == null)
						return;
					for (int i = files.length - 1; i >= 0; i--) {
						Rename_changeFileToBox(files[i], file.getAbsolutePath());
					}
					boxFile.name = name;
					boxFile.path = file.getAbsolutePath();
					boxFile.parentpath = parentPath;
					boxFile.type = 1;
					DB.instance().addBox(boxFile);
					Util.removefile(file);
					file.delete();
				} else {
	                String rootpath = getRootPath(file);
					File newFile = new  File(rootpath+"/"+name);
					// renameTo only moves within one file system. If it fails, nothing is recorded
					// or reported and no exception is thrown, so the file stays where it was.
					boolean isCutSucc =file.renameTo(newFile);
					if(isCutSucc){
						boxFile.name = name;
						boxFile.path = file.getAbsolutePath();
						boxFile.parentpath = parentPath;
						boxFile.filesize = newFile.length();
						boxFile.type = 0;
						boxFile.encrypt=2;
						// The video check uses the original path's extension, while the thumbnail
						// is built from the moved file.
						if (Filetype.isVideoType(file)) {
							Bitmap icon=Util.getThumb(file.getAbsolutePath());
							if(icon==null){
								 Bitmap thumb =  ThumbnailUtils.createVideoThumbnail(newFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);// 获得视频缩略图
								 if(thumb!=null){
								   icon = ThumbnailUtils.extractThumbnail(thumb, 160, 160);
								 thumb.recycle();
								 }
							}
							boxFile.thumb = icon;
						}
						else if (Filetype.isApkType(file)) {
							Drawable df=Util.loadApkFileIcon(mContext, newFile.getAbsolutePath());
							boxFile.thumb=Util.drawableToBitmap(df);
						}
						DB.instance().addBox(boxFile);
						Util.removefile(file);
						intoBoxListener.Progress(newFile.length());
						deleteMediaStoreInfo(file);
					}
				}
				
			}catch (Exception e) {
				throw e;
			}
		}
		
		//将文件改名移出保险柜

		   public void Rename_restoreFile(SafeBoxFile file)  throws Exception{
				if(file != null){	
					try{
					// The directory is recreated first, then each child recorded under its path is
					// restored by rename, and finally the directory record is dropped. mkdir
					// creates only the last path level.
					if(file.type == 1){
						File dir = new File(file.path);
						dir.mkdir();
						

						ArrayList<SafeBoxFile> files = new ArrayList<SafeBoxFile>();
						DB.instance().queryBoxFiles(files,file.path);
						for(int i = 0; i< files.size();i++)
							Rename_restoreFile(files.get(i));
				
						DB.instance().deleteBox(file.id);
					}else{
						//因为导入有可能是sd卡1也有可能是sd卡2 所以最好判断一下
						String rootpath = getRootPath(file);
						File oldFile =new File(rootpath+"/"+file.name);
						File newFile = new File(file.path);
						
						boolean isCutSucc = oldFile.renameTo(newFile);
						// The record is kept when the move back fails, so the entry still shows in
						// the box.
						if(isCutSucc){
							DB.instance().deleteBox(file.id);
							intoBoxListener.Progress(newFile.length());
						}
					}
				}catch (Exception e) {
					throw e;
				}
				
				}
			}
	    
	//取消保险柜加密
	public void restoreFile(SafeBoxFile file) throws Exception {
		if(file != null){
			
			if(file.type == 1){
				File dir = new File(file.path);
				dir.mkdirs();

				ArrayList<SafeBoxFile> files = new ArrayList<SafeBoxFile>();
				DB.instance().queryBoxFiles(files,file.path);
				for(int i = 0; i< files.size();i++){
					// Children of one directory may have been stored in different modes, so each
					// is undone by the method matching its encrypt value.
					if(files.get(i).encrypt == 1)//普通加密
						restoreFile(files.get(i));
					else if(files.get(i).encrypt == 0) //快速加密
						quick_restoreFile(files.get(i));
					else if(files.get(i).encrypt == 2) //改名加密
						Rename_restoreFile(files.get(i));
				}
	
				DB.instance().deleteBox(file.id);
			}else{
				//因为导入有可能是sd卡1也有可能是sd卡2 所以最好判断一下
				String rootpath = getRootPath(file);
				String oldFilePath =rootpath+"/"+file.name;
				// Falls back to ResourceManager.BOX_PATH when the box file is not under the root
				// that getRootPath chose from the original path.
				if(!new File(oldFilePath).exists()){
					oldFilePath = ResourceManager.BOX_PATH+"/"+file.name;
				}	
				String newFilePath =file.path; 
				File parentdirFile = new File(newFilePath).getParentFile();
				// The original parent may have been deleted when its directory was boxed, so it is
				// recreated before writing.
				if(!parentdirFile.exists()){
					parentdirFile.mkdirs();
				}
				
				FileInputStream in = new FileInputStream(oldFilePath);
				DecryptInputStream decryptIn = new DecryptInputStream(in);
				FileOutputStream out = new FileOutputStream(newFilePath);
				byte buff[] = new byte[1024];
				int len = decryptIn.read(buff);
				while(len != -1 && !isthreadcanceled){
					out.write(buff,0,len);
					intoBoxListener.Progress(len);
					len = decryptIn.read(buff);
				}
				in.close();
				decryptIn.close();
				out.close();
				// On cancel the partial plain copy is removed, while the box file and its record
				// stay.
				if(!isthreadcanceled){
					new File(oldFilePath).delete();
					DB.instance().deleteBox(file.id);
				}else{
					if( new File(newFilePath).exists()){
						new File(newFilePath).delete();
					}
				}
			}

				}
	}
	
	//快速黑文件取消加密
    public void quick_restoreFile(SafeBoxFile file)throws Exception{
    	if(file != null){
			if(file.type == 1){
				File dir = new File(file.path);
				dir.mkdir();
				

				ArrayList<SafeBoxFile> files = new ArrayList<SafeBoxFile>();
				DB.instance().queryBoxFiles(files,file.path);
				for(int i = 0; i< files.size();i++)
					quick_restoreFile(files.get(i));
		
				DB.instance().deleteBox(file.id);
			}else{
				//因为导入有可能是sd卡1也有可能是sd卡2 所以最好判断一下
				String rootpath = getRootPath(file);
				File oldFile =new File(rootpath+"/"+file.name);
				// Writes the saved head back at offset 0, covering the cover bytes as well. It
				// then renames the file to its original path and deletes the backup.
				RandomAccessFile old_File = new RandomAccessFile(oldFile, "rw");
				old_File.seek(0);
				File restoreFile =new File(rootpath+"/"+file.name+"_e");//复原前保存的备份
				RandomAccessFile restore_File = new RandomAccessFile(restoreFile ,"rw");
				int len = (int)restore_File.length();
				byte[] b =new byte[len];
				restore_File.readFully(b);//读取
				old_File.write(b);//保存到文件

				restore_File.close();
				old_File.close();
				
				File newFile = new File(file.path);
				oldFile.renameTo(newFile);
				restoreFile.delete();
				DB.instance().deleteBox(file.id);
				intoBoxListener.Progress(newFile.length());
				
	    }
    	}
	}
	
	//取消线程
	public void cancel(){
        isthreadcanceled=true;
	}
	public interface IntoBoxListener{
		void Progress(long len);
		
	}

	public void setIntoBoxListener(IntoBoxListener intoBoxListener) {
		this.intoBoxListener = intoBoxListener;
	}
	/**
	 * Defaults to the first storage root. With two or more roots, a path containing the second
	 * root's text selects that root's .filemasterBox instead. Matching is by substring and the
	 * first root is checked first.
	 */
	public String getRootPath(File file){
		String rootpath = ResourceManager.ExternalStoragepaths.get(0)+"/.filemasterBox";
		if(ResourceManager.ExternalStoragepaths.size() > 1){
			if(file.getAbsolutePath().contains(ResourceManager.ExternalStoragepaths.get(0)) ){
				rootpath = ResourceManager.ExternalStoragepaths.get(0)+"/.filemasterBox";
			}else if(file.getAbsolutePath().contains(ResourceManager.ExternalStoragepaths.get(1))){
				rootpath = ResourceManager.ExternalStoragepaths.get(1)+"/.filemasterBox";
			}
		}
		return rootpath;
	}
	
	/**
	 * Makes the same choice as the File version, based on the recorded original path.
	 */
	public String getRootPath(SafeBoxFile file){
		String rootpath = ResourceManager.ExternalStoragepaths.get(0)+"/.filemasterBox";
		if(ResourceManager.ExternalStoragepaths.size() > 1){
			if(file.path.contains(ResourceManager.ExternalStoragepaths.get(0)) ){
				rootpath = ResourceManager.ExternalStoragepaths.get(0)+"/.filemasterBox";
			}else if(file.path.contains(ResourceManager.ExternalStoragepaths.get(1))){
				rootpath = ResourceManager.ExternalStoragepaths.get(1)+"/.filemasterBox";
			}
		}
		return rootpath;
	}
	
	//delete media store info by file path 
	public void deleteMediaStoreInfo(File file){
		
		// Deletes the MediaStore row whose DATA column equals the absolute path, from the video,
		// image or audio table according to the file type. Files of other types are left alone.
		if ( Filetype.isVideoType(file)){
			String[] cols = { file.getAbsolutePath() };
			mContext.getContentResolver().delete(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Video.Media.DATA + " = ?", cols);
		}else if(Filetype.isPhotoType(file)){
			String[] cols = { file.getAbsolutePath() };
			mContext.getContentResolver().delete(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.Media.DATA + " = ?", cols);
		}else if(Filetype.isMusicType(file)){
			String[] cols = { file.getAbsolutePath() };
			mContext.getContentResolver().delete(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Audio.Media.DATA + " = ?", cols);
		}
		
	}
	
}
