/*
 * Shows internal and external storage usage as two animated circular gauges, and on request scans
 * every installed package for its cache size and then frees those caches. A worker thread in
 * queryAppInfo builds one AppInfo per package and asks PackageManager for sizes through
 * reflection; PkgSizeObserver fills the sizes in asynchronously, and the main-thread handler
 * tracks when all packages have reported. The lists, totalcache, count and the isQueryAppInfoing
 * flag are shared between these threads and the handler. cleanAllCache invokes freeStorage
 * reflectively and deletes external cache folders, and CleanOver stores the freed amount in the
 * "CACHECLEANSIZE" preferences that initTopLayout reads on the next launch.
 */
package com.velvatra.filemaster;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;
import com.velvatra.adapter.CacheCleanAdapter;
import com.velvatra.common.AnimationController;
import com.velvatra.common.AppInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.customview.AutoFitImageView;
import com.velvatra.customview.CircleProgressBar;
import com.velvatra.customview.CleanTopView;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CacheCleanActivity extends SherlockFragmentActivity {

	/**
	 * Storage summary panel; StartClean slides it out while the scan panel slides in.
	 */
	private LinearLayout TopLayout;

	/**
	 * Scan and clean panel holding the app list, the running total and the clean button.
	 */
	private View CleanLayout;
	Button btn_autoclean;
	TextView scan_txt;
	CleanTopView top_size_view;
	ListView appinfo_listview;
	CacheCleanAdapter adapter;

	CircleProgressBar memorybar_phone;
	CircleProgressBar memorybar_sdcard;

	TextView record_txt;

	AutoFitImageView overview;
	TextView over_txt;
	TextView overrecord_txt;

	/**
	 * Used by showInstalledAppDetails: the scheme builds the package URI from API 9 on, and the
	 * other values name the settings component and extra key for older levels.
	 */
	private String SCHEME = "package";
	private String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
	private String APP_PKG_NAME_22 = "pkg";
	private String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
	private String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";

	//已用空间/总空间
	private String phone_size;
	/**
	 * Formatted as "used/total"; set only when readSDcard finds a nonzero total size.
	 */
	private String sdcard_size;

	private List<PackageInfo> packages = new ArrayList<PackageInfo>();

	/**
	 * Subset of arraylist whose cache size came back above zero; cleanAllCache walks only this
	 * list.
	 */
	private List<AppInfo> mlistAppInfo = new ArrayList<AppInfo>();
	/**
	 * Every installed package found by the scan, shown by the adapter; cachesize stays -1 until
	 * PkgSizeObserver fills it in.
	 */
	private List<AppInfo> arraylist = new ArrayList<AppInfo>();
	/**
	 * Sum of the positive cache sizes found; cleanAllCache subtracts each cleaned entry from it.
	 */
	private long totalcache = 0;
	/**
	 * Copy of totalcache taken when the scan completes; shown and saved after cleaning.
	 */
	private long totalcache_cleaned = 0;

	private long allsize = 0;
	private long availablesize = 0;

	/**
	 * Number of size callbacks matched to a still-unsized entry; the scan is complete when it
	 * equals arraylist.size().
	 */
	private int count = 0;
	/**
	 * Used percentages from 0 to 100, set by readSystem and readSDcard and animated by startanim.
	 */
	private int phone_progress = 0;
	private int sdcard_progress = 0;

	/**
	 * Set by startScan and cleared when the scan ends, fails or the user goes back; the worker and
	 * the size observer do nothing while it is false.
	 */
	private boolean isQueryAppInfoing = false;

	AnimationController mController = null;
	private View CleanOverLayout;

	/**
	 * Kept as a field so the dialog's button listeners can dismiss it.
	 */
	Dialog mCleanDialog = null;

	/**
	 * Message codes handled by handler below.
	 */
	protected final int LOAD_SUCC = 0;
	protected final int CLEAN_ALLCACHE_SUCC = 1;

	protected final int UPDATA = 2;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cacheclean);
		MobclickAgent.onEvent(this, "IN_CACHECLEAN_ACTIVITY");

		setTitle(R.string.menu_cacheclean);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The layouts must be bound before readSystem and readSDcard call init_Value on the
		// gauges, and startanim runs last because it reads the percentages those two compute.
		initTopLayout();
		initCleanLayout();
		initCleanOverLayout();

		readSystem();
		readSDcard();
		startanim();
	}

	private void initTopLayout(){
		TopLayout = (LinearLayout) this.findViewById(R.id.TopLayout);

		View view00 = this.findViewById(R.id.memorylayout00);
		memorybar_phone = (CircleProgressBar) view00.findViewById(R.id.tasks_view);

		View view01 = this.findViewById(R.id.memorylayout01);
		memorybar_sdcard = (CircleProgressBar) view01.findViewById(R.id.tasks_view);

		// Both values are written by CleanOver after a clean; they read 0 on first launch.
		SharedPreferences preference = this.getSharedPreferences("CACHECLEANSIZE", MODE_PRIVATE);
		long cacheclean_total = preference.getLong("CACHECLEANSIZE_TOTAL", 0);
		long cacheclean_up = preference.getLong("CACHECLEANSIZE_UP", 0);
		String txtString = String.format(this.getString(R.string.show_cacheclean_info), 
				this.formateFileSize(cacheclean_up), this.formateFileSize(cacheclean_total));

		record_txt = (TextView) this.findViewById(R.id.record_txt);
		record_txt.setText(txtString);
	}

	protected void initCleanLayout(){
		CleanLayout = this.findViewById(R.id.CleanLayout);
		btn_autoclean = (Button) CleanLayout.findViewById(R.id.btn_autoclean);

		scan_txt = (TextView) CleanLayout.findViewById(R.id.scan_txt);
		top_size_view = (CleanTopView) CleanLayout.findViewById(R.id.top_size_view);
		// Shows the initial zero total before any scan.
		top_size_view.setText(CacheCleanActivity.this, totalcache);

		appinfo_listview = (ListView) CleanLayout.findViewById(R.id.appinfo_listview);
		adapter = new CacheCleanAdapter(this, arraylist);
		appinfo_listview.setAdapter(adapter);
		appinfo_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The row position indexes arraylist, and the tapped package's system details page
				// is opened.
				AppInfo appInfo = arraylist.get(arg2);
				showInstalledAppDetails(appInfo.packageName);
			}
		});
	}

	protected void initCleanOverLayout(){
		mController = new AnimationController();
		CleanOverLayout = this.findViewById(R.id.CleanOverLayout);

		overview = (AutoFitImageView) CleanOverLayout.findViewById(R.id.overview);
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.overview_100);
		overview.show(icon, 0.75f);
		over_txt = (TextView) CleanOverLayout.findViewById(R.id.over_txt);
		overrecord_txt = (TextView) CleanOverLayout.findViewById(R.id.overrecord_txt);
	}

	private void readSystem(){
		//获取手机的内部总内存
		File root= Environment.getDataDirectory();
		StatFs sf = new StatFs(root.getPath());

		//存储块的大小
		long blockSize = sf.getBlockSize();

		//所有分区的数量
		long blockCount = sf.getBlockCount();

		//可用分区的数量
		long availCount = sf.getAvailableBlocks();

		// The guard avoids dividing by zero; e.g. 1000 blocks with 250 available gives
		// (750*100)/1000 = 75.
		if (blockCount>0){
			phone_progress = (int)((blockCount-availCount)*100/ blockCount);
		}

		// Used bytes are total minus available, formatted as "used/total".
		phone_size = formateFileSize(blockSize*blockCount-availCount*blockSize)+"/"
				+formateFileSize(blockSize*blockCount);
		memorybar_phone.init_Value(-135.0f, 0xFF02B0F5, phone_size, getString(R.string.memory_phone));
	}

	private void readSDcard(){
		// Reset because readSDCARD adds into these totals for each path.
		availablesize=0;
		allsize=0;
		for (int i = 0; i < ResourceManager.ExternalStoragepaths.size(); i++) {
			readSDCARD(ResourceManager.ExternalStoragepaths.get(i));
		}

		// With no storage paths, or only zero-sized ones, the gauge is left uninitialized and
		// sdcard_progress keeps its value.
		if (allsize!=0){
			// E.g. 32 GB total with 8 GB available gives 24*100/32 = 75.
			sdcard_progress = (int)((allsize-availablesize)*100/ allsize);
			sdcard_size = formateFileSize(allsize-availablesize)+"/"+formateFileSize(allsize);
			memorybar_sdcard.init_Value(-45.0f, 0xFF25B843, sdcard_size, getString(R.string.memory_sdcard));
		}
	}

	/**
	 * Adds one volume's available and total bytes into the running sums.
	 */
	private void readSDCARD(String path){
		File file = new File(path);
		StatFs stat = new StatFs(file.getPath());

		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long allBlocks = stat.getBlockCount();

		availablesize=availablesize+availableBlocks*blockSize;
		allsize=allsize+allBlocks*blockSize;
	}

	private void startanim(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Ticks from 1 up to the larger percentage every 10 ms, and each gauge stops at
				// its own value; phone 40 and sdcard 75 gives 75 ticks, with the phone gauge
				// halting at 40.
				int mCurrentProgress=0;

				int mMaxProgress = Math.max(phone_progress, sdcard_progress);
				while (mCurrentProgress < mMaxProgress) {
					mCurrentProgress++;

					if(mCurrentProgress<= sdcard_progress){
						memorybar_sdcard.setProgress(mCurrentProgress);
					}
					if(mCurrentProgress<= phone_progress){
						memorybar_phone.setProgress(mCurrentProgress);
					}
					try {
						Thread.sleep(10);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * For a finished clean, the formatted size inside the message is enlarged 1.5 times and made
	 * bold italic; indexOf finds its first occurrence, so a "1.2 MB" span covers those six
	 * characters.
	 */
	protected SpannableString getSpan(boolean iscleaned){
		SpannableString ss;
		if (iscleaned){
			String Size_txt = formateFileSize(totalcache_cleaned);
			String Record_txt = String.format(this.getString(R.string.clean_over_txt01), Size_txt);
			int start = Record_txt.indexOf(Size_txt);
			int end = start+Size_txt.length();
			ss = new SpannableString(Record_txt);
			ss.setSpan(new RelativeSizeSpan(1.5f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}else{
			ss = new SpannableString(this.getString(R.string.noapp_needto_clean));
		}
		return ss;
	}

	protected void showInstalledAppDetails(String packageName) {
		try {
			Intent intent = new Intent();
			final int apiLevel = Build.VERSION.SDK_INT;
			if (apiLevel >= 9) { // 2.3（ApiLevel 9）以上，使用SDK提供的接口
				intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				Uri uri = Uri.fromParts(SCHEME, packageName, null);
				intent.setData(uri);
			} else { // 2.3以下，使用非公开的接口（查看InstalledAppDetails源码）
				// 2.2和2.1中，InstalledAppDetails使用的APP_PKG_NAME不同。
				final String appPkgName = (apiLevel == 8 ? APP_PKG_NAME_22
						: APP_PKG_NAME_21);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClassName(APP_DETAILS_PACKAGE_NAME,
						APP_DETAILS_CLASS_NAME);
				intent.putExtra(appPkgName, packageName);
			}
			// Any exception, such as no activity matching the intent, is ignored and nothing
			// opens.
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	private void updatabutton(boolean isClickable){
		// While scanning the button is not clickable, with black text and the scanning background;
		// true restores the white clean label and selector.
		btn_autoclean.setClickable(isClickable);
		btn_autoclean.setTextColor(isClickable?0xFFFFFFFF:0xFF000000);
		String s = getString(R.string.cache_scanning);
		// Drops the last character of the scanning label, so that label must not be empty or
		// substring throws.
		s = s.substring(0, s.length()-1);
		btn_autoclean.setText(isClickable?this.getString(R.string.onekey_clean):s);
		btn_autoclean.setBackgroundResource(isClickable?R.drawable.button_cleanall_selector:R.drawable.cachescanning);
	}

	private void queryAppInfo() {
		// Resets totals and replaces both lists before the worker starts filling them.
		totalcache = 0;
		count=0;
		top_size_view.setText(CacheCleanActivity.this, totalcache);
		arraylist = new ArrayList<AppInfo>();
		mlistAppInfo = new ArrayList<AppInfo>();
		updatabutton(false);

		new Thread() {
			@Override
			public void run() {
				try {
					// After the 500 ms pause the flag is checked again, so going back during the
					// pause skips the scan.
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(isQueryAppInfoing){
					try {
						// First pass: one AppInfo per installed package, marked with cachesize -1
						// as not yet sized.
						packages = new ArrayList<PackageInfo>();
						packages = getPackageManager().getInstalledPackages(0);

						AppInfo tmpInfo;
						for (int i = 0; i < packages.size(); i++) {
							PackageInfo packageInfo = packages.get(i);
							tmpInfo = new AppInfo();
							tmpInfo.appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
							tmpInfo.packageName = packageInfo.packageName;
							tmpInfo.versionName = packageInfo.versionName;
							tmpInfo.versionCode = packageInfo.versionCode;
							tmpInfo.path = packageInfo.applicationInfo.publicSourceDir;
							tmpInfo.cachesize = -1;
							try {
								// Each icon is saved once as a PNG in TEMP_PATH, named by the md5
								// of the APK path; a failure here only skips the icon and update
								// time, and the package is still listed.
								File thumbFile = new File(ResourceManager.TEMP_PATH+"/"+Util.md5(tmpInfo.path));
								if(!thumbFile.exists()){
									Drawable appIcon = packageInfo.applicationInfo.loadIcon(getPackageManager());
									Bitmap bmpBitmap = Util.drawableToBitmap(appIcon);
									Util.saveBitmap_forPNG(bmpBitmap, Util.md5(tmpInfo.path));
									bmpBitmap.recycle();
								}
								// PackageInfo.lastUpdateTime exists only from API 9.
								if (Build.VERSION.SDK_INT >= 9) {
									tmpInfo.lastUpdateTime = packageInfo.lastUpdateTime;
								}
							} catch (Exception e) {

							}
							arraylist.add(tmpInfo);

							Message msg = new Message();
							msg.what = UPDATA;
							msg.obj = tmpInfo.appName;
							// arg1 0 tells the handler this is scan progress rather than clean
							// progress.
							msg.arg1 = 0;
							handler.sendMessage(msg);
						}

						// Second pass: requests each package's sizes; results arrive later in
						// PkgSizeObserver.
						for(int i=0;i<arraylist.size();i++){
							queryAppCache(arraylist.get(i).packageName);

							Message msg = new Message();
							msg.what = UPDATA;
							msg.obj = arraylist.get(i).appName;
							msg.arg1 = 0;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// On failure, the flag and the result screen are handled on the main
						// thread, which shows the no-cache message.
						handler.post(new Runnable() {
							@Override
							public void run() {
								isQueryAppInfoing = false;
								CleanOver(false);
							}
						});
					}
				}
			}
		}.start();
	}

	/**
	 * Logs and swallows failures so one package does not stop the loop over the rest.
	 */
	public void queryAppCache(String pkgName) {
		try {
			queryPacakgeSize(pkgName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the hidden getPackageSizeInfo(String, observer) on the runtime PackageManager
	 * class; if that fails, it tries the overload with an extra int, passing myUid() / 100000. A
	 * failure of the second lookup is rethrown, and a null name does nothing.
	 */
	public void queryPacakgeSize(String pkgName) throws Exception {
		if (pkgName != null) {
			PackageManager pm = getPackageManager();
			try {
				Method getPackageSizeInfo = pm.getClass().getDeclaredMethod(
						"getPackageSizeInfo", String.class,
						IPackageStatsObserver.class);
				getPackageSizeInfo.invoke(pm, pkgName, new PkgSizeObserver());
			} catch (Exception ex) {
				try {
					Method getPackageSizeInfo = pm.getClass()
							.getDeclaredMethod("getPackageSizeInfo",
									String.class, int.class,
									IPackageStatsObserver.class);
					getPackageSizeInfo.invoke(pm, pkgName, android.os.Process.myUid() / 100000,
							new PkgSizeObserver());
				} catch (Exception e) {
					throw e;
				}
			}
		}
	}

	/**
	 * Orders by cachesize descending: 10 against 20 returns 1, so the 20 entry sorts first; equal
	 * sizes return 0.
	 */
	protected class sizeComparator implements Comparator<AppInfo> {
		@Override
		public int compare(AppInfo appinfo1, AppInfo appinfo2) {
			return (int)(appinfo1.cachesize - appinfo2.cachesize < 0 ? 1 : (appinfo1.cachesize
					- appinfo2.cachesize == 0 ? 0 : -1));
		}
	}

	protected void changesizeSort(List<AppInfo> list) {
		Comparator<AppInfo> comparator = null;
		comparator = new sizeComparator();
		// Sorts the given list in place.
		Collections.sort(list, comparator);
	}

	/**
	 * Dispatches clicks by view id to scan, share, close or the clean confirmation.
	 */
	public void onClick(View v){
		switch (v.getId()){
		case R.id.btn_scan:
			StartClean();
			break;

		case R.id.btn_share:
			Util.share(this);
			break;

		case R.id.btn_cleanover:
			onBackPressed();
			break;

		case R.id.btn_autoclean:
			MobclickAgent.onEvent(this, "CACHE_CLEAR_ALL");
			showCleanCacheDialog();
			break;
		}
	}

	/**
	 * Swaps the summary panel for the scan panel, then starts scanning.
	 */
	protected void StartClean(){
		mController.slideIn(CleanLayout, 400, 100);
		mController.slideOut(TopLayout, 400, 100);

		startScan();
	}

	/**
	 * Shows the result panel; after a real clean it adds totalcache_cleaned to the stored total
	 * and stores it as the latest amount, which initTopLayout displays next time.
	 */
	protected void CleanOver(boolean iscleaned){
		mController.slideIn(CleanOverLayout, 400, 100);
		mController.slideOut(CleanLayout, 400, 100);

		over_txt.setVisibility(iscleaned?View.VISIBLE:View.GONE);
		overrecord_txt.setText(getSpan(iscleaned));

		if(iscleaned){
			SharedPreferences preference = CacheCleanActivity.this.getSharedPreferences("CACHECLEANSIZE", MODE_PRIVATE);
			long cacheclean_total = preference.getLong("CACHECLEANSIZE_TOTAL", 0);
			cacheclean_total = cacheclean_total+totalcache_cleaned;
			SharedPreferences.Editor editor = preference.edit();  
			editor.putLong("CACHECLEANSIZE_UP", totalcache_cleaned);   
			editor.putLong("CACHECLEANSIZE_TOTAL", cacheclean_total);
			// commit writes synchronously before returning.
			editor.commit(); 
		}
	}

	/**
	 * The confirmation text includes the current totalcache; OK dismisses the dialog before
	 * cleaning starts.
	 */
	public void showCleanCacheDialog(){
		LayoutInflater mInflater = LayoutInflater.from(this);
		View v = mInflater.inflate(R.layout.activity_cacheclean_makesure_clean_dialog, null);
		TextView txt_clean = (TextView)v.findViewById(R.id.txt_clean_allcache);
		txt_clean.setText(getString(R.string.makesure_clean_allcache)+"("+formateFileSize(totalcache)+")");

		Button btn_cleancache_ok = (Button)v.findViewById(R.id.btn_cleancache_ok);
		btn_cleancache_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCleanDialog.dismiss();
				cleanAllCache();
			}
		});
		Button btn_cleancache_cancel = (Button)v.findViewById(R.id.btn_cleancache_cancel);
		btn_cleancache_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCleanDialog.dismiss();
			}
		});
		mCleanDialog = new Dialog(this,R.style.customdialog);
		mCleanDialog.setContentView(v);
		mCleanDialog.setCanceledOnTouchOutside(true);
		mCleanDialog.show();
	}

	/**
	 * Runs on a worker thread: invokes the first declared method named freeStorage with
	 * Long.MAX_VALUE and null, then for each cached app removes its external cache folder, zeroes
	 * its size and posts progress, and finally posts CLEAN_ALLCACHE_SUCC.
	 */
	protected void cleanAllCache(){
		new Thread() {
			@Override
			public void run() {

				PackageManager pm = getPackageManager();
				Method[] methods = pm.getClass().getDeclaredMethods();
				// 找到freeStorage方法
				for (Method m : methods) {
					if (m.getName().equals("freeStorage")) {
						// 请求释放尽可能多的空间，以清除各应用的缓存
						try {
							long desiredFreeStorage = Long.MAX_VALUE;  
							m.invoke(pm, desiredFreeStorage,null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Stops after the first method with that name, whether or not the call
						// succeeded.
						break;
					}
				}

				for(int i=0;i<mlistAppInfo.size();i++){
					// 删除外部存储上的Android/data/xxx/cache目录
					if(mlistAppInfo.get(i).externalCacheSize>0){
						// The folder is built under the primary external storage directory only.
						String externalCachePath = Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+mlistAppInfo.get(i).packageName+"/cache";
						File cachefile = new File(externalCachePath);      
						if (cachefile.exists()){
							deleteDirectory(externalCachePath);
						}
					}
					// Subtracts the app's whole cache size, internal and external, from the
					// running total.
					totalcache = totalcache-mlistAppInfo.get(i).cachesize;
					mlistAppInfo.get(i).cachesize=0;

					Message msg = new Message();
					msg.what = UPDATA;
					msg.obj = mlistAppInfo.get(i).appName;
					// arg1 1 makes the handler show cleaning text and refresh the total.
					msg.arg1 = 1;
					handler.sendMessage(msg);
				}

				handler.sendEmptyMessage(CLEAN_ALLCACHE_SUCC);
			}
		}.start();
	}

	/**
	 * Empties the folder, then removes the folder itself if it still exists; exceptions are
	 * logged.
	 */
	protected void deleteDirectory(String folderPath) {
		try {
			deleteAllFile(folderPath);
			File lastFile = new File(folderPath);
			if(lastFile.exists()){
				Util.deleteFile(CacheCleanActivity.this, lastFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A file is deleted directly; for a folder, each child file is deleted and each child folder
	 * is emptied and removed through deleteDirectory, which repeats deleteAllFile on it before
	 * deleting the folder.
	 */
	protected void deleteAllFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			if (file.isFile()) {
				Util.deleteFile(CacheCleanActivity.this, file);
			} else if (file.isDirectory()) {
				// 如果是文件夹
				String[] tempList = file.list();
				File temp ;
				for (int i = 0; i < tempList.length; i++) {
					// Avoids a doubled separator when the path already ends with one; the
					// recursive calls below join with "/".
					if (path.endsWith(File.separator)) {
						temp = new File(path + tempList[i]);
					} else {
						temp = new File(path + File.separator + tempList[i]);
					}
					if (temp.isFile()) {
						Util.deleteFile(CacheCleanActivity.this, temp);
					}
					if (temp.isDirectory()) {// 如果是子文件夹
						deleteAllFile(path + "/" + tempList[i]);// 删除文件夹里面所有内容
						deleteDirectory(path + "/" + tempList[i]);// 删除空文件夹
					}
				}
			}
		}
	}

	private String formateFileSize(long size){
		// Formats bytes with units chosen by the platform for this context.
		return Formatter.formatFileSize(this, size);
	}

	protected void startScan(){
		// The flag must be set before queryAppInfo, because its worker checks it after the pause.
		isQueryAppInfoing = true;
		arraylist.clear();
		adapter.updata(arraylist);
		queryAppInfo();
	}

	/**
	 * 获取应用的缓存大小
	 */
	public class PkgSizeObserver extends IPackageStatsObserver.Stub {
		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
				throws RemoteException {
			if(isQueryAppInfoing){
				synchronized (CacheCleanActivity.this) {
				for(AppInfo appInfo : arraylist){
					if(appInfo.packageName.equals(pStats.packageName) && appInfo.cachesize==-1){
						try {
							count = count+1;

							// Above API 10 the internal and external cache are added together,
							// e.g. 3 MB plus 2 MB counts as 5 MB; older levels use cacheSize
							// alone.
							if (Build.VERSION.SDK_INT > 10) {
								appInfo.datacachesize = pStats.cacheSize;
								appInfo.externalCacheSize = pStats.externalCacheSize;
								appInfo.cachesize = appInfo.datacachesize
										+ appInfo.externalCacheSize;
								// 将大于0的cache size显示,小于0的忽略
								if (appInfo.cachesize>0) {
									totalcache = totalcache+appInfo.cachesize;
									mlistAppInfo.add(appInfo);
								}
							} else {
								appInfo.cachesize = pStats.cacheSize;
								if (appInfo.cachesize>0) {
									totalcache = totalcache+appInfo.cachesize;
									mlistAppInfo.add(appInfo);
								}
							}
							// Signals the handler, which checks whether every package has now
							// reported.
							if (count <= arraylist.size()) {
								handler.sendEmptyMessage(LOAD_SUCC);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				}
			}
		}
	}

	/**
	 * Created on the main thread, so its messages update views there.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_SUCC:// packagename size加载完成
				// The scan is finished only when every package has reported; with no cache found
				// it shows the result at once, otherwise it sorts both lists, shows them, records
				// the total to clean and enables the button.
				if (count==arraylist.size()) {
					if(mlistAppInfo.size()==0){
						CleanOver(false);
						break;
					}else{
						changesizeSort(arraylist);
						changesizeSort(mlistAppInfo);
						adapter.updata(arraylist);
						totalcache_cleaned = totalcache;
						updatabutton(true);
						scan_txt.setText(String.format(getString(R.string.cache_scanover), mlistAppInfo.size()));
						isQueryAppInfoing = false;
					}
				}
				top_size_view.setText(CacheCleanActivity.this, totalcache);
				break;

			case CLEAN_ALLCACHE_SUCC:
				CleanOver(true);
				break;

			case UPDATA:
				// arg1 0 means scanning and 1 means cleaning.
				boolean isscan = msg.arg1==0;
				String s = isscan?getString(R.string.cache_scanning):getString(R.string.cache_cleaning);
				scan_txt.setText(s+msg.obj.toString());
				if(!isscan){
					top_size_view.setText(CacheCleanActivity.this, totalcache);
				}
				// Refreshes the list for the first nine entries and then at every tenth size, such
				// as 10, 20 and 30.
				if(arraylist.size()<10 || arraylist.size()%10==0){
					adapter.updata(arraylist);
				}
				break;
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			break;
		}
		// Reports every menu item as handled.
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clearing the flag makes a pending scan worker and later size callbacks skip their work.
		isQueryAppInfoing = false;
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
	}
}
