/*
 * Connects the app's cloud browser to Box storage through CloudInterface, with one shared instance
 * per process. The auth token and its expiry are kept in shared preferences, and the folder being
 * browsed is tracked by a current id plus a stack of earlier ids. A listing loads one level of the
 * account tree into boxObjs, sorts it, and copies it into downloadPaths as CloudFile entries.
 * Callers pick entries from downloadPaths by position or by path. Each asynchronous Box callback
 * posts a message to the handler, which passes success, failure, progress or a finished thumbnail
 * to the most recently stored listener. Upload, move, copy and folder creation all target
 * mCurrentFolderId, which listFile sets.
 */
package com.velvatra.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.box.androidlib.Box;
import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.DAO.DAO;
import com.box.androidlib.ResponseListeners.CopyListener;
import com.box.androidlib.ResponseListeners.CreateFolderListener;
import com.box.androidlib.ResponseListeners.DeleteListener;
import com.box.androidlib.ResponseListeners.FileDownloadListener;
import com.box.androidlib.ResponseListeners.FileUploadListener;
import com.box.androidlib.ResponseListeners.GetAccountTreeListener;
import com.box.androidlib.ResponseListeners.LogoutListener;
import com.box.androidlib.ResponseListeners.MoveListener;
import com.box.androidlib.ResponseListeners.RenameListener;
import com.box.androidlib.Utils.Cancelable;
import com.box.androidlib.activities.BoxAuthentication;
import com.velvatra.common.CloudFile;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Thumb;
import com.velvatra.common.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

public class CloudBox implements CloudInterface{

	private static CloudBox _instance = null;
	/**
	 * Creates the instance lazily. The context from the first call is kept for the life of the
	 * process, and contexts passed on later calls are ignored.
	 */
	public static CloudBox instance(Context _context) {
		if (_instance == null) {
			_instance = new CloudBox(_context);
		}
		return _instance;
	}
	
	Context mContext = null;
	Box box = null;
	String authToken = null;
	long expiredTime = 0;
	final String APP_KEY_BOX = "YOUR_BOX_API_KEY";
	private static final String HOME_FOLDER = "0";
	
	/**
	 * After updateSort, boxObjs and downloadPaths are parallel lists, so index i in one describes
	 * the same entry as index i in the other.
	 */
	ArrayList<DAO> boxObjs = new ArrayList<DAO>();
	ArrayList<CloudFile> downloadPaths = new ArrayList<CloudFile>();
	/**
	 * Holds the ids of the folders that were entered. returnToParent pops this stack to go back
	 * one level.
	 */
	private Stack<String> mPrevFolderIds = new Stack<String>();
	private String mCurrentFolderId;
	/**
	 * Maps folder ids to display names. Names are recorded when listFile enters a folder and read
	 * by getCurrentFolderName.
	 */
	private HashMap<String, String> nameMaps = new HashMap<String, String>();
	
	/**
	 * Kept so that each fresh listing is sorted the same way as the last one. In updateSort, 401
	 * selects ascending name order.
	 */
	private int curSortType = 401;
	
	/**
	 * Loads any saved token and expiry, so isLogin can report true without a new login.
	 */
	private CloudBox(Context _context) {
		mContext = _context;
		box = Box.getInstance(APP_KEY_BOX);
		
		SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null){
			authToken = prefs.getString(AUTH_TOKEN_KEY_BOX, null);
			expiredTime = prefs.getLong(EXPIRED_KEY_BOX, 0);
		}
	}
	
	public ArrayList<CloudFile> getFiles(){
		return downloadPaths;
	}
	
	/**
	 * Thumbnails are cached in TEMP_PATH under the md5 of the file id. A cached file that decodes
	 * is shown at once; otherwise it is downloaded on a background thread and delivered through
	 * THUMB_SUCC. The method always returns null: the bitmap reaches the ImageView directly or
	 * later. Folders and out-of-range indexes do nothing.
	 */
	public Bitmap getThumb(int index, ImageView imageView){
		
		if(index < boxObjs.size()){
			DAO obj = boxObjs.get(index);
			if(obj instanceof BoxFile){
				final BoxFile boxFile = (BoxFile)obj;
				String localName = Util.md5(String.valueOf(boxFile.getId()));
				final String localPathString = ResourceManager.TEMP_PATH + "/" + localName;
				
				File localFile = new File(localPathString);
				// A zero-length file counts as not cached, and so does one that fails to decode;
				// both fall through to a fresh download.
				if(localFile.exists() && localFile.length() > 0 ){
					Bitmap bm = BitmapFactory.decodeFile(localPathString);
					if(bm != null){
						imageView.setImageBitmap(bm);
						return null;
					}
				}
				
				final String source = boxFile.getThumbnail();
				// The download runs off the calling thread. The ImageView is then updated only
				// through the handler, on the handler's thread.
				new Thread(){

					@Override
					public void run() {
						super.run();
						
						try{
							URL url = new URL(source);
							HttpURLConnection httpURLconnection = (HttpURLConnection) url.openConnection();
							httpURLconnection.setRequestMethod("GET");
							httpURLconnection.setReadTimeout(6000);
							
							InputStream inStream = null;
							FileOutputStream out = null;
							try{
								inStream = httpURLconnection.getInputStream();
								out = new FileOutputStream(localPathString);
								byte[] buffer = new byte[1024];
								int len = -1;

								while((len = inStream.read(buffer)) != -1){
									out.write(buffer, 0, len);
								}
							}finally{
								try{
									if(out != null) out.close();
								}finally{
									if(inStream != null) try{ inStream.close(); }catch(IOException e){}
									httpURLconnection.disconnect();
								}
							}
							
							Bitmap bitmap = BitmapFactory.decodeFile(localPathString);
							Thumb thumb = new Thumb();
							thumb.imageView = imageView;
							thumb.bitmap = bitmap;
							Message msg = new Message();
							msg.what = THUMB_SUCC;
							msg.obj = thumb;
							handler.sendMessage(msg);
							
						}catch(Exception ex){
							// The file is deleted on failure so that a partial download is not
							// found by the cache check on the next call.
							try{
							new File(localPathString).delete();
							}catch(Exception e){}
							ex.printStackTrace();
						}
					}
				}.start();
			}
		}
		
		return null;
	}
	
	
	@Override
	public int fromWhere() {
		return 4;
	}

	@Override
	public void finishAuth() {
		SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null){
        	authToken = prefs.getString(AUTH_TOKEN_KEY_BOX, null);
        	expiredTime = prefs.getLong(EXPIRED_KEY_BOX, 0);
        	if(authToken != null && authToken.length() > 0 && expiredTime > System.currentTimeMillis()){
        		handler.sendEmptyMessage(Auth_SUCC);
        	}else{
        		handler.sendEmptyMessage(Auth_FAILED);
        	}
        }
	}
	
	/**
	 * Takes the token from the AUTH_TOKEN extra and stamps a local expiry 30 days from now. For
	 * example, a token stored at time T makes isLogin true until T plus 30 days. commit writes the
	 * change synchronously before the method returns.
	 */
	public static void storeKeys(Activity activity, Intent data) {
		String token = data.getStringExtra("AUTH_TOKEN");
		SharedPreferences prefs = activity.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(AUTH_TOKEN_KEY_BOX, token);
			
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, 30);
			long expiredTime = cal.getTimeInMillis();
			editor.putLong(EXPIRED_KEY_BOX, expiredTime);
			
			editor.commit();
		}
    }
	
	CloudAuthListener authListener = null;
	@Override
	public void login(CloudAuthListener _listener) {
		authListener = _listener;
		Intent intent = new Intent(mContext, BoxAuthentication.class);
        intent.putExtra("API_KEY", APP_KEY_BOX);
        ((Activity)mContext).startActivityForResult(intent, 110);
	}

	@Override
	public void logout() {
		SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null){
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.remove(AUTH_TOKEN_KEY_BOX);
        	editor.commit();
        }
        
		box.logout(authToken, new LogoutListener() {
			@Override
			public void onIOException(IOException e) {
			}
			@Override
			public void onComplete(String status) {
			}
		});
        
        authToken = null;
	}

	@Override
	public void clear() {
		authListener = null;
		operationListener = null;
	}

	@Override
	public void listFile(int position, final CloudOperationListener lisetner) {
		if (position == -1) {
			mCurrentFolderId = HOME_FOLDER;
			mPrevFolderIds.clear();
		} else {
			mPrevFolderIds.push(mCurrentFolderId);
			DAO boxObjecy = boxObjs.get(position);
			if (boxObjecy instanceof BoxFolder) {
				mCurrentFolderId = String.valueOf(((BoxFolder) boxObjecy).getId());
				nameMaps.put(mCurrentFolderId, ((BoxFolder) boxObjecy).getFolderName());
			}
		}
		queryFiles(lisetner);
	}
	
	@Override
	public boolean returnToParent(CloudOperationListener lisetner) {
		// Returns false at the top of the history, so the caller can treat going back from the
		// root its own way.
		if (mPrevFolderIds.isEmpty()) {
			return false;
		}
		mCurrentFolderId = mPrevFolderIds.pop();
		queryFiles(lisetner);
		return true;
	}
	
	private void queryFiles(CloudOperationListener l){
		operationListener = l;
		// "onelevel" asks for the direct children only. Subfolders are added before files, and
		// updateSort then reorders them.
		this.box.getAccountTree(authToken, Long.valueOf(mCurrentFolderId),
				new String[] { "onelevel",
						"show_path_ids",
						"show_path_names" },
				new GetAccountTreeListener() {

					@Override
					public void onIOException(IOException e) {
						handler.sendEmptyMessage(OPERATION_FAILED);
					}

					@Override
					public void onComplete(BoxFolder boxFolder, String status) {
						if (status.equals("listing_ok")) {
							boxObjs.clear();

							Iterator<? extends BoxFolder> foldersIterator = boxFolder
									.getFoldersInFolder().iterator();
							while (foldersIterator.hasNext()) {
								BoxFolder subfolder = foldersIterator.next();
								boxObjs.add(subfolder);
							}
							Iterator<? extends BoxFile> filesIterator = boxFolder
									.getFilesInFolder().iterator();
							while (filesIterator.hasNext()) {
								BoxFile boxFile = filesIterator.next();
								boxObjs.add(boxFile);

							}
							// downloadPaths is rebuilt here, before OPERATION_SUCC, so the
							// listener's onComplete already sees the new entries.
							updateSort(curSortType);
							handler.sendEmptyMessage(OPERATION_SUCC);

						} else {
							handler.sendEmptyMessage(OPERATION_FAILED);
						}
					}

				});

	}
	
	@Override
	public boolean isLogin() {
		return authToken != null && authToken.length() > 0 && expiredTime > System.currentTimeMillis();
	}
	
	CloudOperationListener operationListener = null;
	/**
	 * Shared by upload and download. The handler reads these fields when it forwards
	 * PROGRESS_UPDATE.
	 */
	private long current = 0;
	private long total = 0;
	
	/**
	 * Set only by downloadFile and uploadFile. cancelCurrentOP cancels the most recent of the two.
	 */
	Cancelable cancelable = null;
	@Override
	public void downloadFile(String fileId, String pathString,CloudOperationListener l) {
		operationListener = l;
		
		CloudFile cloudFile = null;
		for(CloudFile _cloudFile : downloadPaths){
			if(_cloudFile.path.equals(fileId)){
				cloudFile = _cloudFile;
				break;
			}
		}
		if(cloudFile != null)
			total = cloudFile.length;
		
		cancelable = box.download(authToken, Long.valueOf(fileId), new File(pathString), null, new FileDownloadListener() {
			
			@Override
			public void onIOException(IOException e) {
				handler.sendEmptyMessage(OPERATION_FAILED);
			}
			@Override
			public void onProgress(long _current) {
				current = _current;
				handler.sendEmptyMessage(PROGRESS_UPDATE);
			}
			
			@Override
			public void onComplete(String status) {
				if(!status.equals("download_ok")){
					handler.sendEmptyMessage(OPERATION_FAILED);
				}else{
					handler.sendEmptyMessage(OPERATION_SUCC);
				}
			}
		});
	}
	
	@Override
	public void rename(String fileId, String name, CloudOperationListener l) {
		operationListener = l;
		
		CloudFile cloudFile = null;
		for(CloudFile _cloudFile : downloadPaths){
			if(_cloudFile.path.equals(fileId)){
				cloudFile = _cloudFile;
				break;
			}
		}
		
		if(cloudFile != null){
			String type = cloudFile.isDirectory ? "folder" : "file";
			box.rename(authToken, type, Long.valueOf(cloudFile.path), name, new RenameListener() {
				
				@Override
				public void onIOException(IOException e) {
					handler.sendEmptyMessage(OPERATION_FAILED);
				}
				
				@Override
				public void onComplete(String status) {
					if(!status.equals("s_rename_node")){
						handler.sendEmptyMessage(OPERATION_FAILED);
					}else{
						handler.sendEmptyMessage(OPERATION_SUCC);
					}
				}
			});
		}
	}

	@Override
	public void moveFile(OFile cloudFile,final CloudOperationListener l) {
		operationListener = l;
		if(cloudFile != null){
			String type = cloudFile.isDirectory ? "folder" : "file";
			box.move(authToken, type, Long.valueOf(cloudFile.path), Long.valueOf(mCurrentFolderId), new MoveListener() {
				
				@Override
				public void onIOException(IOException e) {
					handler.sendEmptyMessage(OPERATION_FAILED);
				}
				
				@Override
				public void onComplete(String status) {
					if(!status.equals("s_move_node")){
						handler.sendEmptyMessage(OPERATION_FAILED);
					}else{
						handler.sendEmptyMessage(OPERATION_SUCC);
					}
				}
			});
		}
	}

	@Override
	public void reQueryFile(CloudOperationListener l) {
		queryFiles(l);
	}

	@Override
	public void deleteFile(String fileId, CloudOperationListener l) {
		operationListener = l;
		
		CloudFile cloudFile = null;
		for(CloudFile _cloudFile : downloadPaths){
			if(_cloudFile.path.equals(fileId)){
				cloudFile = _cloudFile;
				break;
			}
		}
		if(cloudFile != null){
			String type = cloudFile.isDirectory ? "folder" : "file";
			box.delete(authToken, type, Long.valueOf(fileId), new DeleteListener() {
				
				@Override
				public void onIOException(IOException e) {
					handler.sendEmptyMessage(OPERATION_FAILED);
				}
				
				@Override
				public void onComplete(String status) {
					if(!status.equals("s_delete_node")){
						handler.sendEmptyMessage(OPERATION_FAILED);
					}else{
						handler.sendEmptyMessage(OPERATION_SUCC);
					}
				}
			});
		}
	}

	@Override
	public void uploadFile(File file, CloudOperationListener l) {
		operationListener = l;
		// The local file length becomes the progress total for onProgress updates.
		total = file.length();
		cancelable = box.upload(authToken, "upload", file, file.getName(), Long.valueOf(mCurrentFolderId), new FileUploadListener() {
			
			@Override
			public void onIOException(IOException e) {
				handler.sendEmptyMessage(OPERATION_FAILED);
			}
			
			@Override
			public void onProgress(long _current) {
				current = _current;
				handler.sendEmptyMessage(PROGRESS_UPDATE);
			}
			
			@Override
			public void onMalformedURLException(MalformedURLException e) {
				handler.sendEmptyMessage(OPERATION_FAILED);
			}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e) {
				handler.sendEmptyMessage(OPERATION_FAILED);
			}
			
			@Override
			public void onComplete(BoxFile boxFile, String status) {
				// A cancelled upload sends no message at all, so the listener gets neither
				// onComplete nor onError.
				if(status.equals("upload_cancelled")){
				}else if(!status.equals("upload_ok")){
					handler.sendEmptyMessage(OPERATION_FAILED);
				}else{
					handler.sendEmptyMessage(OPERATION_SUCC);
				}
			}
		});
	}

	@Override
	public void copyFile(OFile cloudFile, final CloudOperationListener l) {
		operationListener = l;
		if(cloudFile != null){
			String type = cloudFile.isDirectory ? "folder" : "file";
			box.copy(authToken, type, Long.valueOf(cloudFile.path), Long.valueOf(mCurrentFolderId), new CopyListener() {
				
				@Override
				public void onIOException(IOException e) {
					handler.sendEmptyMessage(OPERATION_FAILED);
				}
				
				@Override
				public void onComplete(String status) {
					if(!status.equals("s_copy_node")){
						handler.sendEmptyMessage(OPERATION_FAILED);
					}else{
						handler.sendEmptyMessage(OPERATION_SUCC);
					}
				}
			});
		}
	}

	@Override
	public void updateSort(int sort) {
		curSortType = sort;
		switch(sort){
		case 401:
			BoxComparator.upnameSort(boxObjs);
			break;
		case 402:
			BoxComparator.downnameSort(boxObjs);
			break;
		case 403:
			BoxComparator.uptypeSort(boxObjs);
			break;
		case 404:
			BoxComparator.downtypeSort(boxObjs);
			break;
		case 405:
			BoxComparator.upsizeSort(boxObjs);
			break;
		case 406:
			BoxComparator.downsizeSort(boxObjs);
			break;
		case 407:
			BoxComparator.downdateSort(boxObjs);
			break;
		case 408:
			BoxComparator.updateSort(boxObjs);
			break;
		}
		downloadPaths.clear();
		for (int i = 0; i < boxObjs.size(); i++) {
			DAO boxObject = boxObjs.get(i);
			CloudFile cFile = new CloudFile(boxObject);
			downloadPaths.add(cFile);
		}
	}

	@Override
	public void creatFolder(String name, CloudOperationListener l) {
		operationListener = l;
		box.createFolder(authToken, Long.valueOf(mCurrentFolderId), name, false, new CreateFolderListener() {
			@Override
			public void onIOException(IOException e) {
				handler.sendEmptyMessage(OPERATION_FAILED);
			}
			@Override
			public void onComplete(BoxFolder boxFolder, String status) {
				if(!status.equals("create_ok")){
					handler.sendEmptyMessage(OPERATION_FAILED);
				}else{
					handler.sendEmptyMessage(OPERATION_SUCC);
				}
			}
		});
	}

	@Override
	public String getCurrentFolderName() {
		if (mCurrentFolderId == null || mCurrentFolderId.equals(HOME_FOLDER)) {
			return "Box";
		} else {
			return nameMaps.get(mCurrentFolderId);
		}
	}
	
	
	@Override
	public void cancelCurrentOP() {
		if(cancelable != null){
			cancelable.cancel();
		}
	}
	
	/**
	 * Consecutive message codes 0 to 5, used by handleMessage to route each event.
	 */
	protected final int Auth_SUCC = 0;
	protected final int Auth_FAILED = Auth_SUCC + 1;
	protected final int OPERATION_SUCC = Auth_FAILED + 1;
	protected final int OPERATION_FAILED = OPERATION_SUCC + 1;
	protected final int PROGRESS_UPDATE = OPERATION_FAILED + 1;
	protected final int THUMB_SUCC = PROGRESS_UPDATE + 1;
	/**
	 * Created with the no-argument constructor, so the handler is bound to the looper of the
	 * thread that built this instance. All listener calls therefore run on that thread.
	 */
	protected Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what){
			case Auth_SUCC:
				if(authListener != null)
					authListener.onAuthComplete();
				break;
			case Auth_FAILED:
				if(authListener != null)
					authListener.onAuthError();
				break;
			case OPERATION_SUCC:
				if(operationListener != null)
					operationListener.onComplete();
				break;
			case OPERATION_FAILED:
				if(operationListener != null)
					operationListener.onError();
				break;
			case PROGRESS_UPDATE:
				if(operationListener != null)
					operationListener.onProgress(current, total);
				break;
			case THUMB_SUCC:
				Thumb thumb = (Thumb)msg.obj;
				// The bitmap can be null when the downloaded file does not decode; in that case
				// the view is left as it is.
				if(thumb.imageView != null && thumb.bitmap != null){
					try{
					thumb.imageView.setImageBitmap(thumb.bitmap);
					}catch(Exception e){}
				}
				break;
			}
		}
	};
	
	/**
	 * The preference file and keys here are shared by the constructor, finishAuth, storeKeys and
	 * logout.
	 */
	private static final String ACCOUNT_PREFS_NAME = "FileMasterBoxInfo";
	private static final String AUTH_TOKEN_KEY_BOX = "AUTH_TOKEN_KEY_BOX";;
	private static final String EXPIRED_KEY_BOX = "EXPIRED_KEY_BOX";
}
