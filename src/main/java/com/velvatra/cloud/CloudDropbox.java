/*
 * Connects the app's cloud-file screens to a Dropbox account through the Dropbox Android client
 * library, keeping the OAuth access token's key and secret in shared preferences. Every remote
 * call runs on a new background thread and reports back through the single handler, which turns
 * message codes into callbacks on the auth or operation listener set most recently. The handler is
 * bound to the looper of the thread that constructs the instance. listFile and returnToParent move
 * the current folder path, queryFiles refills the entry list, and updateSort orders it and
 * rebuilds downloadPaths. The positions passed to listFile and getThumb index those two lists.
 * Rename, move, copy, upload and folder creation all build their target path from the current
 * folder path.
 */
package com.velvatra.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.velvatra.common.CloudFile;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Thumb;
import com.velvatra.common.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Normally reached through instance(), which caches one object, though the public constructor
 * still creates independent ones, each with its own session, lists and handler.
 */
public class CloudDropbox implements CloudInterface {

    /**
     * Shared-preferences file and key names: storeKeys writes the access token's key and secret
     * under them, getKeys reads them and logout removes them.
     */
    private final static String ACCOUNT_PREFS_NAME = "FileMasterInfo";
    private final static String ACCESS_KEY_NAME = "ACCESS_KEY";
    private final static String ACCESS_SECRET_NAME = "ACCESS_SECRET";

    private static CloudDropbox _instance = null;
    private final static Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

    Context mContext = null;
    DropboxAPI<AndroidAuthSession> mApi;

    /**
     * Raw entries of the folder listed last, kept in the current sort order; listFile reads the
     * entry at a given position here to choose the child folder.
     */
    ArrayList<DropboxAPI.Entry> files = new ArrayList<DropboxAPI.Entry>();

    /**
     * CloudFile wrappers that updateSort rebuilds from files, so index i here matches index i in
     * files; getFiles returns this same list and getThumb indexes it.
     */
    ArrayList<CloudFile> downloadPaths = new ArrayList<CloudFile>();

    /**
     * Paths of the folders entered before the current one, pushed by listFile and popped by
     * returnToParent; listFile(-1) empties it.
     */
    private Stack<String> mPrevFolderIds = new Stack<String>();
    /**
     * Path of the folder on screen, for example "/" and then "/Docs/"; listFile always leaves it
     * ending in '/', so a name can be appended to it directly. It is null until the first listFile
     * call.
     */
    private String mCurrentFolderId;
    /**
     * Sort code that updateSort applies again after every listing; 401 selects the ascending name
     * sort.
     */
    private int curSortType = 401;
    /**
     * Byte counts from the latest transfer progress callback, written on the worker thread and
     * read when the handler processes PROGRESS_UPDATE, so the handler may see newer values than
     * the ones that queued the message.
     */
    private long current = 0;
    private long total = 0;

    CloudAuthListener authListener = null;
    CloudOperationListener operationListener = null;

    /**
     * Creates the shared instance on the first call only; the context from that call is kept, and
     * contexts passed later are ignored.
     */
    public static CloudDropbox instance(Context _context) {
        if (_instance == null) {
            _instance = new CloudDropbox(_context);
        }
        return _instance;
    }

    public CloudDropbox(Context _context) {
        mContext = _context;
        AndroidAuthSession session = buildSession();
        mApi = new DropboxAPI<AndroidAuthSession>(session);
    }

    /**
     * If a token pair is stored, the session starts with it and can report itself linked at once;
     * otherwise it has no token until login and finishAuth complete.
     */
    private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair("YOUR_APP_KEY", "YOUR_APP_SECRET");
        AndroidAuthSession session = null;
        String[] stored = getKeys();
        if (stored != null) {
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
        }

        return session;
    }

    /**
     * Returns {key, secret} only when both values are present; if either is missing it returns
     * null, so a pair stored by halves counts as not logged in.
     */
    private String[] getKeys() {
        String[] ret = null;

        SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);
        if (key != null && secret != null) {
            ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
        }

        return ret;
    }

    /**
     * commit() writes to disk before returning, so a session built right afterwards can read the
     * keys.
     */
    private void storeKeys(String _key, String _secret) {
        SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(ACCESS_KEY_NAME, _key);
        edit.putString(ACCESS_SECRET_NAME, _secret);

        edit.commit();
    }

    @Override
    public ArrayList<CloudFile> getFiles() {
        return downloadPaths;
    }

    /**
     * Returns the text after the last '/': "/Docs/a.txt" gives "a.txt", a path without '/' is
     * returned unchanged (lastIndexOf gives -1, so substring starts at 0), and a path ending in
     * '/' gives "".
     */
    private String getNameByPath(String _path) {
        String fileShowName;
        if (_path == null)
            fileShowName = null;
        else {
            int pos = _path.lastIndexOf('/');
            fileShowName = _path.substring(pos + 1);
        }

        return fileShowName;
    }

    /**
     * Returns null on every path; the image reaches the view either directly or later through
     * THUMB_SUCC. The cache file is named by the MD5 of the remote path inside TEMP_PATH. If that
     * file decodes, it is shown right away. If it is missing or does not decode, a thread
     * downloads a 128x128 JPEG thumbnail over it. A position outside downloadPaths does nothing.
     */
    @Override
    public Bitmap getThumb(int position, ImageView _imageView) {

        if (position < downloadPaths.size()) {

            final String path = downloadPaths.get(position).path;
            final String localName = Util.md5(path);
            final String localPathString = ResourceManager.TEMP_PATH + "/" + localName;
            final File localFile = new File(localPathString);
            // The view is captured here and handed to the handler rather than touched from the
            // worker thread, because Android views may only be changed on their UI thread.
            final ImageView imageView = _imageView;
            if (localFile.exists()) {// 已缓存
                Bitmap bm = null;
                bm = BitmapFactory.decodeFile(localPathString);
                if (bm != null) {
                    imageView.setImageBitmap(bm);
                    return null;
                }
            }

            new Thread() {

                @Override
                public void run() {
                    FileOutputStream mFos = null;
                    try {
                        mFos = new FileOutputStream(localPathString);
                        mApi.getThumbnail(path, mFos, DropboxAPI.ThumbSize.ICON_128x128, DropboxAPI.ThumbFormat.JPEG, null);
                        mFos.close();
                        Bitmap bitmap = BitmapFactory.decodeFile(localPathString);
                        Thumb thumb = new Thumb();
                        thumb.imageView = imageView;
                        thumb.bitmap = bitmap;
                        Message msg = new Message();
                        msg.what = THUMB_SUCC;
                        msg.obj = thumb;
                        // The handler applies the bitmap on its own thread; the bitmap may be null
                        // if the written file does not decode, and the handler skips that case.
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        // Delete the partial file so it is not found as a cached thumbnail next
                        // time, and close it when it was opened.
                        try {
                            new File(localPathString).delete();
                            mFos.close();
                        } catch (Exception e1) {
                        }
                        e.printStackTrace();
                    }

                };
            }.start();
        }

        return null;
    }

    @Override
    public int fromWhere() {
        return 1;
    }

    /**
     * Meant to run after the user comes back from the browser flow that login starts. Only a
     * successful authentication stores the tokens and posts Auth_SUCC; in every other case,
     * including IllegalStateException, no message is sent and the auth listener gets no callback.
     */
    @Override
    public void finishAuth() {

        AndroidAuthSession session = mApi.getSession();

        if (session.authenticationSuccessful()) {
            try {
                // Mandatory call to complete the auth
                session.finishAuthentication();

                TokenPair tokens = session.getAccessTokenPair();
                storeKeys(tokens.key, tokens.secret);
                handler.sendEmptyMessage(Auth_SUCC);
            } catch (IllegalStateException e) {
            }
        }

    }

    /**
     * The listener is stored before the browser opens, so finishAuth can report to it afterwards.
     */
    @Override
    public void login(CloudAuthListener _listener) {
        authListener = _listener;
        mApi.getSession().startAuthentication(mContext);
    }

    /**
     * Clears both the live session and the stored keys, so a session built later also starts
     * unlinked.
     */
    @Override
    public void logout() {
        mApi.getSession().unlink();
        mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0).edit().remove(ACCESS_KEY_NAME).remove(ACCESS_SECRET_NAME).commit();
    }

    /**
     * Only detaches the listeners: threads already running still post messages, but the handler
     * then finds no listener to call.
     */
    @Override
    public void clear() {
        authListener = null;
        operationListener = null;
    }

    /**
     * -1 resets to the root and clears the history. Any other value pushes the current path and
     * appends the chosen entry's name and '/', e.g. "/" plus "Docs" gives "/Docs/". The position
     * must come from the last listing, since it indexes files.
     */
    @Override
    public void listFile(int position, CloudOperationListener _listener) {
        if (position == -1) {
            mCurrentFolderId = "/";
            mPrevFolderIds.clear();
        } else {
            mPrevFolderIds.push(mCurrentFolderId);
            DropboxAPI.Entry file = files.get(position);
            mCurrentFolderId = mCurrentFolderId + file.fileName() + "/";
        }

        queryFiles(_listener);
    }

    /**
     * Stores the listener, then fetches the current path's metadata with its children on a new
     * thread.
     */
    private void queryFiles(CloudOperationListener _listener) {
        operationListener = _listener;
        new Thread() {

            @Override
            public void run() {
                try {
                    final DropboxAPI.Entry entry = mApi.metadata(mCurrentFolderId, 0, null, true, null);
                    // A non-folder result leaves both lists unchanged but still reports success.
                    // The lists are refilled on the handler's thread, which reads them, before the
                    // success message that follows is handled.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (entry.isDir) {
                                files.clear();
                                downloadPaths.clear();
                                files.addAll(entry.contents);
                                updateSort(curSortType);
                            }
                        }
                    });
                    handler.sendEmptyMessage(OPERATION_SUCC);
                } catch (DropboxException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(OPERATION_FAILED);
                }
            }

        }.start();
    }

    /**
     * Returns false at the root (empty stack) so the caller can handle leaving the browser itself;
     * otherwise it restores the previous path and lists it again.
     */
    @Override
    public boolean returnToParent(CloudOperationListener _listener) {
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
        return mApi.getSession().isLinked();
    }

    /**
     * Streams the remote file into toPath on a new thread. If the operation listener has been
     * marked canceled, each progress callback closes the output stream instead of reporting
     * progress, and no success message is posted afterwards.
     */
    @Override
    public void downloadFile(final String path, final String toPath, CloudOperationListener _listener) {
        operationListener = _listener;
        new Thread() {

            @Override
            public void run() {
                try {
                    File file = new File(toPath);
                    FileOutputStream outputStream = new FileOutputStream(file);

                    mApi.getFile(path, null, outputStream, new ProgressListener() {

                        @Override
                        public void onProgress(long _finish, long _total) {
                            // Reads the operationListener field at callback time, so it checks
                            // whichever listener the most recent operation installed.
                            if (operationListener != null && operationListener.isCanceled) {
                                try {
                                    outputStream.close();
                                } catch (Exception e1) {
                                }
                            } else {
                                current = _finish;
                                total = _total;
                                handler.sendEmptyMessage(PROGRESS_UPDATE);
                            }
                        }
                    });

                    // Success is posted only for a listener that exists and is not canceled; with
                    // no listener, the handler could not deliver it anyway.
                    if (operationListener != null && operationListener.isCanceled == false)
                        handler.sendEmptyMessage(OPERATION_SUCC);
                } catch (DropboxException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(OPERATION_FAILED);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(OPERATION_FAILED);
                }

            }

        }.start();
    }

    /**
     * The new path is the current folder plus the new name, not the old path's parent, so a rename
     * also moves the item into the current folder when it lies elsewhere.
     */
    @Override
    public void rename(final String path, String _newName, CloudOperationListener _listener) {

        final String newPath = mCurrentFolderId + _newName;
        operationListener = _listener;
        new Thread() {

            @Override
            public void run() {

                try {
                    mApi.move(path, newPath);
                    handler.sendEmptyMessage(OPERATION_SUCC);
                } catch (DropboxException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(OPERATION_FAILED);
                }
            }

        }.start();

    }

    /**
     * Moves the item into the current folder under the same name: "/A/x.txt" with the current
     * folder "/B/" becomes "/B/x.txt".
     */
    @Override
    public void moveFile(final OFile cloudFile, CloudOperationListener _listener) {
        operationListener = _listener;
        String name = cloudFile.name;
        final String newPath = mCurrentFolderId + name;
        // When the item already sits in the current folder, no request is sent; success is posted
        // after 1000 ms.
        if (cloudFile.path.equals(newPath)) {
            handler.sendEmptyMessageDelayed(OPERATION_SUCC, 1000);
            return;
        }
        new Thread() {

            @Override
            public void run() {

                try {
                    mApi.move(cloudFile.path, newPath);
                    handler.sendEmptyMessage(OPERATION_SUCC);
                } catch (DropboxException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(OPERATION_FAILED);
                }
            }

        }.start();
    }

    /**
     * Lists the current folder again without changing the history stack.
     */
    @Override
    public void reQueryFile(CloudOperationListener _listener) {
        queryFiles(_listener);

    }

    @Override
    public void deleteFile(final String path, CloudOperationListener _listener) {
        operationListener = _listener;
        new Thread() {

            @Override
            public void run() {
                try {
                    mApi.delete(path);
                    handler.sendEmptyMessage(OPERATION_SUCC);
                } catch (DropboxException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(OPERATION_FAILED);
                }
            }
        }.start();

    }

    /**
     * Uploads into the current folder under the local file's name, overwriting any existing file
     * there; the length passed is the local file's size. Cancellation closes the input stream,
     * just as in downloadFile.
     */
    @Override
    public void uploadFile(final File _file, CloudOperationListener _listener) {
        operationListener = _listener;
        new Thread() {

            @Override
            public void run() {
                try {

                    String path = mCurrentFolderId + _file.getName();
                    FileInputStream inputStream = new FileInputStream(_file);
                    mApi.putFileOverwrite(path, inputStream, _file.length(), new ProgressListener() {

                        @Override
                        public void onProgress(long _finish, long _total) {
                            if (operationListener != null && operationListener.isCanceled) {
                                try {
                                    inputStream.close();
                                } catch (Exception e1) {
                                }
                            } else {
                                current = _finish;
                                total = _total;
                                handler.sendEmptyMessage(PROGRESS_UPDATE);
                            }
                        }
                    });
                    if (operationListener != null && operationListener.isCanceled == false)
                        handler.sendEmptyMessage(OPERATION_SUCC);
                } catch (DropboxException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(OPERATION_FAILED);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(OPERATION_FAILED);
                }

            }

        }.start();
    }

    /**
     * Copies the item into the current folder under the same name; if the item is already at that
     * path, no request is sent and success is posted after 1000 ms.
     */
    @Override
    public void copyFile(final OFile cloudFile, CloudOperationListener _listener) {
        operationListener = _listener;
        String name = cloudFile.name;
        final String newPath = mCurrentFolderId + name;
        if (cloudFile.path.equals(newPath)) {
            handler.sendEmptyMessageDelayed(OPERATION_SUCC, 1000);
        } else {
            new Thread() {

                @Override
                public void run() {

                    try {
                        mApi.copy(cloudFile.path, newPath);
                        handler.sendEmptyMessage(OPERATION_SUCC);
                    } catch (DropboxException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(OPERATION_FAILED);
                    }
                }

            }.start();
        }
    }

    /**
     * Codes 401–408 select a comparator; any other code is still stored but leaves the order
     * unchanged. In every case downloadPaths is then rebuilt from files, so the two lists stay
     * index-aligned. queryFiles calls this on the handler's thread.
     */
    @Override
    public void updateSort(int _sortType) {
        curSortType = _sortType;

        switch (curSortType) {
            case 401:
                DropboxComparator.upnameSort(files);
                break;
            case 402:
                DropboxComparator.downnameSort(files);
                break;
            case 403:
                DropboxComparator.uptypeSort(files);
                break;
            case 404:
                DropboxComparator.downtypeSort(files);
                break;
            case 405:
                DropboxComparator.upsizeSort(files);
                break;
            case 406:
                DropboxComparator.downsizeSort(files);
                break;
            case 407:
                DropboxComparator.downdateSort(files);
                break;
            case 408:
                DropboxComparator.updateSort(files);
                break;

            default:
                break;
        }

        downloadPaths.clear();
        for (DropboxAPI.Entry ent : files) {
            CloudFile cFile = new CloudFile(ent);
            downloadPaths.add(cFile);
        }
    }

    /**
     * Creates the folder directly under the current folder, e.g. "/Docs/" plus "New" gives
     * "/Docs/New".
     */
    @Override
    public void creatFolder(String _folderName, CloudOperationListener _listener) {
        final String newPath = mCurrentFolderId + _folderName;
        operationListener = _listener;
        new Thread() {

            @Override
            public void run() {
                try {
                    mApi.createFolder(newPath);
                    handler.sendEmptyMessage(OPERATION_SUCC);
                } catch (DropboxException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(OPERATION_FAILED);
                }
            }
        }.start();

    }

    /**
     * Shows "Dropbox" at the root or before any listing; otherwise it drops the trailing '/' and
     * takes the last segment, so "/Docs/Work/" gives "Work".
     */
    @Override
    public String getCurrentFolderName() {
        String folderNameString = null;
        if (mCurrentFolderId == null || "/".equals(mCurrentFolderId))
            folderNameString = "Dropbox";
        else {
            String name = mCurrentFolderId;
            if (name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }

            folderNameString = getNameByPath(name);
        }

        return folderNameString;
    }

    /**
     * Message codes for the handler's switch; they only need to be distinct.
     */
    protected final int Auth_SUCC = 0;
    protected final int Auth_FAILED = 1;
    protected final int OPERATION_SUCC = 2;
    protected final int OPERATION_FAILED = 3;
    protected final int PROGRESS_UPDATE = 4;
    protected final int THUMB_SUCC = 5;

    /**
     * Every listener callback runs here, on the handler's looper thread, never on the worker
     * threads.
     */
    protected Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {
                case Auth_SUCC:
                    if (authListener != null)
                        authListener.onAuthComplete();
                    break;
                case Auth_FAILED:
                    if (authListener != null)
                        authListener.onAuthError();
                    break;
                case OPERATION_SUCC:
                    if (operationListener != null)
                        operationListener.onComplete();
                    break;
                case OPERATION_FAILED:
                    if (operationListener != null)
                        operationListener.onError();
                    break;
                case PROGRESS_UPDATE:
                    if (operationListener != null) {
                        operationListener.onProgress(current, total);
                    }
                    break;
                case THUMB_SUCC:
                    // The null checks cover a thumbnail that did not decode and a Thumb with no
                    // view set.
                    Thumb thumb = (Thumb) msg.obj;
                    if (thumb.imageView != null && thumb.bitmap != null)
                        try {
                            thumb.imageView.setImageBitmap(thumb.bitmap);
                        } catch (Exception e) {
                        }

                    break;
            }

        };

    };

    /**
     * Only sets a flag on the current listener. The progress callbacks in downloadFile and
     * uploadFile read it; listing, delete, rename, move, copy and folder creation ignore it.
     */
    @Override
    public void cancelCurrentOP() {
        if (operationListener != null) {
            operationListener.isCanceled = true;
        }

    }
}
