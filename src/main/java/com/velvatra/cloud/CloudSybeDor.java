/*
 * Implements the cloud interface for one storage service through its SDK's KPManager, as a lazily
 * created singleton. The constructor restores a saved token and secret while their stored expiry
 * is still ahead; otherwise the SDK starts without credentials. Login opens the SDK login screen,
 * and a broadcast receiver stores the returned credentials for 30 days. Browsing tracks a current
 * folder path plus a stack of parent paths. Each query refills the raw SDK list, sorts it and
 * rebuilds the CloudFile list that getFiles returns. SDK callbacks report only by sending messages
 * to one Handler, which calls the single stored auth or operation listener.
 */
package com.velvatra.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import cn.sybedor.android.sdk.KPManager;
import cn.sybedor.android.sdk.net.KPCallback;
import cn.sybedor.android.sdk.net.KPCallbackAdapter;
import cn.sybedor.android.sdk.net.KPException;
import cn.sybedor.android.sdk.ui.KPLoginView;
import cn.sybedor.client.model.SybedorFile;

import com.velvatra.common.CloudFile;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Thumb;
import com.velvatra.common.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Stack;

/**
 * SybeDor Cloud Implement
 *
 */
public class CloudSybeDor  implements CloudInterface{
	/**
	 * Created by the first instance() call; later calls get the same object whatever context they
	 * pass.
	 */
	private static CloudSybeDor _instance = null; 
	Context mContext = null;
	/**
	 * Set when credentials are loaded or received. isLogin() also checks the expiry, so this flag
	 * alone is not enough.
	 */
	boolean isLogin = false;
	CloudAuthListener authListener = null;
	/**
	 * Only one operation listener is held: each operation method replaces it, and the Handler
	 * reports to whichever is current when a message arrives.
	 */
	CloudOperationListener operationListener = null;

	/**
	 * Expiry in milliseconds since the epoch; 0 when nothing is stored.
	 */
	long expiredTime = 0;
	/**
	 * Raw entries of the current folder in sorted order. listFile indexes this list by position,
	 * so positions match downloadPaths, which is built from it in the same order.
	 */
	ArrayList<SybedorFile> files = new ArrayList<SybedorFile>();
	ArrayList<CloudFile> downloadPaths = new ArrayList<CloudFile>();
	/**
	 * The root is "/"; a subfolder path ends in "/", e.g. "/docs/pics/", so a name can be appended
	 * directly.
	 */
	private String mCurrentFolderId;
	private Stack<String> mPrevFolderIds = new Stack<String>();
	/**
	 * 401 selects upnameSort in updateSort; it is reapplied after every query.
	 */
	private int curSortType = 401;
	/**
	 * Written on SDK callback threads and read by the Handler when it handles PROGRESS_UPDATE.
	 */
	private long current = 0;
	private long total = 0;
	
	private final String KEY_SYBEDOR_TOKEN = "KEY_SYBEDOR_TOKEN";
	private final String KEY_SYBEDOR_SECRET = "KEY_SYBEDOR_SECRET";
	private final String KEY_SYBEDOR_EXPIRED = "KEY_SYBEDOR_EXPIRED";
	
	protected final int Auth_SUCC = 0;
	protected final int Auth_FAILED = 1;
	protected final int OPERATION_SUCC = 2;
	protected final int OPERATION_FAILED = 3;
	protected final int PROGRESS_UPDATE = 4;
	protected final int THUMB_SUCC = 5;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so
	 * listeners and ImageView updates run on that thread, which must have a Looper.
	 */
	protected Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what){
			case Auth_SUCC:
				if(authListener!=null)authListener.onAuthComplete();
				
				// onReceive already unregisters kpReceiver, and unregisterReceiver throws when the
				// receiver is not registered, so the exception is swallowed.
				try{
					mContext.unregisterReceiver(kpReceiver);
				}catch(Exception e){}
			break;
			case Auth_FAILED:
				if(authListener!=null)authListener.onAuthError();
				
				try{
					mContext.unregisterReceiver(kpReceiver);
				}catch(Exception e){}
			break;
			case OPERATION_SUCC:
				if(operationListener!=null)operationListener.onComplete();
			break;
			case OPERATION_FAILED:
				if(operationListener!=null)operationListener.onError();
			break;
			case PROGRESS_UPDATE:
				if(operationListener!=null)operationListener.onProgress(current, total);
			break;
			case THUMB_SUCC:
				// Carries the view and bitmap that getThumb's network callback paired together.
				Thumb thumb = (Thumb) msg.obj;
				if(thumb.imageView!=null && thumb.bitmap!=null){
					thumb.imageView.setImageBitmap(thumb.bitmap);
				}
			break;
			}
		}
	};
	
	public CloudSybeDor(Context _context) {
		mContext = _context;
		
		//init sybedor token
		SharedPreferences preference = mContext.getSharedPreferences("SYBEDOR", Context.MODE_PRIVATE);
		// A default of 0 is never in the future, so a missing entry falls through to the
		// unauthenticated init.
		expiredTime = preference.getLong(KEY_SYBEDOR_EXPIRED, 0);
		if(expiredTime>System.currentTimeMillis()){
			String token = preference.getString(KEY_SYBEDOR_TOKEN, "");
			String screct = preference.getString(KEY_SYBEDOR_SECRET, "");
			
			// Both values must be non-empty; otherwise the SDK is initialised without credentials
			// below.
			if(token.length()>0 && screct.length()>0){
				KPManager.init("YOUR_SYBEDOR_APP_KEY", "YOUR_SYBEDOR_APP_SECRET", token, screct);
				isLogin = true;
				// Returning here skips the unauthenticated init that follows.
				return;
			}
		}
		
		KPManager.init("YOUR_SYBEDOR_APP_KEY", "YOUR_SYBEDOR_APP_SECRET");
	}
	
	public static CloudSybeDor instance(Context _context) {
		if(_instance==null){
			_instance = new CloudSybeDor(_context);
		}
		return _instance;
	}
	
	/**
	 * Returns the text after the last '/'. With no slash, lastIndexOf gives -1 and the whole
	 * string comes back. Example: "/a/b.txt" gives "b.txt".
	 */
	private String getNameByPath(String path){
		if(path==null)return null;
		int pos = path.lastIndexOf('/');
		return path.substring(pos+1);
	}

	@Override
	public ArrayList<CloudFile> getFiles() {
		return downloadPaths;
	}

	/**
	 * Always returns null; the image is set on imageView directly. A cached file is decoded on the
	 * calling thread. Otherwise a 120x120 thumbnail is fetched, saved as JPEG quality 80, and set
	 * later through the Handler. An index past the list does nothing.
	 */
	@Override
	public Bitmap getThumb(int index, final ImageView imageView) {
		//cache
		if(index<downloadPaths.size()){
			final CloudFile file = downloadPaths.get(index);
			// The cache file is named by the MD5 of the remote path, so the same path always maps
			// to the same file under TEMP_PATH.
			String localName = Util.md5(file.path);
			final String localPathString = ResourceManager.TEMP_PATH+"/"+localName;
			
			//load thumb from local
			final File localFile = new File(localPathString);
			if(localFile.exists()){
				Bitmap bm = BitmapFactory.decodeFile(localPathString);
				imageView.setImageBitmap(bm);
			}
			//load thumb from network
			else{
				KPManager.getOpenAPI().thumbnail(120, 120, file.path, new KPCallbackAdapter() {
					
					@Override
					public void onSuccess(Object result) {
						if(result instanceof BitmapDrawable){
							Thumb thumb = new Thumb();
							thumb.imageView = imageView;
							thumb.bitmap = ((BitmapDrawable)result).getBitmap();
							//cache to local
							try {
								if(thumb.bitmap!=null){
									BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(localPathString));
									thumb.bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
									bos.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							//update ui
							Message msg = new Message();
							msg.what = THUMB_SUCC;
							msg.obj = thumb;
							handler.sendMessage(msg);
						}
					}
					
					@Override
					public void onFail(int errorCode, KPException e, String message) {
						// Failure is only logged; the view keeps whatever image it had.
						e.printStackTrace();
					}
				});
			}
		}
		
		return null;
	}
	
	@Override
	public int fromWhere() {
		return 5;
	}

	@Override
	public void finishAuth() {
	}
	
	@Override
	public void login(CloudAuthListener _listener) {
		authListener = _listener;
		
		// The receiver is registered with a permission, so only senders holding it can deliver the
		// auth broadcast. Unregistering first keeps repeated login calls from registering it
		// twice.
		IntentFilter filter = new IntentFilter("action_kp_auth");
		try{
			mContext.unregisterReceiver(kpReceiver);
		}catch(Exception e){}
		mContext.registerReceiver(kpReceiver, filter, "com.velvatra.filemasterlocal.permission.KP_AUTH", null);
		Intent loginIntent = new Intent(mContext, KPLoginView.class);
		mContext.startActivity(loginIntent);
	}

	@Override
	public void logout() {
		// Clears the stored credentials and restarts the SDK without them. Folder path and listing
		// are left as they were.
		SharedPreferences preference = mContext.getSharedPreferences("SYBEDOR", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.remove(KEY_SYBEDOR_EXPIRED);
		editor.remove(KEY_SYBEDOR_TOKEN);
		editor.remove(KEY_SYBEDOR_SECRET);
		editor.commit();
		
		isLogin = false;
		KPManager.init("YOUR_SYBEDOR_APP_KEY", "YOUR_SYBEDOR_APP_SECRET");
	}

	@Override
	public void clear() {
		// After this, pending results still reach the Handler but find no listener, because each
		// case checks for null.
		authListener = null;
		operationListener = null;
	}

	@Override
	public void listFile(final int position, CloudOperationListener _listener) {
		// -1 means go to the root and drop all history. Any other value indexes files; e.g.
		// current "/docs/" with entry "a" pushes "/docs/" and moves to "/docs/a/".
		if (position==-1) {
			mCurrentFolderId = "/";
			mPrevFolderIds.clear();
		} else {
			mPrevFolderIds.push(mCurrentFolderId);
	        final SybedorFile file = files.get(position);
	        mCurrentFolderId = mCurrentFolderId + file.name + "/";
		}

		queryFiles(_listener);
	}
	
	private void queryFiles(CloudOperationListener _listener){
		// Stored before the request so the Handler's OPERATION_SUCC or OPERATION_FAILED reaches
		// this caller.
		operationListener = _listener;
		
		KPManager.getOpenAPI().metadata(mCurrentFolderId, true, new KPCallbackAdapter() {
			
			@Override
			public void onSuccess(Object result) {
				final SybedorFile file = (SybedorFile) result;
				// Called on the SDK's worker thread: the list is refilled on the handler's
				// thread, which reads it, before the success message.
				handler.post(new Runnable() {
					@Override
					public void run() {
						files.clear();
						files.addAll(file.files);
						// Reapplies the last chosen sort, which also rebuilds downloadPaths for
						// getFiles.
						updateSort(curSortType);
					}
				});
				
				handler.sendEmptyMessage(OPERATION_SUCC);
			}
			
			@Override
			public void onFail(int errorCode, KPException e, String message) {
				// The folder path and stack already changed by listFile or returnToParent stay
				// changed after a failed query.
				handler.sendEmptyMessage(OPERATION_FAILED);
			}
		});
        
	}

	@Override
	public boolean returnToParent(CloudOperationListener _listener) {
		// An empty stack means the root, or that no folder was entered yet; false tells the caller
		// nothing was queried.
		if (mPrevFolderIds.isEmpty()) {
            return false;
        } else {
        	mCurrentFolderId = mPrevFolderIds.pop();
        	queryFiles(_listener);
            return true;
        }
	}

	@Override
	public boolean isLogin() {
		// A stored token past its 30-day expiry counts as logged out even while the flag is true.
		return isLogin && expiredTime>System.currentTimeMillis();
	}
	
	@Override
	public void downloadFile(String path, String toPath,
			CloudOperationListener _listener) {
		operationListener = _listener;
		KPManager.getOpenAPI().download(path, new File(toPath), 
				false, new KPCallbackAdapter() {
					
					@Override
					public void onSuccess(Object result) {
						// A canceled download sends no success, but a failure is still reported.
						if(operationListener!=null && !operationListener.isCanceled){
							handler.sendEmptyMessage(OPERATION_SUCC);
						}
					}
					
					@Override
					public boolean onProgress(long _current, long _total) {
						// Once the listener is canceled, false is handed back to the SDK, and no
						// progress is stored or sent.
						if(operationListener!=null && operationListener.isCanceled){
							return false;
						}
						
						current = _current;
						total = _total;
						handler.sendEmptyMessage(PROGRESS_UPDATE);
						return true;
					}
					
					@Override
					public void onFail(int errorCode, KPException e, String message) {
						handler.sendEmptyMessage(OPERATION_FAILED);
					}
				});
	}

	@Override
	public void rename(String path, String name,
			CloudOperationListener _listener) {
		int pos = path.lastIndexOf('/');
		// Keeps the folder part and swaps the last segment: "/docs/a.txt" with "b.txt" gives
		// "/docs/b.txt". A path with no slash becomes just the new name.
		String newPath = path.substring(0, pos+1)+name;
		operationListener = _listener;
		KPManager.getOpenAPI().move(path, newPath, new KPCallbackAdapter() {
			
			@Override
			public void onSuccess(Object result) {
				handler.sendEmptyMessage(OPERATION_SUCC);
			}
			
			@Override
			public boolean onProgress(long _current, long _total) {
				current = _current;
				total = _total;
				handler.sendEmptyMessage(PROGRESS_UPDATE);
				return true;
			}
			
			@Override
			public void onFail(int errorCode, KPException e, String message) {
				handler.sendEmptyMessage(OPERATION_FAILED);
			}
		});
	}

	@Override
	public void moveFile(OFile cloudFile, CloudOperationListener _listener) {
		operationListener = _listener;
		String name = cloudFile.name;
		// The target is the current folder with the same name. If the source is already there, no
		// request is made and success is reported after 1000 ms.
		final String newPath = mCurrentFolderId + name;
		if (cloudFile.path.equals(newPath)) {
			handler.sendEmptyMessageDelayed(OPERATION_SUCC, 1000);
        }else{
			KPManager.getOpenAPI().move(cloudFile.path, newPath, new KPCallbackAdapter() {
				
				@Override
				public void onSuccess(Object result) {
					handler.sendEmptyMessage(OPERATION_SUCC);
				}
				
				@Override
				public boolean onProgress(long _current, long _total) {
					current = _current;
					total = _total;
					handler.sendEmptyMessage(PROGRESS_UPDATE);
					return true;
				}
				
				@Override
				public void onFail(int errorCode, KPException e, String message) {
					handler.sendEmptyMessage(OPERATION_FAILED);
				}
			});
        }
	}
	
	@Override
	public void reQueryFile(CloudOperationListener _listener) {
		queryFiles(_listener);
	}

	@Override
	public void deleteFile(String path, CloudOperationListener _listener) {
		operationListener = _listener;
		KPManager.getOpenAPI().delete(path, new KPCallbackAdapter() {
			
			@Override
			public void onSuccess(Object result) {
				handler.sendEmptyMessage(OPERATION_SUCC);
			}
			
			@Override
			public void onFail(int errorCode, KPException e, String message) {
				handler.sendEmptyMessage(OPERATION_FAILED);
			}
		});
	}
	
	@Override
	public void uploadFile(File file, CloudOperationListener _listener) {
		operationListener = _listener;
		// Total is set once from the local file size, so the upload progress callback only updates
		// current.
		total = file.length();
		// The remote path is the current folder plus the local file name, e.g. "/docs/" + "x.jpg".
		KPManager.getOpenAPI().upload(mCurrentFolderId+file.getName(), file, new KPCallback() {
			
			@Override
			public void onSuccess(Object result) {
				if(operationListener!=null && !operationListener.isCanceled){
					handler.sendEmptyMessage(OPERATION_SUCC);
				}
			}
			
			@Override
			public boolean onProgress(long _current, long _total) {
				if(operationListener!=null && operationListener.isCanceled){
					return false;
				}
				
				current = _current;
				handler.sendEmptyMessage(PROGRESS_UPDATE);
				return true;
			}
			
			@Override
			public void onFail(int errorCode, KPException e, String message) {
				handler.sendEmptyMessage(OPERATION_FAILED);
			}
		});
	}

	@Override
	public void copyFile(final OFile cloudFile,
			CloudOperationListener _listener) {
		operationListener = _listener;
		String name = cloudFile.name;
		final String newPath = mCurrentFolderId + name;
		// Copying onto its own path is skipped and reported as success after 1000 ms, the same as
		// moveFile.
		if (cloudFile.path.equals(newPath)) {
			handler.sendEmptyMessageDelayed(OPERATION_SUCC, 1000);
        }else{
			KPManager.getOpenAPI().copy(cloudFile.path, newPath, new KPCallbackAdapter() {
				
				@Override
				public void onSuccess(Object result) {
					handler.sendEmptyMessage(OPERATION_SUCC);
				}
				
				@Override
				public boolean onProgress(long _current, long _total) {
					current = _current;
					total = _total;
					handler.sendEmptyMessage(PROGRESS_UPDATE);
					return true;
				}
				
				@Override
				public void onFail(int errorCode, KPException e, String message) {
					handler.sendEmptyMessage(OPERATION_FAILED);
				}
			});
        }
	}

	@Override
	public void updateSort(int sort) {
		// Stored so queryFiles can reapply it. An unknown code leaves the order unchanged, but the
		// list is still rebuilt below.
		curSortType = sort;
		switch (sort) {
		case 401:
			SybeDorComparator.upnameSort(files);
			break;
		case 402:
			SybeDorComparator.downnameSort(files);
			break;

		case 403:
			SybeDorComparator.uptypeSort(files);
			break;
		case 404:
			SybeDorComparator.downtypeSort(files);
			break;

		case 405:
			SybeDorComparator.upsizeSort(files);
			break;
		case 406:
			SybeDorComparator.downsizeSort(files);
			break;

		case 407:
			SybeDorComparator.downdateSort(files);
			break;
		case 408:
			SybeDorComparator.updateSort(files);
			break;

		default:
			break;
		}
		
		// Rebuilt from scratch so getFiles matches files index for index; each wrapper takes the
		// current folder path.
		downloadPaths.clear();
		for(int i=0; i<files.size(); i++){
			SybedorFile kFile = files.get(i);
			CloudFile cFile = new CloudFile(mCurrentFolderId, kFile);
			downloadPaths.add(cFile);
		}
	}
	
	@Override
	public void creatFolder(String name, CloudOperationListener _listener) {
		operationListener = _listener;
		
		// The folder is created inside the current folder, which already ends in "/".
		String newPath = mCurrentFolderId+name;
		KPManager.getOpenAPI().createFolder(newPath, new KPCallbackAdapter(){

			@Override
			public void onSuccess(Object result) {
				handler.sendEmptyMessage(OPERATION_SUCC);
			}

			@Override
			public void onFail(int errorCode, KPException e, String message) {
				handler.sendEmptyMessage(OPERATION_FAILED);
			}});
	}

	@Override
	public String getCurrentFolderName() {
		String name = null;
        // Null or "/" gives a fixed root title. Otherwise the trailing slash is cut and the last
        // segment kept: "/docs/pics/" gives "pics".
        if (mCurrentFolderId == null || "/".equals(mCurrentFolderId)) {
            name = "金山快盘";
        } else {
            name = mCurrentFolderId;
            if (name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
            name = getNameByPath(name);
        }
        return name;
	}
	
	@Override
	public void cancelCurrentOP() {
		// Only sets the flag. The download and upload callbacks check it, but the other operations
		// ignore it.
		if(operationListener!=null){
			operationListener.isCanceled = true;
		}
	}

	private BroadcastReceiver kpReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sent by the SDK login screen after a successful login; the values are stored as
			// given.
			final String oauth_token = intent.getStringExtra("kp_access_token");
			final String oauth_secret = intent.getStringExtra("kp_access_secret"); 

			SharedPreferences preference = mContext.getSharedPreferences("SYBEDOR", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			editor.putString(KEY_SYBEDOR_TOKEN, oauth_token);
			editor.putString(KEY_SYBEDOR_SECRET, oauth_secret);
			Calendar cal = Calendar.getInstance();
			// The expiry is computed locally as 30 days from now; it is not read from the service.
			cal.add(Calendar.DATE, 30);
			expiredTime = cal.getTimeInMillis();
			editor.putLong(KEY_SYBEDOR_EXPIRED, expiredTime);
			editor.commit();

			// Unregistered here, so the later unregister in the Auth_SUCC case throws and is
			// ignored.
			mContext.unregisterReceiver(kpReceiver);
			isLogin = true;
			// Routed through the Handler so onAuthComplete runs on the Handler's thread.
			handler.sendEmptyMessage(Auth_SUCC);
		} 
	};
}
