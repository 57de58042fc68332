/*
 * Implements a cloud-storage backend on the Baidu PCS client. Login stores an OAuth access token,
 * and every later network call uses it. Each file operation runs on its own new thread and reports
 * back through the handler, which calls the listener. Browsing keeps the current folder path and a
 * stack of earlier folders. Listing refills the raw entry list, sorts it and rebuilds the
 * CloudFile list the UI reads by index. Only one operation listener is held, so each new operation
 * replaces the previous one's listener.
 */
package com.velvatra.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.baidu.oauth.BaiduOAuth;
import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;
import com.baidu.pcs.BaiduPCSStatusListener;
import com.velvatra.common.CloudFile;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Thumb;
import com.velvatra.common.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class CloudBaidu implements CloudInterface {
	
	private static final String mbApiKey = "YOUR_BAIDU_API_KEY";
	/**
	 * Set by instance() on its first call and reused by every later call.
	 */
	private static CloudBaidu _instance=null;
	/**
	 * Folder path that always ends in '/', so a child path is built by appending a name, e.g.
	 * "/apps/filemaster/" + "a.txt".
	 */
	private String mCurrentFolderId;
	Context mContext=null;
	private BaiduOAuth	oauthClient=null;
	private String mbOauth=null;
	private String mbRootPath=null;
	/**
	 * Raw entries of the last listing; after updateSort they are in the same order as
	 * downloadPaths, so a UI index selects the same entry in both.
	 */
	ArrayList<BaiduPCSActionInfo.PCSCommonFileInfo> PCSfiles=new ArrayList<BaiduPCSActionInfo.PCSCommonFileInfo>();
	ArrayList<CloudFile> downloadPaths= new ArrayList<CloudFile>();
	/**
	 * Folder paths left by descending, popped by returnToParent to walk back up.
	 */
	private Stack<String> mPrevFolderIds = new Stack<String>();
	
	/**
	 * Starts at 401 and is reapplied to each new listing by queryFiles.
	 */
	private int curSortType = 401;
	/**
	 * Progress values written by transfer threads and read when PROGRESS_UPDATE is handled, so a
	 * handled message reports the latest values rather than the ones sent with it.
	 */
	private long current = 0;
	private long total = 0;
	
    CloudAuthListener authListener=null;
    CloudOperationListener operationListener = null;
    
	/**
	 * Message codes dispatched by the handler below; senders pass only the code, and the handler
	 * reads listeners and progress from fields.
	 */
	protected final int Auth_SUCC = 0;
	protected final int Auth_FAILED = 1;
	protected final int OPERATION_SUCC = 2;
	protected final int OPERATION_FAILED = 3;
	protected final int PROGRESS_UPDATE = 4;
	protected final int THUMB_SUCC = 5;
	
	/**
	 * A Handler built with no Looper argument binds to the creating thread's Looper, so listener
	 * callbacks and thumbnail updates run on the thread that built this object.
	 */
	protected Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each case checks for a null listener, so messages arriving after clear() are
			// dropped.
			switch(msg.what){
			case Auth_SUCC:
				if(authListener!=null){
					authListener.onAuthComplete();
				}
				break;
			case Auth_FAILED:
				if(authListener!=null){
					authListener.onAuthError();
				}
				break;
			case OPERATION_SUCC:
				if(operationListener!=null){
					operationListener.onComplete();
				}
				break;
			case OPERATION_FAILED:
				if(operationListener!=null){
					operationListener.onError();
				}
				break;
			case PROGRESS_UPDATE:
				if(operationListener!=null){
					operationListener.onProgress(current, total);
				}
				break;
			case THUMB_SUCC:{
				// THUMB_SUCC carries its Thumb in msg.obj; exceptions from setting the image are
				// swallowed.
				Thumb thumb=(Thumb) msg.obj;
				if(thumb.imageView!=null && thumb.bitmap!=null){
					try{
						thumb.imageView.setImageBitmap(thumb.bitmap);
					}catch(Exception e){}
				}
			}
				break;
			}
		}
	};
	
	public CloudBaidu(Context context)
	{
		mContext=context;
		mbRootPath="/apps/filemaster";
		oauthClient=new BaiduOAuth();
	}
	
	/**
	 * The context of the first call is kept; contexts passed later are ignored.
	 */
	public static CloudBaidu instance(Context context)
	{
		if(_instance==null)
		{
			_instance=new CloudBaidu(context);
		}
		
		return _instance;
	}

	@Override
	public ArrayList<CloudFile> getFiles()
	{
		return downloadPaths;
		
	}
	
	/**
	 * Returns the text after the last '/'. "/a/b" gives "b", a path with no slash is returned
	 * whole, and a trailing slash gives an empty string.
	 */
	private String getNameByPath(String path){
		if(path==null) return null;
		int pos=path.lastIndexOf('/');
		return path.substring(pos+1);
	}
	
	
	/**
	 * Always returns null. A cached bitmap is set on the view at once. Otherwise the bitmap
	 * arrives later through a THUMB_SUCC message.
	 */
	@Override
	public Bitmap getThumb(int index,final ImageView imageView)
	{
		if(index<downloadPaths.size()){
			
			final String path =downloadPaths.get(index).path;
			
			// The cache file name is the md5 of the remote path, so each remote file maps to one
			// fixed file under the temp folder.
			String localName = Util.md5(path);
			final String localPathString = ResourceManager.TEMP_PATH + "/" + localName;
			File localFile = new File (localPathString);
			if (localFile.exists())
			{
				Bitmap bm = BitmapFactory.decodeFile(localPathString);
				// If the cache file exists but does not decode, control falls through to a network
				// fetch.
				if (bm != null){
					imageView.setImageBitmap(bm);
					return null;}
			}

			if(mbOauth!=null)
			{
				Thread workThread = new Thread(new Runnable() {

					@Override
					public void run() {
						
						
						BaiduPCSClient api = new BaiduPCSClient();
						api.setAccessToken(mbOauth);
						

						// Requests a thumbnail for the remote path with the values 100, 90, 90.
						BaiduPCSActionInfo.PCSThumbnailResponse ret = api.thumbnail(path, 100, 90, 90);
						
						if (ret.status.errorCode == 0)
						{
							if(ret!=null && ret.bitmap!=null){
								Thumb thumb=new Thumb();
								thumb.imageView=imageView;
								thumb.bitmap=ret.bitmap;
								Message msg=new Message();
								msg.what = THUMB_SUCC;
								msg.obj = thumb;
								handler.sendMessage(msg);
							}
						}
						else{
							
							try
							{
								new File(localPathString).delete();
							}
							catch(Exception e){}
						}
					}
				});

				workThread.start();
			}
		}
		return null;

		
	}
	
	@Override
	public int fromWhere()
	{
		return 8;
		
	}
	
	@Override
	public void finishAuth()
	{
		return;
	}
	
	@Override
	public void login(final CloudAuthListener listener)
	{
		
		// Asks for the "basic" and "netdisk" scopes. The listener passed in is called directly
		// here, not through the handler. A null response on completion calls neither of its
		// methods.
		oauthClient.startOAuth(mContext, mbApiKey, new String[]{"basic","netdisk"},new BaiduOAuth.OAuthListener(){

			@Override
			public void onException(String msg) {
				listener.onAuthError();
			}

			@Override
			public void onComplete(com.baidu.oauth.BaiduOAuth.BaiduOAuthResponse response) {
				if(response!=null)
				{
					mbOauth=response.getAccessToken();
					listener.onAuthComplete();
				}
			}

			@Override
			public void onCancel() {
				listener.onAuthError();
				
			}
			
		});
		
	}


	/**
	 * Revokes the token on a background thread. The token is cleared only if the revoke call
	 * returns true, so isLogin stays true until then, and stays true after a failed revoke.
	 */
	@Override
	public void logout()
	{
		if(mbOauth!=null)
		{
			Thread workThread = new Thread(new Runnable() {

				@Override
				public void run() {
					
					BaiduOAuth oauth=new BaiduOAuth();
					boolean ret=oauth.logout(mbOauth);

					if(ret)
					{
						mbOauth=null;
					}

				}
			});
			
			workThread.start();
		}
	}
	
	/**
	 * Dropping both listeners makes any handler messages still queued do nothing.
	 */
	@Override
	public void clear()
	{
		authListener=null;
		operationListener=null;
	}
	
	/**
	 * Position -1 resets to the root "/apps/filemaster/" and empties the history. Any other value
	 * must index the last listing in PCSfiles. That entry's path plus '/' becomes the current
	 * folder, e.g. "/apps/filemaster/docs" gives "/apps/filemaster/docs/".
	 */
	@Override
	public void listFile(int position, CloudOperationListener listener) {
		
		if (position == -1) {
			mCurrentFolderId = mbRootPath + "/";
			mPrevFolderIds.clear();
		} else {
			mPrevFolderIds.push(mCurrentFolderId);
			BaiduPCSActionInfo.PCSCommonFileInfo file = PCSfiles.get(position);
			mCurrentFolderId = file.path + "/";
		}
		queryFiles(listener);
	}
	
	/**
	 * Lists the current folder by name ascending on a worker thread. The results are applied in a
	 * Runnable posted to the handler, so both lists change only on the handler's thread.
	 */
	private void queryFiles(CloudOperationListener listener) {

		operationListener = listener;
		if (mbOauth != null) {
			Thread workThread = new Thread(new Runnable() {
				@Override
				public void run() {
					BaiduPCSClient api = new BaiduPCSClient();
					api.setAccessToken(mbOauth);
					String path = mCurrentFolderId;
					try {
						final BaiduPCSActionInfo.PCSListInfoResponse ret = api.list(
								path, "name", "asc");
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									// Both lists are replaced before the error code is checked. If
									// the response has no list, addAll throws and the catch
									// reports failure.
									PCSfiles.clear();
									downloadPaths.clear();
									PCSfiles.addAll(ret.list);
									// Reapplying the saved sort also rebuilds downloadPaths from
									// the new entries.
									updateSort(curSortType);

									if (ret.status.errorCode == 0) {
										handler.sendEmptyMessage(OPERATION_SUCC);
									} else {
										Log.e(".................................",
												ret.status.errorCode + "...."
														+ ret.status.message);
										handler.sendEmptyMessage(OPERATION_FAILED);
									}
								} catch (Exception e) {
									e.printStackTrace();
									handler.sendEmptyMessage(OPERATION_FAILED);
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(OPERATION_FAILED);
					}
				}
			});

			workThread.start();
		}
	}
	
	@Override
	public boolean returnToParent(final CloudOperationListener listener) {
		if (mPrevFolderIds.isEmpty()) {
			return false;
		} else {
			mCurrentFolderId = mPrevFolderIds.pop();
			queryFiles(listener);
			return true;
		}
	}
	
	@Override
	public boolean isLogin()
	{
		// True only after a login has stored a token.
		return oauthClient!=null && mbRootPath!=null && mbOauth!=null;
	}
	
	
	/**
	 * Progress is sent about every 500 ms. Once the current listener is canceled, progress updates
	 * stop and no success is sent, but a failure is still reported.
	 */
	@Override
	public void downloadFile(final String path,final String toPath,CloudOperationListener listener)
	{
		operationListener = listener;
		if (mbOauth != null) {
			Thread workThread = new Thread(new Runnable() {
				@Override
				public void run() {
					BaiduPCSClient api = new BaiduPCSClient();
					api.setAccessToken(mbOauth);

					BaiduPCSActionInfo.PCSSimplefiedResponse ret = api
							.downloadFileFromStream(path, toPath,
									new BaiduPCSStatusListener() {
										@Override
										public void onProgress(long bytes,
												long m_total) {
											// The listener is read at callback time, so an
											// operation started meanwhile changes which listener's
											// flag is checked.
											if (operationListener != null
													&& operationListener.isCanceled) {
												return;
											}
											total = m_total;
											current = bytes;
											handler.sendEmptyMessage(PROGRESS_UPDATE);
										}

										@Override
										public long progressInterval() {
											return 500;
										}

									});

					if (ret.errorCode == 0) {
						if (operationListener != null
								&& !operationListener.isCanceled) {
							handler.sendEmptyMessage(OPERATION_SUCC);
						}
					} else {
						Log.e(".................................", ret.message);
						handler.sendEmptyMessage(OPERATION_FAILED);
					}
				}
			});

			workThread.start();
		}
	}
	
	@Override
	public void rename(final String path,final String name,final CloudOperationListener listener) {
		operationListener = listener;
		if (mbOauth != null) {
			Thread workThread = new Thread(new Runnable() {
				@Override
				public void run() {
					BaiduPCSClient api = new BaiduPCSClient();
					api.setAccessToken(mbOauth);

					List<BaiduPCSActionInfo.PCSFileFromToInfo> info = new ArrayList<BaiduPCSActionInfo.PCSFileFromToInfo>();
					BaiduPCSActionInfo.PCSFileFromToInfo data1 = new BaiduPCSActionInfo.PCSFileFromToInfo();
					data1.from = path;
					data1.to = name;
					info.add(data1);

					BaiduPCSActionInfo.PCSFileFromToResponse ret = api.rename(info);

					if (ret.status.errorCode == 0) {
						handler.sendEmptyMessage(OPERATION_SUCC);
					} else {
						Log.e(".................................",
								ret.status.message);
						handler.sendEmptyMessage(OPERATION_FAILED);
					}
				}
			});

			workThread.start();
		}
	}
	
	@Override
	public void moveFile(final OFile cloudFile,CloudOperationListener listener) {
		operationListener = listener;
		final String name = cloudFile.name;
		final String newPath = mCurrentFolderId + name;
		if(cloudFile.path.equals(newPath)){
			handler.sendEmptyMessageDelayed(OPERATION_SUCC, 1000);
		}else if (mbOauth != null) {
			Thread workThread = new Thread(new Runnable() {
				@Override
				public void run() {
					BaiduPCSClient api = new BaiduPCSClient();
					api.setAccessToken(mbOauth);

					List<BaiduPCSActionInfo.PCSFileFromToInfo> info = new ArrayList<BaiduPCSActionInfo.PCSFileFromToInfo>();
					BaiduPCSActionInfo.PCSFileFromToInfo data1 = new BaiduPCSActionInfo.PCSFileFromToInfo();
					data1.from = cloudFile.path;
					data1.to = newPath;
					info.add(data1);

					BaiduPCSActionInfo.PCSFileFromToResponse ret = api.move(info);

					if (ret.status.errorCode == 0) {
						handler.sendEmptyMessage(OPERATION_SUCC);
					} else {
						Log.e(".................................",
								ret.status.message);
						handler.sendEmptyMessage(OPERATION_FAILED);
					}

				}
			});

			workThread.start();
		}
	}
	
	@Override
	public void reQueryFile(CloudOperationListener listener){
		queryFiles(listener);
	}
	
	@Override
	public void deleteFile(final String path,CloudOperationListener listener)
	{
		operationListener = listener;
		if(mbOauth!=null)
		{
			Thread workThread = new Thread(new Runnable() {

				@Override
				public void run() {
					
					BaiduPCSClient api = new BaiduPCSClient();
					api.setAccessToken(mbOauth);
					List<String> files=new ArrayList<String>();
					files.add(path);
					
					BaiduPCSActionInfo.PCSSimplefiedResponse ret=api.deleteFiles(files);
					
					if (ret.errorCode == 0)
					{
						handler.sendEmptyMessage(OPERATION_SUCC);
					}
					else 
					{
						Log.e(".................................",ret.message);
						handler.sendEmptyMessage(OPERATION_FAILED);
					}
				}
			});
			
			workThread.start();
		}
	}
	
	@Override
	public void uploadFile(final File file,final CloudOperationListener listener)
	{
		operationListener = listener;
		if(mbOauth!=null)
		{
			Thread workThread = new Thread(new Runnable() {

				@Override
				public void run() {
					
					BaiduPCSClient api = new BaiduPCSClient();
					api.setAccessToken(mbOauth);
					

					BaiduPCSActionInfo.PCSFileInfoResponse ret = api.uploadFile(file.getAbsolutePath(), mCurrentFolderId + file.getName(),new BaiduPCSStatusListener(){
						@Override
						public void onProgress(long bytes, long m_total) {
							
							if(operationListener!=null)
							{
								if(operationListener.isCanceled)
									return;
							}
							
							total=m_total;
							current=bytes;
							handler.sendEmptyMessage(PROGRESS_UPDATE);
							
						}

						@Override
						public long progressInterval() {
							return 1000;
						}
						
					});
					
					if (ret.status.errorCode == 0)
					{
						handler.sendEmptyMessage(OPERATION_SUCC);
					}
					else 
					{
						Log.e("upload",ret.status.message);
						handler.sendEmptyMessage(OPERATION_FAILED);
					}
				}
			});
			
			workThread.start();
		}
	}
	
	@Override
	public void copyFile(OFile cloudFile, CloudOperationListener listener) {

		operationListener = listener;
		final String name = cloudFile.name;
		final String newPath = mCurrentFolderId + name;
		if(cloudFile.path.equals(newPath)){
			handler.sendEmptyMessageDelayed(OPERATION_SUCC, 1000);
		}else if (mbOauth != null) {
			Thread workThread = new Thread(new Runnable() {
				@Override
				public void run() {
					BaiduPCSClient api = new BaiduPCSClient();
					api.setAccessToken(mbOauth);

					List<BaiduPCSActionInfo.PCSFileFromToInfo> info = new ArrayList<BaiduPCSActionInfo.PCSFileFromToInfo>();
					BaiduPCSActionInfo.PCSFileFromToInfo data1 = new BaiduPCSActionInfo.PCSFileFromToInfo();
					data1.from = cloudFile.path;
					data1.to = newPath;
					info.add(data1);

					BaiduPCSActionInfo.PCSFileFromToResponse ret = api.copy(info);

					if (ret.status.errorCode == 0) {
						handler.sendEmptyMessage(OPERATION_SUCC);
					} else {
						Log.e(".................................",
								ret.status.message);
						handler.sendEmptyMessage(OPERATION_FAILED);
					}

				}
			});

			workThread.start();
		}

	}
	
	// sort codes: 401/402 name, 403/404 type, 405/406 size, 407/408 date
	@Override
	public void updateSort(int sort)
	{
		curSortType = sort;
		switch (sort) {
		case 401:
			BaiduComparator.upnameSort(PCSfiles);

			break;
		case 402:
			BaiduComparator.downnameSort(PCSfiles);
			break;
		case 403:
			BaiduComparator.uptypeSort(PCSfiles);
			break;
		case 404:
			BaiduComparator.downtypeSort(PCSfiles);
			break;
		case 405:
			BaiduComparator.upsizeSort(PCSfiles);
			break;

		case 406:
			BaiduComparator.downsizeSort(PCSfiles);
			break;
		case 407:
			BaiduComparator.downdateSort(PCSfiles);
			break;
		case 408:
			BaiduComparator.updateSort(PCSfiles);
			break;
		}

		// The CloudFile list is rebuilt in the new order so UI indexes keep matching PCSfiles.
		downloadPaths.clear();
		CloudFile cFile;
		for (BaiduPCSActionInfo.PCSCommonFileInfo info : PCSfiles) {
			cFile = new CloudFile(info);
			downloadPaths.add(cFile);
		}
	}

	@Override
	public void creatFolder(String name, CloudOperationListener listener) {
		
		final String newPath = mCurrentFolderId + name;
		operationListener = listener;
		if (mbOauth != null) {
			Thread workThread = new Thread(new Runnable() {
				@Override
				public void run() {
					BaiduPCSClient api = new BaiduPCSClient();
					api.setAccessToken(mbOauth);

					BaiduPCSActionInfo.PCSFileInfoResponse ret = api.makeDir(newPath);

					if (ret.status.errorCode == 0) {
						handler.sendEmptyMessage(OPERATION_SUCC);
					} else {
						Log.e(".................................",
								ret.status.message);
						handler.sendEmptyMessage(OPERATION_FAILED);
					}

				}
			});

			workThread.start();
		}
	}
	
	@Override
	public String getCurrentFolderName() {
		if (mCurrentFolderId == null
				|| (mbRootPath + "/").equals(mCurrentFolderId)) {
			return "\u767e\u5ea6\u4e91\u76d8";
		} else {
			String name = mCurrentFolderId;
			if (name.endsWith("/")) {
				name = name.substring(0, name.length() - 1);
			}
			return getNameByPath(name);
		}
	}
	
	@Override
	public void cancelCurrentOP(){
		if(operationListener!=null){
			operationListener.isCanceled = true;
		}
	}
}
