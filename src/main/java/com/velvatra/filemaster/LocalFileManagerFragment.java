/*
 * Shows one local file view, chosen by frag_type: a browsable folder, favorites, pictures grouped
 * into albums, videos, music, documents, APKs or backed-up apps. Folder-style types list
 * currentDir directly in getdata. Other types copy a shared ResourceManager list into arraylist
 * once ResourceManager reports through loadFileSuccess; refreshFinshed does that copy, then sorts
 * and redraws through updateUI. A long press starts a selection held in dir_isselected and
 * dir_selected_list, and that selection drives the bottom and more menus. Paste, recycle-bin and
 * safe-box work drains shared queues on background threads, which report back through localhandler
 * and the inherited handler.
 */
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.velvatra.adapter.Album_GridViewAdapter;
import com.velvatra.adapter.ExpandableListAdapter;
import com.velvatra.adapter.GridViewAdapter;
import com.velvatra.adapter.ListViewAdapter;
import com.velvatra.adapter.MenuAdapter;
import com.velvatra.adapter.MoreMenuAdapter;
import com.velvatra.adapter.Picture_GridViewAdapter;
import com.velvatra.adapter.WifiListAdapter;
import com.velvatra.cloud.CloudBaidu;
import com.velvatra.cloud.CloudBox;
import com.velvatra.cloud.CloudDropbox;
import com.velvatra.cloud.CloudGoogleDrive;
import com.velvatra.cloud.CloudInterface;
import com.velvatra.cloud.CloudSybeDor;
import com.velvatra.cloud.CloudOperationListener;
import com.velvatra.cloud.CloudSinaVD;
import com.velvatra.cloud.CloudSkyDrive;
import com.velvatra.common.AlbumComparator;
import com.velvatra.common.AnimationController;
import com.velvatra.common.DB;
import com.velvatra.common.FileComparator;
import com.velvatra.common.Filetype;
import com.velvatra.common.FragmentType;
import com.velvatra.common.HostInfo;
import com.velvatra.common.LocalMoreMenu;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.OFile;
import com.velvatra.common.RecycleFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.SafeBoxUtils;
import com.velvatra.common.Util;
import com.velvatra.common.WifiUtils;
import com.velvatra.customview.ItemLayout;
import com.velvatra.customview.RoundProgressBar;
import com.velvatra.filemasterlocal.R;
import com.velvatra.http.FindHostCallback;
import com.velvatra.http.WifiFileTrans;
import com.velvatra.media.LocalAlbumInfo;
import com.velvatra.media.PhotoFilter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class LocalFileManagerFragment extends CommonFragment implements ResourceManager.FileLoadCallback, FindHostCallback {

    /**
     * Set to false when a safe-box move starts, and back to true on cancel or success. While it is
     * true, the move thread skips the rest of the selected files.
     */
    private boolean isthreadcanceled = true;
    /**
     * The icon thread clears this when it starts, and onDestroy sets it again. Once it is set, no
     * more icons are loaded and LOAD_APKICON_SUCC is not sent.
     */
    private boolean isapkiconloadcanceled = true;
    /* 加载文件  */
    protected View top_layout; // top视图
    protected RelativeLayout pastinfo_layout; // 粘贴板
    protected TextView size_txt; // 容量列表
    protected TextView paste_textview; // 粘贴板
    protected GridView dir_gridview; // 目录列表
    protected ListView dir_listview;
    private HorizontalScrollView hs; // 文件路径
    /**
     * Breadcrumb view built from paths_list. Its item clicks rebuild a path from the segments up
     * to the tapped one.
     */
    private ItemLayout addview_layout;
    private AnimationController animationController;
    protected GridView grid_dir_menu; // 底部main菜单
    protected ListView more_dir_menu; // more菜单

    protected ExpandableListView dir_expandablelistview;
    protected GridView top_GridView; // top列表

    protected GridViewAdapter gridadapter; // 目录列表适配器
    protected ListViewAdapter listadapter; // 目录列表适配器
    private ExpandableListAdapter expandableadapter; // 目录列表适配器
    private Album_GridViewAdapter top_adapter; // top列表适配器

    private MenuAdapter menuadapter; // 底部main菜单适配器
    private MoreMenuAdapter moreadapter; // more菜单适配器

    protected MenuInfo[] menuoptions; // main菜单
    protected MenuInfo[] more_menuoptions_single; // 单击菜单
    protected MenuInfo[] more_menuoptions_multi_unselectall; // 未全选菜单
    protected MenuInfo[] more_menuoptions_multi_selectall; // 全选菜单
    /**
     * Used by initview_pathlayout both for the breadcrumb and for its touch listener. setViewPager
     * must therefore run before the first folder listing draws the path bar.
     */
    private ViewPager ViewPager_parent;
    public int cur_sort_mode;

    /**
     * switchViewType overwrites this from ResourceManager. The values 501, 502 and 503 select
     * list, grid and expandable display. The starting 500 matches none of them, so it has no
     * effect before the first switch.
     */
    private int curViewType = 500;
    /**
     * Passed to FileComparator and AlbumComparator. switchSortType resets it to 401 or 408, and
     * the sort dialog replaces it through updata_sortview.
     */
    private int curSortType = 401;
    /**
     * Holds a path passed to jumpToPath before the views exist. refreshFinshed uses it once and
     * then nulls it.
     */
    private String jumpPath = null;
    /**
     * Breadcrumb segments for the current folder. Index 0 is the root label, so ItemClick appends
     * only the entries from index 1 on.
     */
    private List<String> paths_list = new ArrayList<String>();
    /**
     * Files currently listed. clickListener and longListener index straight into it by adapter
     * position, so it must stay in the order the visible view shows.
     */
    public List<File> arraylist = new ArrayList<File>();
    /**
     * Files picked in selection mode. Every menu action reads it, and cancel_select empties it.
     */
    public List<File> dir_selected_list = new ArrayList<File>();
    /**
     * Last scroll position per folder, stored as "first/top". For example, first visible row 12
     * with its top at -30 px is stored as "12/-30". getdata splits that string back into 12 and
     * -30.
     */
    private HashMap<File, String> toTops = new HashMap<File, String>();

    /* 加载媒体  */
    protected RelativeLayout album_layout;
    protected GridView picture_gridview;
    private Picture_GridViewAdapter picture_adapter; //

    /**
     * Local copy of ResourceManager.album_list. refreshFinshed sorts it by date, and the sort
     * dialog can re-sort it.
     */
    public List<LocalAlbumInfo> album_list = new ArrayList<LocalAlbumInfo>(); //相册列表
    protected ScanSdFilesReceiver scanReceiver = null; //文件扫描接收器
    protected File currentDir = null; //当前目录
    public LocalAlbumInfo currentAlbum = null; // 当前相册信息
    /**
     * Folder root for this fragment type, set in setFragmentType. onBackPressed stops going up
     * once currentDir equals it.
     */
    protected String root_path = "";  //装入path
    /**
     * True while selection mode is active. Taps then toggle membership instead of opening files.
     */
    public boolean dir_isselected = false; // 目录是否已选择
    /**
     * True while one album is picked in the album grid and the album action bar is showing.
     */
    public boolean Album_Select_State = false; // 相册是否已选择
    protected LinearLayout pasteLayout, clearLayout; // 粘贴/清空
    protected LinearLayout empty_layout; // 为空视图

    /**
     * Controls the SMB copy loop. Cancelling the paste dialog or paste_fail sets it to false,
     * which ends the chunk loop and skips the post-copy steps.
     */
    private boolean isrunning = false;
    /**
     * True while the album grid (top_GridView) is showing instead of a file list. updateUI and
     * back handling branch on it.
     */
    protected boolean isAlbumShown = false;
    /**
     * Stays true for the whole local paste. Any copy error callback clears it, which stops the
     * drain loop after the current entry and keeps that entry's result out of the scan list.
     */
    private boolean isPasting = false;
    /**
     * Replaced by a new instance for each file in the safe-box thread. The cancel button therefore
     * cancels only the most recent one.
     */
    private SafeBoxUtils utils = null;  //保险柜
    private RoundProgressBar RoundProgress = null; //环形进度
    private Dialog dialog_select_server = null; //选择服务器
    /**
     * Progress area inside the server dialog. It is shown only while hostList is empty.
     */
    private LinearLayout waiting_layout = null;

    private WifiListAdapter listAdapter = null; //选择服务器列表适配器
    /**
     * Hosts shown in the server dialog. It is refilled from WifiFileTrans.hostArray on open and on
     * every hostUpdate.
     */
    public ArrayList<HostInfo> hostList = new ArrayList<HostInfo>();
    /**
     * Hosts the user ticked in the server dialog. It is cleared after sending or cancelling.
     */
    public ArrayList<HostInfo> selectHosts = new ArrayList<HostInfo>();

    /**
     * delayHandler's only message. It defers refreshFinshed to a later pass of the message loop.
     */
    private final int MSG_LOAD_DATA = 1234;
    /**
     * Message codes handled by localhandler for the safe-box move, the recycle bin, APK icons and
     * album edits.
     */
    protected final int ADD_BOX_UPDATE = 0;
    protected final int ADD_BOX_SUCC = 1;
    protected final int ADD_BOX_FAILED = 2;
    protected final int RECYCLE_SUCC = 3;
    protected final int LOAD_APKICON_SUCC = 4;
    protected final int LOAD_ALBUMS_SUCC = 5;
    protected final int RENAME_ALBUMS_FAILED = 6;

    @Override
    public void setFragmentType(int type) {
        frag_type = type;
        if (FragmentType.isFolderView_exceptFavor_Fragment(frag_type)) {
            root_path = FragmentType.str_forFragment(frag_type, true);
            currentDir = new File(root_path);
        } else if (frag_type == 108) {
            currentDir = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and wires the four list views, the paste bar, the menus, the album
        // grid and the server dialog, in that order. Sort and view type are chosen before the
        // first load.
        rootView = inflater.inflate(R.layout.local_file, container, false);
        animationController = new AnimationController();

        initview_mainlayout(rootView);
        initview_pastelayout(rootView);
        initview_menulayout(rootView);
        initview_toplayout(rootView);
        initView_WifiList(inflater);
        switchSortType();
        // Type 101 skips this because refreshFinshed shows the album grid itself.
        if (frag_type != 101)
            switchViewType(false, false);

        // Registered before any load starts, so that ResourceManager's loadFileSuccess reaches
        // this fragment.
        ResourceManager.instance().addCallbackObject(this);
        // Type 116 copies backupapp_list at once without loading. Types 104 and 115 load only if
        // documents are already read; otherwise onPageSelected starts the load when the page comes
        // into view.
        if (frag_type == 116)
            refreshFinshed();
        else if ((frag_type != 104 && frag_type != 115) || ResourceManager.instance().isDocumentLoaded())
            refreshData(false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A global flag that any screen can raise. The reload runs once and the flag is then
        // cleared, so other fragments resuming later do not see it.
        if (ResourceManager.data_ischanged) {
            refreshData(false);
            ResourceManager.data_ischanged = false;
        }
        // Types 106 and 107 refresh the free-space text, since files may have changed while the
        // fragment was away.
        if (size_txt != null) {
            if (frag_type == 106 || frag_type == 107)
                size_txt.setText(Util.getDiskSizeInfo(root_path));
        }
        // Media views and type 104 rebuild the action bar menu for this page.
        if (FragmentType.isMediaView_Fragment(frag_type) || frag_type == 104) {
            getActivity().supportInvalidateOptionsMenu();
        }

    }

    @Override
    public void onDestroy() {
        // Stops any running icon thread before the fragment goes away.
        isapkiconloadcanceled = true;
        // Favorites are saved under keys "0", "1", "2" and so on, by index. The store is cleared
        // first so that a shorter list leaves no old higher keys behind; for example, going from 5
        // to 3 favorites drops keys "3" and "4".
        if (frag_type == 108) {
            SharedPreferences favoritepreference = getActivity().getSharedPreferences("favorite", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = favoritepreference.edit();
            editor.clear();
            for (int i = 0; i < ResourceManager.favorite_list.size(); i++)
                editor.putString("" + i, ResourceManager.favorite_list.get(i).getAbsolutePath());

            editor.commit();
        }

        // Types 104 and 115 save both the document and APK lists the same way, each to its own
        // preference file.
        if (frag_type == 104 || frag_type == 115) {
            SharedPreferences documentpreference = getActivity().getSharedPreferences("DOCUMENT", Context.MODE_PRIVATE);
            SharedPreferences.Editor documenteditor = documentpreference.edit();
            documenteditor.clear();
            for (int i = 0; i < ResourceManager.document_list.size(); i++)
                documenteditor.putString("" + i, ResourceManager.document_list.get(i).getAbsolutePath());

            documenteditor.commit();

            SharedPreferences apkpreference = getActivity().getSharedPreferences("APK", Context.MODE_PRIVATE);
            SharedPreferences.Editor apkeditor = apkpreference.edit();
            apkeditor.clear();
            for (int i = 0; i < ResourceManager.apk_list.size(); i++)
                apkeditor.putString("" + i, ResourceManager.apk_list.get(i).getAbsolutePath());

            apkeditor.commit();
        }
        // Unregisters the scan receiver only if a scan is still pending. The receiver unregisters
        // itself when the scan finishes.
        if (scanReceiver != null) {
            getActivity().unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }
        // Unregistered last, so that ResourceManager no longer calls back into a destroyed
        // fragment.
        ResourceManager.instance().delCallbackObject(this);
        super.onDestroy();
    }

    public void setViewPager(ViewPager mViewPager) {
        ViewPager_parent = mViewPager;
    }

    /////////////////////////////路径/////////////////////////////

    private void initview_pathlayout(View view) {
        // Called again on each changeCurPath, so the view lookups and listeners are rebound every
        // time the folder changes.
        size_txt = (TextView) view.findViewById(R.id.size_txt);
        if (frag_type == 106 || frag_type == 107)
            size_txt.setText(Util.getDiskSizeInfo(root_path));

        hs = (HorizontalScrollView) view.findViewById(R.id.hs);
        addview_layout = (ItemLayout) view.findViewById(R.id.addview_layout);
        addview_layout.initViewPager(ViewPager_parent);
        // While a finger is down on the breadcrumb, the parent ViewPager is told not to take the
        // touch, so a sideways drag scrolls the path instead of flipping the page. Returning false
        // lets the scroll view handle the event itself.
        hs.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ViewPager_parent.requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        ViewPager_parent.requestDisallowInterceptTouchEvent(false);
                        break;

                    default:
                        break;
                }

                return false;
            }
        });
        // The breadcrumb and the size text share their space with the paste bar, so they are
        // hidden while the paste bar is showing.
        boolean flag = pastinfo_layout.isShown();
        hs.setVisibility(flag == true ? View.GONE : View.VISIBLE);
        size_txt.setVisibility(flag == true ? View.GONE : View.VISIBLE);

        addview_layout.updatalayout(paths_list);
        addview_layout.setItemClickListener(new ItemLayout.ItemClickListener() {
            @Override
            public void ItemClick(View v, int position) {
                // Builds the path from the root string plus segments 1 to position. For example,
                // with paths_list ["root","a","b","c"] and position 2, the result is root +
                // "/a/b".
                String str = FragmentType.str_forFragment(frag_type, false);
                for (int i = 1; i < position + 1; i++)
                    str += "/" + paths_list.get(i);

                // For type 109 the root string can be empty, so tapping the root segment maps to
                // "/".
                if (frag_type == 109 && str.equals(""))
                    str = "/";

                getdata(str);
                currentDir = new File(str);
            }
        });
        scrolltoend();
    }
    /////////////////////////////路径/////////////////////////////

    ///////////////////////////////Main//////////////////////////////////

    private void initview_mainlayout(View view) {
        empty_layout = (LinearLayout) view.findViewById(R.id.empty_layout);

        dir_gridview = (GridView) view.findViewById(R.id.dir_gridview);
        // Type 102 uses the video cell width for its grid columns; every other type uses the
        // generic width.
        if (frag_type == 102)
            dir_gridview.setColumnWidth(Util.dip2px(getActivity(), getResources().getInteger(R.integer.Video_cell_width)));
        else
            dir_gridview.setColumnWidth(Util.dip2px(getActivity(), getResources().getInteger(R.integer.GridView_cell_width)));

        gridadapter = new GridViewAdapter(getActivity(), this, frag_type);
        dir_gridview.setAdapter(gridadapter);
        dir_gridview.setOnItemClickListener(clickListener);
        dir_gridview.setOnItemLongClickListener(longListener);
        // PauseOnScrollListener arguments: pause image loading while the user scrolls, keep
        // loading during a fling.
        dir_gridview.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false));

        dir_listview = (ListView) view.findViewById(R.id.dir_listview);
        listadapter = new ListViewAdapter(getActivity(), this, frag_type);
        dir_listview.setAdapter(listadapter);
        dir_listview.setOnItemClickListener(clickListener);
        dir_listview.setOnItemLongClickListener(longListener);
        // The list view also chains scrollListener, which saves the scroll position per folder and
        // hides the more menu.
        dir_listview.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false, scrollListener));

        dir_expandablelistview = (ExpandableListView) view.findViewById(R.id.dir_expandablelistview);
        expandableadapter = new ExpandableListAdapter(getActivity(), this);
        dir_expandablelistview.setGroupIndicator(null);
        dir_expandablelistview.setAdapter(expandableadapter);
        // Child taps go through childClickListener. Long presses read the group and child indices
        // from tags on the row view instead of from the flat position.
        dir_expandablelistview.setOnChildClickListener(childClickListener);
        dir_expandablelistview.setOnItemLongClickListener(expandlongListener);
        dir_expandablelistview.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false));

        picture_gridview = (GridView) view.findViewById(R.id.album_grideview);
        picture_adapter = new Picture_GridViewAdapter(getActivity(), this);
        picture_gridview.setAdapter(picture_adapter);
        // The picture grid shares clickListener and longListener, so its positions must index
        // arraylist directly.
        picture_gridview.setOnItemClickListener(clickListener);
        picture_gridview.setOnItemLongClickListener(longListener);
        picture_gridview.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false));

    }

    private void initview_toplayout(View view) {
        top_layout = view.findViewById(R.id.top_layout);
        top_GridView = (GridView) top_layout.findViewById(R.id.album_grideview);
        top_adapter = new Album_GridViewAdapter(getActivity(), this);
        top_GridView.setAdapter(top_adapter);
        // With an album picked, tapping that same album unpicks it and hides the album bar;
        // tapping another album moves the pick. With nothing picked, a tap opens the album's
        // photos.
        top_GridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (Album_Select_State) {
                    if (currentAlbum.path.equals(album_list.get(position).path)) {
                        Album_Select_State = false;
                        album_layout.setVisibility(View.GONE);
                        currentAlbum = null;
                    } else
                        currentAlbum = album_list.get(position);

                    top_adapter.notifyDataSetChanged();
                } else {
                    currentAlbum = album_list.get(position);
                    getPictureFile(currentAlbum);
                }
            }
        });

        // Enters album selection only when nothing is picked yet, and returns true to consume the
        // press. Otherwise it returns false.
        top_GridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean flag = false;
                if (!Album_Select_State) {
                    Album_Select_State = true;
                    album_layout.setVisibility(View.VISIBLE);
                    currentAlbum = album_list.get(position);
                    flag = true;
                }
                return flag;
            }
        });

        album_layout = (RelativeLayout) view.findViewById(R.id.album_layout);
        LinearLayout album_clear_Layout = (LinearLayout) view.findViewById(R.id.album_clear_Layout);
        album_clear_Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCurAlbum();
            }
        });
        LinearLayout album_rename_Layout = (LinearLayout) view.findViewById(R.id.album_rename_Layout);
        album_rename_Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameCurAlbum();
            }
        });
    }

    private void clearCurAlbum() {
        // picturecount is held as a String and parsed here for the confirmation text.
        String message = String.format(getString(R.string.makesuredelete), Integer.valueOf(currentAlbum.picturecount));
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.clear_all))
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startWaiting();
                                // Deletes only the files that PhotoFilter accepts directly inside
                                // the album folder. Other files and the folder itself are left in
                                // place.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        PhotoFilter filter = new PhotoFilter();
                                        File[] photos = new File(currentAlbum.path)
                                                .listFiles(filter);

                                        if (photos != null) {
                                            for (int i = 0; i < photos.length; i++)
                                                Util.deleteFile(getActivity(), photos[i]);
                                        }

                                        // List changes are posted back to the UI thread.
                                        // LOAD_ALBUMS_SUCC then redraws the album grid and hides
                                        // the album bar and the waiting view.
                                        localhandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ResourceManager.album_list.remove(currentAlbum);
                                                album_list.remove(currentAlbum);
                                                currentAlbum = null;
                                                Album_Select_State = false;
                                                localhandler.sendEmptyMessage(LOAD_ALBUMS_SUCC);
                                            }
                                        });
                                    }
                                }.start();
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void renameCurAlbum() {
        // The album can be renamed only if its parent folder is writable. Otherwise the name field
        // is locked and OK just closes the dialog.
        final File file = new File(currentAlbum.path);
        final boolean canWrite = file.getParentFile().canWrite();
        Log.e(file.getParentFile() + "", canWrite + "");
        LayoutInflater picinflater = getActivity().getLayoutInflater();
        View layout = picinflater.inflate(R.layout.dialog_rename, (ViewGroup) getActivity().findViewById(R.id.dialog));
        final EditText name_txt = (EditText) layout.findViewById(R.id.name_txt);
        name_txt.setText(currentAlbum.displayName);
        if (!canWrite) {
            name_txt.setFocusable(false);
            name_txt.setBackgroundColor(Color.TRANSPARENT);
        } else
            name_txt.setSelection(currentAlbum.displayName.length());

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.rename) + "：")
                .setView(layout)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!canWrite) {
                                    dialog.dismiss();
                                } else {
                                    String filename = name_txt.getText().toString();
                                    String new_Dir_Path = file.getParent() + "/" + filename;
                                    File albumFolder = new File(new_Dir_Path);
                                    // The target folder is created when it is missing or when a
                                    // non-folder holds that name. If creation reports failure, the
                                    // rename stops before any photo moves.
                                    if (!albumFolder.exists()
                                            || (albumFolder.exists() && !albumFolder.isDirectory())) {
                                        boolean isSucc = Util.createNewFolder(getActivity(), new_Dir_Path);
                                        if (!isSucc) {
                                            dialog.dismiss();
                                            return;
                                        }
                                    }

                                    startLoading();
                                    // The worker re-reads the name and moves the photos one by one
                                    // with Util.renameto(destination, source). It stops at the
                                    // first failure. The paths moved so far, even after a partial
                                    // failure, are passed to Util.updataSystemSql.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            boolean isSucc = true;
                                            String filename = name_txt.getText().toString();
                                            String new_Dir_Path = file.getParent() + "/" + filename;
                                            PhotoFilter filter = new PhotoFilter();
                                            File[] photos = new File(currentAlbum.path).listFiles(filter);
                                            if (photos != null) {
                                                List<String> templist = new ArrayList<String>();
                                                for (int i = 0; i < photos.length; i++) {
                                                    File newfile = new File(new_Dir_Path + "/" + photos[i].getName());
                                                    isSucc = Util.renameto(getActivity(), newfile, photos[i]);
                                                    if (!isSucc)
                                                        break;

                                                    templist.add(new_Dir_Path + "/"
                                                            + photos[i].getName());
                                                }
                                                String[] paths = templist.toArray(new String[templist.size()]);
                                                Util.updataSystemSql(getActivity(), paths);
                                            }

                                            // On full success the album entry is replaced in both
                                            // lists. The new entry points its icon at the same
                                            // file name inside the new folder and keeps the old
                                            // picture count.
                                            if (isSucc) {
                                                LocalAlbumInfo newAlbumInfo = new LocalAlbumInfo();
                                                newAlbumInfo.displayName = filename;
                                                newAlbumInfo.icon_path = new_Dir_Path + "/"
                                                        + new File(currentAlbum.icon_path).getName();
                                                newAlbumInfo.path = new_Dir_Path;
                                                newAlbumInfo.picturecount = currentAlbum.picturecount;
                                                ResourceManager.album_list.remove(currentAlbum);
                                                album_list.remove(currentAlbum);
                                                ResourceManager.album_list.add(newAlbumInfo);
                                                album_list.add(newAlbumInfo);
                                                currentAlbum = null;
                                                Album_Select_State = false;
                                                localhandler.sendEmptyMessage(LOAD_ALBUMS_SUCC);
                                            } else {
                                                // On failure only the loading view is closed. The
                                                // album stays picked and its entry is unchanged.
                                                localhandler.sendEmptyMessage(RENAME_ALBUMS_FAILED);

                                            }
                                        }
                                    }.start();

                                }
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /////////////////////////////Main/////////////////////////////////

    ///////////////////////////////Paste//////////////////////////////////

    private void initview_pastelayout(View view) {
        pastinfo_layout = (RelativeLayout) view.findViewById(R.id.pastinfo_layout);
        paste_textview = (TextView) view.findViewById(R.id.paste_textview);
        clearLayout = (LinearLayout) view.findViewById(R.id.clearLayout);
        // Empties the shared clipboard and brings the breadcrumb and size text back in place of
        // the paste bar.
        clearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResourceManager.copy_list.clear();
                pastinfo_layout.setVisibility(View.GONE);
                hs.setVisibility(View.VISIBLE);
                size_txt.setVisibility(View.VISIBLE);
            }
        });

        pasteLayout = (LinearLayout) view.findViewById(R.id.pasteLayout);
        pasteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target folder must be writable. A null currentDir skips this check.
                if (currentDir != null && !currentDir.canWrite())
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.cannotwrite), Toast.LENGTH_SHORT)
                            .show();
                else if (ResourceManager.copy_list.size() > 0) {
                    // FromWhere 0 marks local entries, which the copy and cut menu items set. Any
                    // other source pastes one file at a time through pasteRemote and rejects the
                    // whole batch if any entry is a folder.
                    if (ResourceManager.copy_list.get(0).FromWhere != 0) {
                        // totalCount is the batch size at the start. pasteRemote uses it for its
                        // "n/total" label.
                        totalCount = ResourceManager.copy_list.size();
                        for (int i = 0; i < totalCount; i++) {
                            if (ResourceManager.copy_list.get(i).isDirectory) {
                                Toast.makeText(getActivity(),
                                        getString(R.string.no_support_folder), Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                        }
                        startProgressDialog(getString(R.string.pasting), false);
                        pasteRemote();
                    } else {
                        totalCount = ResourceManager.copy_list.size();
                        startProgressDialog(getString(R.string.pasting), true);
                        pasteLocal();
                    }
                }
            }
        });

        init_paste_info();
    }

    private void initview_menulayout(View view) {
        //main菜单
        menuoptions = LocalMoreMenu.show_main_menu(getActivity(), menuoptions);
        grid_dir_menu = (GridView) view.findViewById(R.id.grid_dir_menu);
        grid_dir_menu.setNumColumns(menuoptions.length);
        menuadapter = new MenuAdapter(getActivity(), menuoptions);
        grid_dir_menu.setAdapter(menuadapter);
        grid_dir_menu.setVisibility(View.GONE);
        grid_dir_menu.setOnItemClickListener(grid_dir_menuItemClickListener);

        //pop菜单
        more_menuoptions_single = LocalMoreMenu.show_single_menu(getActivity(), frag_type, more_menuoptions_single);
        more_menuoptions_multi_unselectall = LocalMoreMenu.show_unselectall_menu(getActivity(), frag_type, more_menuoptions_multi_unselectall);
        more_menuoptions_multi_selectall = LocalMoreMenu.show_selectall_menu(getActivity(), frag_type, more_menuoptions_multi_selectall);
        more_dir_menu = (ListView) view.findViewById(R.id.more_dir_menu);
        moreadapter = new MoreMenuAdapter(getActivity(), more_menuoptions_single);
        more_dir_menu.setAdapter(moreadapter);
        more_dir_menu.setVisibility(View.GONE);
        more_dir_menu.setOnItemClickListener(more_dir_menuItemClickListener);
    }

    private void initView_WifiList(LayoutInflater inflater) {
        // The server dialog is built once here and reopened by sendFiles. Its list items toggle
        // hosts in selectHosts.
        listAdapter = new WifiListAdapter(getActivity(), this);
        View window = inflater.inflate(R.layout.dialog_selectserver, null);
        ListView listView = (ListView) window.findViewById(R.id.server_list);
        waiting_layout = (LinearLayout) window.findViewById(R.id.waiting_layout);
        listView.setAdapter(listAdapter);
        dialog_select_server = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.serverlist))
                .setView(window)
                .setPositiveButton(getString(R.string.sendto),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With no host ticked, only a toast is shown. Otherwise, when
                                // wifiTrans accepts the hosts, the transfer screen opens with
                                // request code 101. The host and file selections are cleared in
                                // both cases.
                                dialog_select_server.dismiss();
                                if (selectHosts == null
                                        || selectHosts.size() <= 0) {
                                    Toast.makeText(
                                            getActivity(),
                                            getString(R.string.no_person_selected),
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                else {
                                    MobclickAgent.onEvent(getActivity(), "TRANS_COUNT");
                                    if (ResourceManager.wifiTrans
                                            .selectHost(selectHosts))
                                        getActivity().startActivityForResult(
                                                new Intent(
                                                        getActivity(),
                                                        FileTransferTaskActivity.class),
                                                101);
                                    selectHosts.clear();
                                    cancel_select();
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                selectHosts.clear();
                                dialog_select_server.dismiss();
                            }
                        }).create();
        // Touching outside does not close the dialog, so only the two buttons can close it and
        // clear selectHosts.
        dialog_select_server.setCanceledOnTouchOutside(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                HostInfo hostInfo = hostList.get(position);
                // Toggles the host in or out of selectHosts. contains and remove depend on
                // HostInfo equality.
                if (selectHosts.contains(hostInfo)) {
                    selectHosts.remove(hostInfo);
                } else
                    selectHosts.add(hostInfo);

                listAdapter.notifyDataSetChanged();
            }
        });
    }

    ///////////////////////////////Paste////////////////////////////////

    protected void refreshData(boolean forceReload) {
        // Shows the waiting view. refreshFinshed hides it again, except for type 115, where
        // LOAD_APKICON_SUCC hides it.
        if (empty_layout != null && empty_layout.isShown())
            empty_layout.setVisibility(View.GONE);

        startWaiting();
        switch (frag_type) {
            case 101:
                // Media and document types load through ResourceManager, which reports back
                // through loadFileSuccess.
                ResourceManager.instance().getPicturefile(getActivity(), forceReload);
                break;

            case 102:
                ResourceManager.instance().getVideofile(getActivity(), forceReload);
                break;

            case 103:
                ResourceManager.instance().getMusicfile(getActivity(), forceReload);
                break;

            case 104:
                ResourceManager.instance().readFile(forceReload, false);
                break;

            // Folder-style and favorites types need no loading step. A zero-delay message makes
            // refreshFinshed run on a later pass of the message loop, after this method returns.
            case 106:
            case 107:
            case 108:
            case 109:
            case 114:
                delayHandler.sendEmptyMessageDelayed(MSG_LOAD_DATA, 0);
                break;

            case 115:
                ResourceManager.instance().readFile(forceReload, false);
                break;

            default:
                break;
        }
    }

    @Override
    protected void refreshFinshed() {
        // Type 115 keeps the waiting view up until its APK icons are loaded.
        if (frag_type != 115)
            stopWaiting();

        arraylist.clear();
        switch (frag_type) {
            // Type 101 shows albums, not files. It fills and date-sorts album_list, switches to
            // the album grid with a fade, and returns before the file sorting below.
            case 101:
                album_list.clear();
                album_list.addAll(ResourceManager.album_list);
                AlbumComparator.changedateSort(album_list);
                top_adapter.notifyDataSetChanged();

                updateUI();
                switchViewType(true, true);
                empty_layout.setVisibility(album_list.size() > 0 ? View.GONE : View.VISIBLE);
                return;

            case 102:
                arraylist.addAll(ResourceManager.video_list);
                break;

            case 103:
                arraylist.addAll(ResourceManager.music_list);
                break;

            case 104:
                arraylist.addAll(ResourceManager.document_list);
                break;

            case 106:
            case 107:
            case 109:
            case 114:
                // A pending jump target wins over the current folder. Either way getdata fills
                // arraylist before the sorting below.
                if (jumpPath != null && jumpPath.length() > 0) {
                    jumpToPath(jumpPath);
                    jumpPath = null;
                } else if (currentDir != null)
                    changeCurPath(currentDir.getAbsolutePath());
                break;

            case 108:
                arraylist.addAll(ResourceManager.favorite_list);
                break;

            case 115:
                arraylist.addAll(ResourceManager.apk_list);
                break;

            case 116:
                arraylist.addAll(ResourceManager.backupapp_list);
                break;

            default:
                break;
        }

        // Runs before sorting, so the sort and redraw work on the cleaned list.
        Util.clear_noexistdata(arraylist);
        sortFiles(curSortType);
        if (frag_type == 115)
            getApkIcons();
        else
            updateUI();
    }

    private void getApkIcons() {
        // Icons are loaded one by one on a worker thread, and the cancel flag is checked before
        // each one. LOAD_APKICON_SUCC redraws once the whole batch is done.
        new Thread() {
            @Override
            public void run() {
                isapkiconloadcanceled = false;
                for (int i = 0; i < arraylist.size(); i++) {
                    if (!isapkiconloadcanceled)
                        Util.loadApkFileIcon(getActivity(), arraylist.get(i).getAbsolutePath());
                }
                if (!isapkiconloadcanceled)
                    localhandler.sendEmptyMessage(LOAD_APKICON_SUCC);
            }
        }.start();
    }

    @Override
    public void refreshWhenHideChange() {
        // Folder views reload because getdata's dot-name filter reads ResourceManager's
        // hidden-file setting.
        if (FragmentType.isFolderView_Fragment(frag_type))
            refreshData(true);
    }

    @Override
    public void refreshWhenThumbChange() {
        updateUI();
    }

    protected void updateUI() {
        // Refreshes the four file adapters, but not the album grid adapter.
        listadapter.updata();
        gridadapter.updata();
        expandableadapter.changedata(arraylist);
        expandableadapter.notifyDataSetChanged();
        picture_adapter.updata();
        // When the album grid is showing, the empty view follows album_list; otherwise it follows
        // arraylist. For example, 0 albums shown means the empty view is visible.
        empty_layout.setVisibility((isAlbumShown == true ? album_list.size() > 0 : arraylist.size() > 0) ? View.GONE : View.VISIBLE);
    }

    private void changeCurPath(final String path) {
        // Only folder-style types other than favorites navigate. currentDir is set first, then the
        // folder is listed, then the path bar is rebuilt.
        if (FragmentType.isFolderView_exceptFavor_Fragment(frag_type)) {
            currentDir = new File(path);
            getdata(currentDir.getAbsolutePath());
            initview_pathlayout(rootView);
        }
    }

    protected void recycleLocal() {
        // Drains recycle_list from its head on a worker thread and sends RECYCLE_SUCC once the
        // list is empty.
        new Thread() {
            public void run() {
                while (ResourceManager.recycle_list.size() > 0) {
                    OFile oFile = ResourceManager.recycle_list.get(0);
                    File toFile = new File(oFile.path);

                    // Checked for every entry, so the bin folder is recreated if it vanishes
                    // partway through.
                    if (!new File(ResourceManager.RECYCLE_PATH).exists())
                        new File(ResourceManager.RECYCLE_PATH).mkdirs();

                    // A name already present in the bin gets a prefix of the current time to the
                    // minute (yyyyMMddHHmm) plus an underscore. So "a.txt" becomes a 12-digit
                    // stamp followed by "_a.txt". If that name is taken too, a counter and an
                    // underscore follow the stamp.
                    String newpathString = ResourceManager.RECYCLE_PATH + "/" + toFile.getName();
                    if (new File(newpathString).exists()) {
                        SimpleDateFormat date = new SimpleDateFormat("yyyyMMddHHmm");
                        String time = date.format(System.currentTimeMillis());
                        newpathString = ResourceManager.RECYCLE_PATH + "/" + time + "_" + toFile.getName();
                        for (int n = 1; new File(newpathString).exists(); n++)
                            newpathString = ResourceManager.RECYCLE_PATH + "/" + time + "_" + n + "_" + toFile.getName();
                    }

                    //文件夹
                    if (toFile.isDirectory()) {
                        // A folder is renamed into the bin. If that fails, it is copied there, and
                        // the source is deleted only when the copy produced the target.
                        File newFile = new File(newpathString);
                        boolean isCutSucc = toFile.renameTo(newFile);
                        if (!isCutSucc) {
                            Util.copyFolder(getActivity(), toFile.getAbsolutePath(), newpathString, true, null, null);
                            if (newFile.exists())//copy成功
                                Util.deleteFileOrDirectory(getActivity(), toFile.getAbsolutePath());
                        }
                    } else {
                        // A file is renamed into the bin, and Util.removefile is called with the
                        // original path. If the rename fails, the file is copied there instead.
                        File newFile = new File(newpathString);
                        boolean isCutSucc = toFile.renameTo(newFile);
                        if (!isCutSucc) {
                            Util.copyFile(getActivity(), toFile.getAbsolutePath(), newpathString, true, null);
                        } else
                            Util.removefile(toFile);
                    }

                    // 写入回收站记录
                    if (new File(newpathString).exists()) {
                        RecycleFile Rfile = new RecycleFile(oFile, newpathString);
                        DB.instance().addRecycle(Rfile);
                    }
                    // The head is removed only after it is processed, and only if the list is not
                    // empty at that point.
                    if (ResourceManager.recycle_list.size() > 0)
                        ResourceManager.recycle_list.remove(0);
                }
                localhandler.sendEmptyMessage(RECYCLE_SUCC);
            }
        }.start();
    }

    protected void pasteLocal() {
        // Drains copy_list from its head on a worker thread while isPasting stays true. All
        // arraylist changes are posted to the UI thread through localhandler.
        isPasting = true;
        new Thread() {
            public void run() {
                List<String> templist = new ArrayList<String>();
                while (ResourceManager.copy_list.size() > 0 && isPasting) {
                    OFile oFile = ResourceManager.copy_list.get(0);
                    final File toFile = new File(oFile.path);
                    // arraylist holds the folder being viewed, so a source already listed here is
                    // pasting onto itself. No file work is done; the posted removal and the re-add
                    // below leave the listing unchanged.
                    if (arraylist.contains(toFile)) {
                        localhandler.post(new Runnable() {
                            @Override
                            public void run() {
                                arraylist.remove(toFile);
                            }
                        });
                    } else {
                        // 文件夹
                        if (toFile.isDirectory()) {
                            // operationType 1 is cut, as set by the cut menu item. It tries a
                            // rename first. If that fails, it copies, then scans the new folder
                            // and deletes the source, but only when the target exists and no error
                            // stopped the paste.
                            String newpath = currentDir.getAbsolutePath() + "/" + toFile.getName();
                            final File newFile = new File(newpath);
                            if (oFile.operationType == 1) {
                                boolean isCutSucc = toFile.renameTo(newFile);
                                if (!isCutSucc) {
                                    Util.copyFolder(getActivity(), toFile.getAbsolutePath(), newpath, true, templist, new Util.FilePasteListener() {
                                        @Override
                                        public void onProgress(float finish, long total) {
                                            totalLength = total;
                                            currentLength = finish;
                                            handler.sendEmptyMessage(13);
                                        }

                                        @Override
                                        public void curFileName(String path) {
                                            detail_message = path;
                                            handler.sendEmptyMessage(14);
                                        }

                                        @Override
                                        public void onError() {
                                            isPasting = false;
                                        }
                                    });
                                    if (newFile.exists() && isPasting) {
                                        Util.ScanFolder(getActivity(), newpath);
                                        Util.deleteFileOrDirectory(getActivity(), toFile.getAbsolutePath());
                                    }
                                } else {
                                    // After a successful rename the progress jumps straight to
                                    // done: the current length is set to the total before messages
                                    // 14 and 13 go out.
                                    detail_message = toFile.getAbsolutePath();
                                    handler.sendEmptyMessage(14);
                                    currentLength = totalLength;
                                    handler.sendEmptyMessage(13);
                                    Util.ScanFolder(getActivity(), newpath);
                                }
                            } else {
                                // Copy leaves the source in place and scans the new folder only
                                // when it exists and no error occurred.
                                Util.copyFolder(getActivity(), toFile.getAbsolutePath(), newpath, false, templist, new Util.FilePasteListener() {
                                    @Override
                                    public void onProgress(float finish, long total) {
                                        totalLength = total;
                                        currentLength = finish;
                                        handler.sendEmptyMessage(13);
                                    }

                                    @Override
                                    public void curFileName(String path) {
                                        detail_message = path;
                                        handler.sendEmptyMessage(14);
                                    }

                                    @Override
                                    public void onError() {
                                        isPasting = false;
                                    }
                                });
                                if (newFile.exists() && isPasting)
                                    Util.ScanFolder(getActivity(), newpath);
                            }
                        }
                        // 单文件
                        else {
                            // A single file goes to currentDir plus its own name, with no renaming
                            // on a clash.
                            String newpath = currentDir.getAbsolutePath() + "/"
                                    + toFile.getName();
                            File newFile = new File(newpath);

                            if (oFile.operationType == 1) {

                                boolean isCutSucc = toFile.renameTo(newFile);
                                if (!isCutSucc) {
                                    boolean isCopySucc = Util.copyFile(getActivity(),
                                            toFile.getAbsolutePath(), currentDir.getAbsolutePath()
                                                    + "/" + toFile.getName(), true, new Util.FilePasteListener() {
                                                @Override
                                                public void onProgress(float finish, long total) {
                                                    totalLength = total;
                                                    currentLength = finish;
                                                    handler.sendEmptyMessage(13);
                                                }

                                                @Override
                                                public void curFileName(String path) {
                                                    detail_message = path;
                                                    handler.sendEmptyMessage(14);
                                                }

                                                @Override
                                                public void onError() {
                                                    isPasting = false;
                                                }
                                            });

                                    // Only copies that finished without an error are collected for
                                    // the media update.
                                    if (isCopySucc && isPasting)
                                        templist.add(newpath);

                                } else {
                                    detail_message = toFile.getAbsolutePath();
                                    handler.sendEmptyMessage(14);
                                    currentLength = totalLength;
                                    handler.sendEmptyMessage(13);
                                    templist.add(newpath);
                                    Util.removefile(toFile);
                                }
                            } else {
                                boolean isCopySucc = Util.copyFile(getActivity(),
                                        toFile.getAbsolutePath(), newpath, false, new Util.FilePasteListener() {
                                            @Override
                                            public void onProgress(float finish, long total) {
                                                totalLength = total;
                                                currentLength = finish;
                                                handler.sendEmptyMessage(13);
                                            }

                                            @Override
                                            public void curFileName(String path) {
                                                detail_message = path;
                                                handler.sendEmptyMessage(14);
                                            }

                                            @Override
                                            public void onError() {
                                                isPasting = false;
                                            }
                                        });
                                if (isCopySucc && isPasting)
                                    templist.add(newpath);
                            }

                        }
                    }

                    // 更新列表
                    final File newFile = new File(currentDir.getAbsolutePath() + "/" + toFile.getName());
                    localhandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (arraylist.contains(newFile))
                                arraylist.remove(newFile);

                            arraylist.add(newFile);
                        }
                    });
                    // Guarded because other code also empties the shared list, for example on
                    // paste_succ.
                    if (ResourceManager.copy_list.size() > 0)
                        ResourceManager.copy_list.remove(0);
                }
                // 系统scan
                String[] paths = templist.toArray(new String[templist.size()]);
                Util.updataSystemSql(getActivity(), paths);
                handler.sendEmptyMessage(5);
            }
        }.start();
    }

    private void pasteRemote() {
        // Handles only the head entry. The next call comes from that entry's completion, so remote
        // pastes form a chain of calls, not a loop.
        if (ResourceManager.copy_list.size() == 0) {
        } else {
            final OFile oFile = ResourceManager.copy_list.get(0);
            totalLength = oFile.length;
            currentLength = 0;
            // The label counts from the start of the batch. For example, with totalCount 5 and 3
            // entries left, it shows 5 - 3 + 1 = "3/5".
            detail_message = getString(R.string.pasting_file)
                    + (totalCount - ResourceManager.copy_list.size() + 1) + "/" + totalCount;
            handler.sendEmptyMessage(9);

            // FromWhere 6 copies over SMB on a new thread; the other codes map to a cloud service
            // singleton. An unknown code resets the paste bar and shows an error.
            if (oFile.FromWhere == 6)
                new Thread() {
                    @Override
                    public void run() {
                        pasteFromSMB(oFile);
                    }
                }.start();
            else if (oFile.FromWhere == 1)
                pasteFromCloud(CloudDropbox.instance(getActivity()), oFile);
            else if (oFile.FromWhere == 2)
                pasteFromCloud(CloudSkyDrive.instance(getActivity()), oFile);
            else if (oFile.FromWhere == 5)
                pasteFromCloud(CloudSybeDor.instance(getActivity()), oFile);
            else if (oFile.FromWhere == 3)
                pasteFromCloud(CloudGoogleDrive.instance(getActivity()), oFile);
            else if (oFile.FromWhere == 4)
                pasteFromCloud(CloudBox.instance(getActivity()), oFile);
            else if (oFile.FromWhere == 8)
                pasteFromCloud(CloudBaidu.instance(getActivity()), oFile);
            else if (oFile.FromWhere == 9)
                pasteFromCloud(CloudSinaVD.instance(getActivity()), oFile);
            else {
                init_paste_info();
                stopProgressDialog();
                showErrorDialog(getString(R.string.unkown_error));
            }

            // Attached again for each file on the inherited progress dialog. Cancelling stops the
            // active source and drops the rest of the queue.
            mDownloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (oFile.FromWhere == 6)
                        isrunning = false;
                    else if (oFile.FromWhere == 1)
                        CloudDropbox.instance(getActivity()).cancelCurrentOP();
                    else if (oFile.FromWhere == 2)
                        CloudSkyDrive.instance(getActivity()).cancelCurrentOP();
                    else if (oFile.FromWhere == 5)
                        CloudSybeDor.instance(getActivity()).cancelCurrentOP();
                    else if (oFile.FromWhere == 3)
                        CloudGoogleDrive.instance(getActivity()).cancelCurrentOP();
                    else if (oFile.FromWhere == 4)
                        CloudBox.instance(getActivity()).cancelCurrentOP();
                    else if (oFile.FromWhere == 8)
                        CloudBaidu.instance(getActivity()).cancelCurrentOP();
                    else if (oFile.FromWhere == 9)
                        CloudSinaVD.instance(getActivity()).cancelCurrentOP();

                    ResourceManager.copy_list.clear();
                    pastinfo_layout.setVisibility(View.GONE);
                    hs.setVisibility(View.VISIBLE);
                    size_txt.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), getString(R.string.cancelcontrol), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void pasteFromSMB(final OFile oFile) {
        // Set before reading. Dialog cancel or paste_fail clears it, which ends the copy loop.
        isrunning = true;
        MobclickAgent.onEvent(getActivity(), "SMB_DOWNLOAD"); //友盟统计次数
        InputStream in = null;
        OutputStream out = null;
        try {
            File target = getPasteTarget(oFile.name);
            SmbFile fromFile = new SmbFile(oFile.path);
            in = new BufferedInputStream(new SmbFileInputStream(fromFile));
            out = new FileOutputStream(target);
            // Copies in 1 KiB chunks and posts message 10 after each chunk so the progress
            // updates.
            byte[] buffer = new byte[1024];
            int len = in.read(buffer);
            while (len != -1 && isrunning) {
                out.write(buffer, 0, len);
                currentLength += len;
                handler.sendEmptyMessage(10);
                len = in.read(buffer);
            }
            // The streams are closed here, and the finally block closes them again, ignoring
            // errors.
            in.close();
            out.close();

            // Only runs when the copy was not interrupted. It removes the head entry, lists the
            // new file, deletes the SMB source for a cut, then either reports the end (message 5)
            // or starts the next entry.
            if (isrunning) {
                if (ResourceManager.copy_list.size() > 0)
                    ResourceManager.copy_list.remove(0);

                arraylist.add(target);
                if (oFile.operationType == 1)
                    fromFile.delete();

                if (ResourceManager.copy_list.size() == 0)
                    handler.sendEmptyMessage(5);
                else
                    pasteRemote();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            handler.sendEmptyMessage(11);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
            }
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
            }
        }
    }

    private File getPasteTarget(String name) throws IOException {
        // Accepts only a plain name that lands directly in currentDir. In /sd/DCIM, "photo.jpg"
        // gives /sd/DCIM/photo.jpg. "../x.jpg" resolves to parent /sd and "a/b.jpg" to parent
        // /sd/DCIM/a, so both throw, as do "", "." and "..".
        File target = new File(currentDir.getAbsolutePath() + "/" + name);
        String fileName = target.getName();
        File parent = target.getParentFile();
        if (fileName.length() == 0 || fileName.equals(".") || fileName.equals("..") || parent == null
                || !parent.getCanonicalPath().equals(currentDir.getCanonicalPath()))
            throw new IOException("Invalid file name: " + name);
        return target;
    }

    private void pasteFromCloud(final CloudInterface cloudInterface, final OFile oFile) {
        final File target;
        try {
            // The name is checked before the cloud service is called. A rejected name sends
            // message 11 and starts no download.
            target = getPasteTarget(oFile.name);
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(11);
            return;
        }
        cloudInterface.downloadFile(oFile.path, target.getAbsolutePath(), new CloudOperationListener() {
            @Override
            public void onComplete() {
                // On download completion, the head entry is removed and the file is listed. A cut
                // also deletes the cloud copy, and the next entry starts only after that deletion
                // succeeds.
                if (ResourceManager.copy_list.size() > 0)
                    ResourceManager.copy_list.remove(0);

                arraylist.add(target);
                if (oFile.operationType == 1) {
                    cloudInterface.deleteFile(oFile.path, new CloudOperationListener() {
                        @Override
                        public void onComplete() {
                            if (ResourceManager.copy_list.size() == 0)
                                handler.sendEmptyMessage(5);
                            else
                                pasteRemote();
                        }

                        @Override
                        public void onError() {
                            handler.sendEmptyMessage(11);
                        }
                    });
                } else {
                    if (ResourceManager.copy_list.size() == 0)
                        handler.sendEmptyMessage(5);
                    else
                        pasteRemote();
                }
            }

            @Override
            public void onProgress(long finish, long total) {
                // Only the current length is updated here. totalLength was set from the entry's
                // length in pasteRemote.
                currentLength = finish;
                handler.sendEmptyMessage(10);
            }

            @Override
            public void onError() {
                handler.sendEmptyMessage(11);
            }
        });
    }

    ////////////////////////////////Item函数////////////////////////////////////////////

    public AdapterView.OnItemClickListener grid_dir_menuItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item id comes from menuadapter. The cases match the option ids built by
            // LocalMoreMenu.
            int curitem = (int) menuadapter.getItemId(position);
            switch (curitem) {
                //selected copy
                case 101:
                    // Copy replaces the whole clipboard with local entries marked operationType 0.
                    // Any earlier clipboard is lost.
                    ResourceManager.copy_list.clear();
                    for (int i = 0; i < dir_selected_list.size(); i++) {
                        File localFile = dir_selected_list.get(i);
                        OFile file = new OFile(localFile);
                        file.FromWhere = 0;
                        file.operationType = 0;
                        ResourceManager.copy_list.add(file);
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.copyorcut_succ), Toast.LENGTH_SHORT).show();
                    init_paste_info();
                    cancel_select();
                    break;
                //selected cut
                case 102:
                    // Cut needs a writable current folder, because the sources are removed from
                    // here later.
                    if (currentDir != null && !currentDir.canWrite())
                        Toast.makeText(getActivity(), getResources().getString(R.string.cannotwrite), Toast.LENGTH_SHORT).show();
                    else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.copyorcut_succ), Toast.LENGTH_SHORT).show();
                        ResourceManager.copy_list.clear();
                        for (int i = 0; i < dir_selected_list.size(); i++) {
                            File localFile = dir_selected_list.get(i);
                            OFile file = new OFile(localFile);
                            file.FromWhere = 0;
                            file.operationType = 1;
                            ResourceManager.copy_list.add(file);
                        }
                        init_paste_info();
                        cancel_select();
                    }
                    break;
                //selected delete
                case 103:
                    if (currentDir != null && !currentDir.canWrite())
                        Toast.makeText(getActivity(), getResources().getString(R.string.cannotwrite), Toast.LENGTH_SHORT).show();
                    else
                        showdeletedialog(dir_selected_list, arraylist);
                    break;
                //more
                case 108:
                    // Toggles the more menu: a 150 ms fade-in when hidden, hide_more_menu when
                    // shown.
                    boolean flag = more_dir_menu.isShown();
                    if (!flag)
                        animationController.fadeIn(more_dir_menu, 150, 0);
                    else
                        hide_more_menu();
                    break;

                //send via wifi
                case 110:
                    sendFiles();
                    break;
            }
        }
    };

    private void hide_more_menu() {
        if (more_dir_menu.isShown()) {
            // The view is made invisible at once and the fade-out plays over it, so no click
            // reaches the menu during the animation.
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(150);
            more_dir_menu.setVisibility(View.INVISIBLE);
            more_dir_menu.startAnimation(animation);
        }
    }

    public AdapterView.OnItemClickListener more_dir_menuItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item id comes from moreadapter, whose option set depends on how many files are
            // picked.
            int curitem = (int) moreadapter.getItemId(position);
            File file;
            switch (curitem) {
                //更多全选
                case 106:
                    // Select all copies arraylist into the selection and switches the more menu to
                    // its all-picked options.
                    dir_selected_list.clear();
                    dir_selected_list.addAll(arraylist);
                    moreadapter.updateMenus(more_menuoptions_multi_unselectall);
                    updateUI();
                    break;
                //更多取消
                case 107:
                    cancel_select();
                    break;
                //移入保险柜
                case 111:
                    if (dir_selected_list.isEmpty())
                        Toast.makeText(getActivity(), getString(R.string.no_file_selected), Toast.LENGTH_SHORT).show();
                    else {
                        isthreadcanceled = false;
                        // The total size is summed before starting. If Util.getFileSize throws,
                        // summing stops and the partial total is kept, so the percentage can go
                        // past 100.
                        totalLength = 0;
                        currentLength = 0;
                        int i = 0;
                        try {
                            for (i = 0; i < dir_selected_list.size(); i++)
                                totalLength += Util.getFileSize(dir_selected_list.get(i));
                        } catch (Exception e) {
                        }

                        startmovetosafeboxLoading(getString(R.string.box_adding));
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    int i = 0;
                                    // Each file gets a new SafeBoxUtils whose progress callback
                                    // adds to currentLength. After a cancel, the remaining files
                                    // are skipped but ADD_BOX_SUCC is still sent. Any exception
                                    // sends ADD_BOX_FAILED.
                                    for (; i < dir_selected_list.size(); i++) {
                                        if (!isthreadcanceled) {
                                            File file = dir_selected_list.get(i);
                                            utils = new SafeBoxUtils(getActivity());
                                            utils.setIntoBoxListener(new SafeBoxUtils.IntoBoxListener() {
                                                @Override
                                                public void Progress(long pro) {
                                                    currentLength += pro;
                                                    localhandler.sendEmptyMessage(ADD_BOX_UPDATE);
                                                }
                                            });
                                            utils.Rename_changeFileToBox(file, "");
                                        }
                                    }
                                    localhandler.sendEmptyMessage(ADD_BOX_SUCC);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    localhandler.sendEmptyMessage(ADD_BOX_FAILED);
                                }
                            }
                        }.start();
                    }
                    break;
                //属性
                case 112:
                    // Properties are shown for the first picked file only.
                    if (dir_selected_list.size() > 0) {
                        file = dir_selected_list.get(0);
                        showattribute(file);
                    }
                    break;
                //重命名
                case 104:
                    if (currentDir != null && !currentDir.canWrite())
                        Toast.makeText(getActivity(), getResources().getString(R.string.cannotwrite), Toast.LENGTH_SHORT).show();
                    else {
                        renamedialog(dir_selected_list, arraylist);
                        cancel_select();
                    }
                    break;
                //分享
                case 109:
                    // Sharing is refused if any picked entry is a folder. In that case the
                    // selection is kept.
                    for (int i = 0; i < dir_selected_list.size(); i++) {
                        if (dir_selected_list.get(i).isDirectory()) {
                            Toast.makeText(getActivity(), getString(R.string.cannotshare), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    call_system_share(dir_selected_list);
                    cancel_select();
                    break;
                //打开状态
                case 116:
                    // A picked folder opens in place, or, for favorites, through
                    // HomeActivity.jumpToPath. A file is handed to ACTION_VIEW with a MIME type
                    // derived from its name. Duration 1 equals Toast.LENGTH_LONG.
                    if (dir_selected_list.size() > 0 && dir_selected_list.get(0).isDirectory()) {
                        if (frag_type == 108) {
                            HomeActivity activity = (HomeActivity) getActivity();
                            activity.jumpToPath(dir_selected_list.get(0).getAbsolutePath());
                        } else {
                            file = dir_selected_list.get(0);
                            getdata(file.getAbsolutePath());
                            currentDir = file;
                        }
                    } else {
                        try {
                            Intent it = new Intent(Intent.ACTION_VIEW);
                            it.setDataAndType(Uri.fromFile(dir_selected_list.get(0)), Util.getMIMEType(dir_selected_list.get(0).getName()));
                            startActivity(it);
                            cancel_select();
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getString(R.string.nowaytoopen), 1).show();
                        }
                    }
                    break;
                //打开路径
                case 117:
                    if (dir_selected_list.size() > 0) {
                        // The cast requires the host activity to be HomeActivity.
                        HomeActivity activity = (HomeActivity) getActivity();
                        activity.jumpToPath(dir_selected_list.get(0).getAbsolutePath());
                    }
                    break;
                //压缩
                case 105:
                    if (currentDir != null && !currentDir.canWrite())
                        Toast.makeText(getActivity(), getResources().getString(R.string.cannotwrite), Toast.LENGTH_SHORT).show();
                    else
                        compressdialog(currentDir, dir_selected_list, arraylist);
                    break;
                //收藏
                case 118:
                    // Adds to favorites without duplicates. contains compares File paths.
                    for (File file1 : dir_selected_list) {
                        if (!ResourceManager.favorite_list.contains(file1))
                            ResourceManager.favorite_list.add(file1);
                    }
                    cancel_select();
                    Toast.makeText(getActivity(), getString(R.string.intofavoritesucc), Toast.LENGTH_SHORT).show();
                    break;
                //删除收藏
                case 119:
                    // Removes the picked files from both the shared favorites and this list, then
                    // redraws.
                    ResourceManager.favorite_list.removeAll(dir_selected_list);
                    arraylist.removeAll(dir_selected_list);
                    updateUI();
                    cancel_select();
                    break;

                //移至回收站
                case 120:
                    // Only the fragment types FragmentType allows can recycle. Picked files are
                    // queued as local cut entries and removed from favorites before recycleLocal
                    // starts.
                    if (FragmentType.isCan_Recycle_Fragment(frag_type)) {
                        ResourceManager.recycle_list.clear();
                        for (int i = 0; i < dir_selected_list.size(); i++) {
                            File localFile = dir_selected_list.get(i);
                            OFile file1 = new OFile(localFile);
                            file1.FromWhere = 0;
                            file1.operationType = 1;
                            ResourceManager.recycle_list.add(file1);
                            //更新收藏列表
                            if (ResourceManager.favorite_list.contains(localFile))
                                ResourceManager.favorite_list.remove(localFile);
                        }
                        if (ResourceManager.recycle_list.size() > 0
                                && ResourceManager.recycle_list.get(0).FromWhere == 0) {
                            startWaiting();
                            recycleLocal();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            hide_more_menu();
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                int scrollPos = dir_listview.getFirstVisiblePosition();
                View v = dir_listview.getChildAt(0);
                // With no visible row, the top offset is stored as 0.
                int topOffset = v != null ? v.getTop() : 0;
                toTops.put(currentDir, scrollPos + "/" + topOffset);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

        }
    };

    public ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
            // Returns false so the expandable list still runs its default child-click handling.
            File file = expandableadapter.getChild(groupPosition, childPosition);
            click(file);
            return false;
        }
    };

    public AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            File file = arraylist.get(position);
            click(file);
        }
    };

    private void click(File file) {
        // In selection mode, a tap toggles the file in dir_selected_list. The more menu set is
        // then chosen by count, and a count of 0 leaves selection mode.
        if (dir_isselected) {
            if (dir_selected_list.contains(file))
                dir_selected_list.remove(file);
            else
                dir_selected_list.add(file);

            // The checks run in order. With a single-item list and that item picked, the
            // all-picked set wins over the single-item set.
            if (dir_selected_list.size() == arraylist.size())
                moreadapter.updateMenus(more_menuoptions_multi_unselectall);
            else if (dir_selected_list.size() == 1) {
                // Slot 1 of the single-item set is rewritten so its label says open folder for a
                // folder and open with for a file.
                if (dir_selected_list.get(0).isDirectory())
                    more_menuoptions_single[1] = new MenuInfo(116, getActivity().getResources().getString(R.string.openfolder), R.drawable.moremenu_open);
                else
                    more_menuoptions_single[1] = new MenuInfo(116, getActivity().getResources().getString(R.string.openstyle), R.drawable.moremenu_open);
                moreadapter.updateMenus(more_menuoptions_single);
            } else if (dir_selected_list.size() == 0)
                cancel_select();
            else
                moreadapter.updateMenus(more_menuoptions_multi_selectall);

            updateUI();
        } else {
            // Outside selection mode, a folder opens in place, or through HomeActivity for
            // favorites.
            if (file.isDirectory()) {
                if (frag_type == 108) {
                    HomeActivity activity = (HomeActivity) getActivity();
                    activity.jumpToPath(file.getAbsolutePath());
                } else {
                    getdata(file.getAbsolutePath());
                    currentDir = file;
                }
            } else if (Filetype.isTxtType(file) || Filetype.isXmlType(file)) {
                // TxtActivity reads its path and title from static fields, so both are set before
                // starting it.
                TxtActivity.txt_path = file.getAbsolutePath();
                TxtActivity.txt_title = file.getName();
                startActivity(new Intent(getActivity(), TxtActivity.class));
            } else if (Filetype.isPhotoType(file)) {
                // Adds every picture in the list to ImageViewActivity's static paths and passes
                // the tapped file's index as "id".
                List<OFile> pathArray = new ArrayList<OFile>();
                pathArray.addAll(Util.getlocalpicturefilepath(arraylist));
                ImageViewActivity.paths.addAll(pathArray);

                Intent intent = new Intent();
                intent.setClass(getActivity(), ImageViewActivity.class);
                intent.putExtra("id", Util.indexOfArray(file, pathArray));
                getActivity().startActivity(intent);
            } else if (Filetype.isZipType(file) || Filetype.isRarType(file)) {
                // Zip and rar files open the unzip dialog; anything else goes to ACTION_VIEW.
                showunzipdialog(file, arraylist);
            } else {
                try {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setDataAndType(Uri.fromFile(file), Util.getMIMEType(file.getName()));
                    startActivity(it);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getString(R.string.nowaytoopen), 1).show();
                }
            }
        }
    }

    public AdapterView.OnItemLongClickListener longListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            // Consumes the long press only outside selection mode, where it starts the selection.
            // During selection it returns false.
            boolean flag = false;
            if (!dir_isselected) {
                flag = true;
                File file = arraylist.get(position);
                longclick(file);
            }
            return flag;
        }
    };

    private AdapterView.OnItemLongClickListener expandlongListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            boolean flag = false;
            if (!dir_isselected) {
                flag = true;
                // Group and child indices come from tags on the row view, stored under the list
                // view and grid view ids. A child of -1 marks a group header, which starts nothing
                // but still consumes the press.
                int groupId = (Integer) v.getTag(R.id.dir_expandablelistview);
                int childId = (Integer) v.getTag(R.id.dir_gridview);
                if (childId != -1) {
                    File file = expandableadapter.getChild(groupId, childId);
                    longclick(file);
                }
            }
            return flag;
        }
    };

    private void longclick(File file) {
        // The first long press shows the bottom menu, hides the breadcrumb and makes the selection
        // just this file. During selection it acts like a tap.
        if (!dir_isselected) {
            if (file.isDirectory())
                more_menuoptions_single[1] = new MenuInfo(116, getActivity().getResources().getString(R.string.openfolder), R.drawable.moremenu_open);
            else
                more_menuoptions_single[1] = new MenuInfo(116, getActivity().getResources().getString(R.string.openstyle), R.drawable.moremenu_open);

            moreadapter.updateMenus(more_menuoptions_single);
            grid_dir_menu.setVisibility(View.VISIBLE);
            if (hs != null) {
                hs.setVisibility(View.GONE);
                size_txt.setVisibility(View.GONE);
            }
            dir_selected_list.clear();
            dir_selected_list.add(file);
        } else
            click(file);

        dir_isselected = true;
        updateUI();
    }

    /**
     * Created when the fragment is constructed, so it runs on the looper of the thread that
     * constructs the fragment. Worker threads use it to reach the views.
     */
    protected Handler localhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ADD_BOX_UPDATE:
                    if (totalLength != 0) {
                        // The percent is shown only when the total is non-zero; the ring is set
                        // either way, keeping the previous value when the total is zero.
                        progress = (int) (currentLength / totalLength * 100);
                        lab_message.setText(progress + "%");
                    }
                    RoundProgress.setProgress(progress);
                    break;

                // On success the moved files leave the list, selection mode ends, the cancel flag
                // is set again and the dialog closes.
                case ADD_BOX_SUCC:
                    Util.clear_noexistdata(arraylist);
                    updateUI();
                    cancel_select();
                    isthreadcanceled = true;
                    stopmovetosafeboxLoading();
                    break;

                // Failure cleans the list and closes the dialog the same way as success, then
                // shows an error.
                case ADD_BOX_FAILED:
                    Util.clear_noexistdata(arraylist);
                    updateUI();
                    stopmovetosafeboxLoading();
                    cancel_select();
                    showErrorDialog(getString(R.string.box_addboxfailed_txt));
                    break;

                case RECYCLE_SUCC:
                    // Moved files leave the list here, on the UI thread; their copies in the bin are not shown.
                    Util.clear_noexistdata(arraylist);
                    // For favorites the list is rebuilt from favorite_list, which the recycle
                    // action already pruned.
                    if (frag_type == 108) {
                        arraylist.clear();
                        arraylist.addAll(ResourceManager.favorite_list);
                    }
                    update();
                    cancel_select();
                    stopWaiting();
                    Toast.makeText(getActivity(), getString(R.string.intorecyclebin), Toast.LENGTH_SHORT).show();
                    break;

                case LOAD_APKICON_SUCC:
                    stopWaiting();
                    updateUI();
                    break;

                // Album edits finish here: the album grid is redrawn, the album bar is hidden and
                // both loading views close.
                case LOAD_ALBUMS_SUCC:
                    top_adapter.notifyDataSetChanged();
                    album_layout.setVisibility(View.GONE);
                    stopWaiting();
                    stopLoading();
                    break;

                case RENAME_ALBUMS_FAILED:
                    stopLoading();
                    break;

            }
        }
    };

    /**
     * Its only message is MSG_LOAD_DATA, which runs refreshFinshed.
     */
    private final Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA:
                    refreshFinshed();
                    break;

                default:
                    break;
            }
        }
    };

    /////////////////////////////Dialog/////////////////////////////////
    @Override
    protected void topmenu_control(int num) {
        // The ids match the options menu built in onCreateOptionMenu.
        switch (num) {
            // Refresh: type 116 just re-copies its list, media types offer the refresh dialog, and
            // the rest clear the list and force a reload.
            case 306:
                if (frag_type == 116)
                    refreshFinshed();
                else if (FragmentType.isMediaView_Fragment(frag_type))
                    showrefreshdialog();
                else {
                    arraylist.clear();
                    updateUI();
                    refreshData(true);
                }
                break;

            case 302:
                if (isAlbumShown == true)
                    showviewdialog();
                else
                    showviewdialog(frag_type);
                break;

            case 303:
                showsortdialog(curSortType, isAlbumShown);
                break;

            case 308:
                // Creating needs a writable current folder, and favorites do not support it.
                if (currentDir != null && !currentDir.canWrite())
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.cannotwrite), Toast.LENGTH_SHORT)
                            .show();
                else if (frag_type == 108)
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.notsupportcreate), Toast.LENGTH_SHORT)
                            .show();
                else
                    createnewdialog();
                break;
        }
    }

    private void showrefreshdialog() {
        // Above API 18 only the UI refresh is offered, with no disk-scan choice.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
            only_refreshUI();
        else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.refresh))
                    .setItems(new String[]{getString(R.string.only_refreshUI), getString(R.string.scansdisk)},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            only_refreshUI();
                                            break;

                                        case 1:
                                            scan_refreshUI();
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }).show();
        }
    }

    private void only_refreshUI() {
        // With an album open in type 101, the photos are re-read from that album's folder.
        // Otherwise the list is cleared and a forced reload runs.
        if (frag_type == 101 && !isAlbumShown)
            getPictureFile(currentAlbum);
        else {
            arraylist.clear();
            updateUI();
            refreshData(true);
        }
    }

    private void scan_refreshUI() {
        // The receiver is registered for media-scanner start and finish on "file" URIs before the
        // mount broadcast for external storage goes out, so neither event is missed.
        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addDataScheme("file");
        scanReceiver = new ScanSdFilesReceiver();
        getActivity().registerReceiver(scanReceiver, intentFilter);
        getActivity().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
                        .parse("file://" + Environment.getExternalStorageDirectory())));
    }

    protected void showScanDoneDialog(String message) {
        // Any exception while building or showing the dialog is ignored. OK reloads with a forced
        // refresh.
        try {
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    refreshData(true);
                                }

                            })
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Shows a toast when the scan starts. When it finishes, it offers a reload and unregisters
     * itself.
     */
    private class ScanSdFilesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action))
                Toast.makeText(getActivity(), getString(R.string.startscan), Toast.LENGTH_SHORT).show();

            if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                showScanDoneDialog(getString(R.string.scanover_makesureupdataUI) + "?");
                getActivity().unregisterReceiver(scanReceiver);
                scanReceiver = null;
            }
        }
    }

    private void createnewdialog() {
        String[] options = {
                getString(R.string.createnewfolder),
                getString(R.string.createnewtxt)
        };
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.operation))
                .setItems(options,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 creates a folder (304); any other item creates a text
                                // file (305).
                                if (which == 0)
                                    createnew(304);
                                else
                                    createnew(305);
                            }
                        })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    protected void updata_sortview(int sort_type) {
        // Both lists are re-sorted, so the album grid and the file views keep the same order.
        curSortType = sort_type;
        AlbumComparator.updataSortbytype(curSortType, album_list);
        FileComparator.updataSortbytype(curSortType, arraylist);
        updateUI();
        top_adapter.notifyDataSetChanged();
    }

    private void update() {
        // Folder types re-list the current folder from disk; the others only redraw what is in
        // memory. Every loading view is then closed.
        if (FragmentType.isFolderView_exceptFavor_Fragment(frag_type))
            getdata(currentDir.getAbsolutePath());
        else
            updateUI();

        stopLoadingDialog();
        stopLoading();
        stopWaiting();
    }

    /////////////////////////////Dialog/////////////////////////////////

    private void getdata(String path) {
        // Leaves selection mode first. A missing path is ignored and the old listing stays.
        cancel_select();
        File curfile = new File(path);
        if (path != null && curfile.exists()) {
            // If listFiles returns null (for example, the folder cannot be read), the list stays
            // empty, but the breadcrumb and views still update.
            File[] files = curfile.listFiles();
            arraylist.clear();
            paths_list.clear();

            //未获取到数据
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Names starting with "." are skipped unless ResourceManager allows hidden
                    // files.
                    if ((ResourceManager.instance().displayHideFile || !files[i].getName().substring(0, 1).equals(".")) && files[i].exists())
                        arraylist.add(files[i]);
                }
            }

            paths_list.addAll(FragmentType.get_pathslist_byFragment(getActivity(), frag_type, path));

            //更新路径视图
            if (addview_layout != null && hs != null) {
                addview_layout.updatalayout(paths_list);
                scrolltoend();
            }

            //更新视图
            sortFiles(curSortType);
            updateUI();
            empty_layout.setVisibility(arraylist.size() == 0 ? View.VISIBLE : View.GONE);

            //定位文件所在位置
            if (toTops.get(curfile) != null) {
                String[] state = toTops.get(curfile).split("/");
                dir_listview.setSelectionFromTop(Integer.valueOf(state[0]), Integer.valueOf(state[1]));
            } else
                dir_listview.setSelection(0);
        }
    }

    private void getPictureFile(LocalAlbumInfo album) {
        // Lists only the PhotoFilter matches directly inside the album folder, then leaves the
        // album grid for the file view.
        arraylist.clear();
        PhotoFilter filter = new PhotoFilter();
        File[] photos = new File(album.path).listFiles(filter);
        if (photos != null) {
            for (int i = 0; i < photos.length; i++)
                arraylist.add(photos[i]);
        }
        sortFiles(curSortType);
        updateUI();
        switchViewType(false, true);
    }

    protected void init_paste_info() {
        // The paste bar shows only with a non-empty clipboard in a folder-style view other than
        // favorites. The breadcrumb and size text take the opposite visibility. The label adds the
        // count, for example "(3)" for three entries.
        boolean flag = ResourceManager.copy_list.size() > 0 && FragmentType.isFolderView_exceptFavor_Fragment(frag_type);
        if (paste_textview != null)
            paste_textview.setText(getActivity().getResources().getString(R.string.paste) + "("
                    + ResourceManager.copy_list.size() + ")");

        if (pastinfo_layout != null)
            pastinfo_layout.setVisibility(flag == true ? View.VISIBLE : View.GONE);

        if (hs != null) {
            hs.setVisibility(flag == true ? View.GONE : View.VISIBLE);
            if (size_txt != null)
                size_txt.setVisibility(flag == true ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void delete_succ() {
        // Refreshes the paste bar, re-lists or redraws, then leaves selection mode.
        init_paste_info();
        update();
        cancel_select();
    }

    @Override
    protected void zip_failed() {
        // The view is refreshed before the failure toast.
        update();
        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.zip_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void zip_succ() {
        // add_updata redraws without re-listing.
        add_updata();
    }

    @Override
    protected void unzip_succ() {
        add_updata();
    }

    @Override
    protected void unzip_failed() {
        stopLoadingDialog();
        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.unzip_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void paste_succ() {
        // Ends the local paste loop, empties the clipboard and restores the breadcrumb. The toast
        // is shown only while the fragment is attached.
        isPasting = false;
        ResourceManager.copy_list.clear();
        pastinfo_layout.setVisibility(View.GONE);
        hs.setVisibility(View.VISIBLE);
        size_txt.setVisibility(View.VISIBLE);
        if (isAdded())
            Toast.makeText(getActivity(), getResources().getString(R.string.paste_succ), Toast.LENGTH_SHORT).show();

        add_updata();
    }

    @Override
    protected void paste_fail() {
        // Stops the SMB loop and closes every progress view. copy_list is kept, so the paste bar
        // still holds the entries.
        isrunning = false;
        stopWaiting();
        stopProgressDialog();
        stopLoading();
        showErrorDialog(getString(R.string.paste_failed));
    }

    @Override
    protected void rename_succ() {
        add_updata();
    }

    @Override
    protected void rename_failed() {
        add_updata();
        showErrorDialog(getString(R.string.rename_failed));
    }

    @Override
    protected void create_succ() {
        add_updata();
    }

    private void add_updata() {
        // Redraws without re-reading the folder. The list and grid are scrolled toward the end 1
        // ms later, then every loading view is closed.
        cancel_select();

        updateUI();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dir_listview.setSelection(dir_listview.getBottom());
                dir_gridview.setSelection(dir_gridview.getBottom());
            }
        }, 1);
        stopLoadingDialog();
        stopProgressDialog();
        stopLoading();
        stopWaiting();
    }

    protected void createnew(int type) {
        // Both options pass currentDir, so it must be non-null here.
        switch (type) {
            case 304:
                showcreatedialog(getString(R.string.createnewfolder) + "：", currentDir.getAbsolutePath(), arraylist);
                break;

            case 305:
                showcreatedialog(getString(R.string.createnewtxt) + "：", currentDir.getAbsolutePath(), arraylist);
                break;

            default:
                break;
        }
    }

    private void cancel_select() {
        // Hides both menus, brings the breadcrumb back unless the paste bar is showing, clears the
        // selection and redraws.
        grid_dir_menu.setVisibility(View.GONE);
        more_dir_menu.setVisibility(View.GONE);
        if (hs != null) {
            boolean flag = pastinfo_layout.isShown();
            hs.setVisibility(flag == true ? View.GONE : View.VISIBLE);
            size_txt.setVisibility(flag == true ? View.GONE : View.VISIBLE);
        }
        dir_isselected = false;
        dir_selected_list.clear();
        updateUI();
    }

    ////////////////////////////Common//////////////////////////////////
    protected void switchSortType() {
        // Folder-style types other than in-box use 401; all other types use 408.
        boolean flag = FragmentType.isFolderView_exceptInBox_Fragment(frag_type);
        curSortType = flag == true ? 401 : 408;
    }

    @Override
    protected void switchViewType() {
        // Ignored while the album grid is showing.
        if (!isAlbumShown)
            switchViewType(false, true);
    }

    protected void switchViewType(boolean hastopGrid, boolean startAnim) {
        // Returns silently until all five views are bound, for example when called before
        // onCreateView.
        if (dir_gridview == null || dir_listview == null || dir_expandablelistview == null || picture_gridview == null || top_GridView == null)
            return;

        // The album grid mode hides all four file views and shows top_GridView, faded in when
        // startAnim is set.
        if (hastopGrid) {
            isAlbumShown = true;
            dir_gridview.setVisibility(View.GONE);
            dir_expandablelistview.setVisibility(View.GONE);
            picture_gridview.setVisibility(View.GONE);
            dir_listview.setVisibility(View.GONE);
            if (startAnim)
                animationController.fadeIn(top_GridView, 200, 0);
            else
                top_GridView.setVisibility(View.VISIBLE);
        } else {
            // Media types other than music follow ResourceManager's media view mode; the rest
            // follow its general view mode.
            boolean flag = FragmentType.isMediaView_exceptMusic_Fragment(frag_type);
            curViewType = flag == true ? ResourceManager.mediaview_mode : ResourceManager.view_mode;
            top_GridView.setVisibility(View.GONE);
            dir_gridview.setVisibility(View.GONE);
            dir_listview.setVisibility(View.GONE);
            dir_expandablelistview.setVisibility(View.GONE);
            picture_gridview.setVisibility(View.GONE);
            isAlbumShown = false;

            // 501 shows the list. 502 shows the grid, or the picture grid for type 101. 503 shows
            // the expandable list for folder types and the plain list otherwise. Any other value
            // leaves every view hidden.
            switch (curViewType) {
                case 501:
                    if (!startAnim)
                        dir_listview.setVisibility(View.VISIBLE);
                    else
                        animationController.fadeIn(dir_listview, 200, 0);
                    break;

                case 502:
                    if (!startAnim)
                        (frag_type == 101 ? picture_gridview : dir_gridview).setVisibility(View.VISIBLE);
                    else
                        animationController.fadeIn(frag_type == 101 ? picture_gridview : dir_gridview, 200, 0);
                    break;

                case 503:
                    if (!startAnim)
                        (FragmentType.isFolderView_Fragment(frag_type) ? dir_expandablelistview : dir_listview).setVisibility(View.VISIBLE);
                    else
                        animationController.fadeIn(FragmentType.isFolderView_Fragment(frag_type) ? dir_expandablelistview : dir_listview, 200, 0);
                    break;
            }
        }
    }

    @Override
    public void jumpToPath(String path) {
        // Before the views exist, the path is kept in jumpPath for refreshFinshed. A file path
        // opens its parent folder.
        if (FragmentType.isFolderView_exceptFavor_Fragment(frag_type)) {
            if (dir_gridview == null)
                jumpPath = path;
            else {
                File file = new File(path);
                String new_path = file.isDirectory() ? path : file.getParent();
                changeCurPath(new_path);
            }
        }
    }

    protected void sortFiles(int sort_type) {
        FileComparator.updataSortbytype(sort_type, arraylist);
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves selection mode. For type 101 it then closes an open album, storing the
        // photo count, or clears the album pick. Finally it goes up one folder, unless this type
        // ignores back or currentDir is the root.
        if (dir_isselected) {
            cancel_select();
            return true;
        }

        if (frag_type == 101) {
            if (!isAlbumShown) {
                if (empty_layout != null && empty_layout.isShown())
                    empty_layout.setVisibility(View.INVISIBLE);

                // The album's count is updated from the photos listed, so the grid shows the
                // current figure after deletions.
                currentAlbum.picturecount = arraylist.size() + "";
                top_adapter.notifyDataSetChanged();
                currentAlbum = null;
                switchViewType(true, false);
                return true;
            } else if (Album_Select_State) {
                Album_Select_State = false;
                album_layout.setVisibility(View.GONE);
                top_adapter.notifyDataSetChanged();
                currentAlbum = null;
                return true;
            }
        }

        if (FragmentType.is_No_onBackPressed_Fragment(frag_type) || currentDir.equals(new File(root_path)))//主目录不响应back
            return false;

        else if (currentDir.getParent() != null) {
            // Going up from /sd/a/b lists /sd/a and makes it the current folder.
            getdata(currentDir.getParent());
            currentDir = new File(currentDir.getParent());
            return true;
        }
        return false;
    }

    @Override
    protected void onPageSelected() {
        // For type 116, and for type 115 once loaded, the list is re-copied when its size differs
        // from the shared list, and picks for files that no longer exist are dropped.
        if (frag_type == 116 || (frag_type == 115 && ResourceManager.instance().isDocumentLoaded())) {
            if (frag_type == 116 && arraylist.size() != ResourceManager.backupapp_list.size())
                refreshFinshed();

            if (frag_type == 115 && ResourceManager.instance().isDocumentLoaded() && arraylist.size() != ResourceManager.apk_list.size())
                refreshFinshed();

            if (dir_isselected) {
                Util.clear_noexistdata(dir_selected_list);
                if (dir_selected_list.size() == 0)
                    cancel_select();
            }
        }

        // Documents not yet loaded, or favorites that differ from this list in content or order,
        // start a normal reload.
        boolean case00 = (frag_type == 104 || frag_type == 115) && !ResourceManager.instance().isDocumentLoaded();
        boolean case01 = frag_type == 108 && !arraylist.equals(ResourceManager.favorite_list);
        if (case00 || case01)
            refreshData(false);

        // The clipboard is shared, so the paste bar is refreshed when the page comes back. Any
        // listed file missing from disk triggers a reload.
        if (FragmentType.isFolderView_exceptFavor_Fragment(frag_type)) {
            init_paste_info();
            for (File file : arraylist) {
                if (!file.exists()) {
                    refreshData(false);
                    return;
                }
            }
        }
    }

    @Override
    public void loadFileSuccess(int fileType) {
        if (FragmentType.is_loadFileSuccess(fileType, frag_type))
            refreshFinshed();

        // Type 106 also loads every APK icon synchronously on the thread that delivered this
        // callback.
        if (frag_type == 106)
            for (int i = 0; i < ResourceManager.apk_list.size(); i++)
                Util.loadApkFileIcon(getActivity(), ResourceManager.apk_list.get(i).getAbsolutePath());
    }

    private void scrolltoend() {
        // The 100 ms delay lets the breadcrumb lay out. 20000 px is past any width, and the scroll
        // view clamps it to its far end.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hs.scrollTo(20000, 0);
            }
        }, 100);
    }

    public void sendFiles() {
        // A non-empty local IP marks Wi-Fi as connected and calls recvBroadcast. Without Wi-Fi the
        // no-Wi-Fi dialog is shown instead of sending.
        String locIp = WifiUtils.getHostIp();
        if (locIp.length() > 0) {
            ResourceManager.is_wifi_connected = true;
            ResourceManager.wifiTrans.recvBroadcast();
        }
        if (!ResourceManager.is_wifi_connected) {
            creatNoWiFiDialog();
        } else if (dir_selected_list.size() > 0 && ResourceManager.is_wifi_connected) {
            // If sendFile reports nothing to send, a toast is shown. Otherwise this fragment
            // registers for host updates, and the server dialog opens with the hosts known so far.
            if (!ResourceManager.wifiTrans.sendFile(dir_selected_list, false)) {
                Toast.makeText(getActivity(), getString(R.string.empty_file_folder), Toast.LENGTH_SHORT).show();
            } else {
                ResourceManager.wifiTrans.findHostCallback = this;
                hostList.clear();
                hostList.addAll(WifiFileTrans.hostArray.values());
                waiting_layout.setVisibility(hostList.size() > 0 ? View.GONE : View.VISIBLE);
                dialog_select_server.show();
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void hostUpdate() {
        hostList.clear();
        hostList.addAll(WifiFileTrans.hostArray.values());
        waiting_layout.setVisibility(hostList.size() > 0 ? View.GONE : View.VISIBLE);
        listAdapter.notifyDataSetChanged();
    }

    protected void startmovetosafeboxLoading(String message) {
        // Builds the safe-box progress dialog into the inherited mDownloadDialog. Only its cancel
        // button closes it; that button sets the cancel flag and cancels the current SafeBoxUtils.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.safebox_loading_progress, null);
        RoundProgress = (RoundProgressBar) v.findViewById(R.id.update_progress);
        lab_message = (TextView) v.findViewById(R.id.message);

        TextView title_txt = (TextView) v.findViewById(R.id.title_txt);
        Button btn_cancel = (Button) v.findViewById(R.id.btn_box_pro_cancel);
        title_txt.setText(message);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isthreadcanceled = true;
                utils.cancel();
                mDownloadDialog.dismiss();
            }
        });

        builder.setView(v);
        mDownloadDialog = builder.create();
        mDownloadDialog.setCancelable(false);
        mDownloadDialog.setCanceledOnTouchOutside(false);
        mDownloadDialog.show();
    }

    protected void stopmovetosafeboxLoading() {
        // Any exception from dismiss is ignored.
        try {
            mDownloadDialog.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreateOptionMenu(Menu menu) {
        // Adds refresh, view and sort to the overflow menu with ids 306, 302 and 303, which
        // topmenu_control handles. It does nothing while the fragment is detached.
        if (isAdded()) {
            menu.clear();
            menu.add(0, 306, 1, getString(R.string.refresh)).setIcon(R.drawable.refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 302, 2, getString(R.string.showview)).setIcon(R.drawable.main_top_view_way).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 303, 3, getString(R.string.sort)).setIcon(R.drawable.main_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }
}
