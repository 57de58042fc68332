/*
 * Declares the operations a cloud-storage backend offers the app's file screens: browser-based
 * login and its completion, logout, browsing folders by list position with a way back to the
 * parent, transfers, delete/rename/move/copy, thumbnails, sorting and cancellation. The int
 * constants give each backend a number. In CloudDropbox, the methods that take a
 * CloudOperationListener report their outcome through it later instead of returning it.
 */
package com.velvatra.cloud;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.velvatra.common.CloudFile;
import com.velvatra.common.OFile;

import java.io.File;
import java.util.ArrayList;

public interface CloudInterface {
    public static final int DROPBOX = 0;
    public static final int SKYDRIVE = 1;
    public static final int GDRIVE = 2;
    public static final int BOX = 3;
    public static final int SYBEDOR = 4;
    public static final int BAIDU = 5;
    public static final int SINAVD = 6;

    /**
     * 从浏览器开始登陆 当有登陆回调的时候再来判断
     */
    public void login(CloudAuthListener _listener);

    public void logout();

    public void finishAuth();

    public void clear();

    public int fromWhere();

    public void reQueryFile(CloudOperationListener _listener);

    public void uploadFile(File file, CloudOperationListener _listener);

    public void downloadFile(String path, String newFilePath, CloudOperationListener _listener);

    /**
     * 注意使用异步方法
     * 
     * @param _position -1 为根目录
     * @param _listener
     */
    public void listFile(int _position, CloudOperationListener _listener);

    /**
     * Returns false when there is no parent to go back to.
     */
    public boolean returnToParent(CloudOperationListener _listener);

    public boolean isLogin();

    public void deleteFile(String path, CloudOperationListener _listener);

    public void rename(String path, String _newName, CloudOperationListener _listener);

    public void moveFile(OFile cloudFile, CloudOperationListener _listener);

    /**
     * An implementation may fill the view itself and return null, as CloudDropbox does.
     */
    public Bitmap getThumb(int position, ImageView _imageView);

    public ArrayList<CloudFile> getFiles();

    public void copyFile(OFile cloudFile, CloudOperationListener _listener);

    public String getCurrentFolderName();

    public void updateSort(int _sortType);

    public void creatFolder(String _folderName, CloudOperationListener _listener);

    public void cancelCurrentOP();

}
