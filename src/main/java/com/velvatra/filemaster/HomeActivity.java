/*
 * Runs the app's main screen: a sliding left menu plus one content fragment that the menu chooses.
 * Choosing a menu item goes to switchContent, which builds the new fragment and sets
 * isFragmentChange; the fragment is only put on screen by switchFragment, which runs when the
 * sliding menu finishes closing (or is called directly by refreshUI and jumpToPath). At creation,
 * saved settings, favorites and backup lists are loaded into ResourceManager statics, and cached
 * copies kept here are compared on each resume to refresh the current fragment. It also starts the
 * Wi-Fi transfer and HTTP server, listens for network and locale changes, and, as a
 * FileTransCallback, asks the user to accept or decline incoming files. On destroy it writes the
 * backup list and view modes back to preferences.
 */
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.util.IabHelper;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.velvatra.cloud.CloudBox;
import com.velvatra.cloud.CloudGoogleDrive;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.common.WifiUtils;
import com.velvatra.filemasterlocal.R;
import com.velvatra.http.FileInfo;
import com.velvatra.http.FileTransCallback;
import com.velvatra.http.HttpServer;
import com.velvatra.http.WifiFileInfo;
import com.velvatra.http.WifiFileTrans;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends SlidingFragmentActivity implements FileTransCallback {

	/**
	 * Read once per instance from the running SDK level and compared with DEVICE_HONEYCOMB (11) in
	 * onCreate and onKeyUp.
	 */
	public final int DEVICE_VERSION = android.os.Build.VERSION.SDK_INT;
	public final int DEVICE_HONEYCOMB = 11;

	/**
	 * Time in ms of the last back press that showed the exit toast; 0 means none yet.
	 */
	private long curtime = 0;
	private LeftMenuFragment leftMenuFragment;
	/**
	 * After switchContent or refreshUI this can be a fragment that has not been committed yet,
	 * until switchFragment runs.
	 */
	private CommonFragment currentFragment;
	/**
	 * Set by switchContent and refreshUI, read and cleared by switchFragment, so one selection
	 * commits a fragment at most once.
	 */
	private boolean isFragmentChange = false;
	/**
	 * Last item id passed to switchContent, starting at 203 to match the FolderViewPagerFragment
	 * created in onCreate; it tells apart the four LocalFileManagerFragment variants, which
	 * instanceof cannot.
	 */
	private int curFragment_id = 203;
	/**
	 * Registered in startservice and unregistered in onDestroy.
	 */
	private WifiWorkReceiver wifiReceive = null;
	/**
	 * Most recent incoming-file prompt, kept so cancelTrans can dismiss it.
	 */
	AlertDialog recivedDialog = null;

	// loading ui
	private AnimationDrawable animationDrawable = null;
	/**
	 * Its drawable is cast to AnimationDrawable in startLoadingAnim, so the layout must give it an
	 * animation-list drawable.
	 */
	private ImageView waiting_img;
	/**
	 * This and the following boolean settings are copies of ResourceManager values as of the last
	 * load or refresh; refresh() reacts only when a value differs.
	 */
	private boolean displayHideFile;
	/**
	 * True from onResume until onStop; receiveNewFileTrans uses it to decide whether to show an
	 * extra toast.
	 */
	boolean isShowing = false;
	private boolean showThumb;
	private boolean showFileInfo;
	
	private boolean showtab_root;
	private boolean showtab_favorite;
	private boolean showtab_apk;

	/**
	 * Created on first use and reused, so the exit path can cancel the same toast it showed.
	 */
	private Toast toast = null;

	/**
	 * The billing helper RemoveAdsActivity buys through.
	 */
	public IabHelper mHelper;

	/**
	 * switchContent ends with showContent(), which closes the menu; the close then arrives here
	 * and commits the pending fragment.
	 */
	protected SlidingMenu.OnClosedListener onClosedListener = new SlidingMenu.OnClosedListener() {

		public void onClosed() {
			switchFragment();
		}
	};

	/**
	 * Shows the left-menu help popup when the LEFTMENU_HELP flag is false, or when it is true but
	 * the stored VERSION is not 201 (a missing VERSION reads as 123, so it shows). Example: flag
	 * true and VERSION 201 means no popup.
	 */
	protected SlidingMenu.OnOpenedListener OnOpenedListener = new SlidingMenu.OnOpenedListener() {
		public void onOpened() {
			boolean ishelpShow = false;
			SharedPreferences preference = getSharedPreferences("LEFTMENU_HELP", 0);
			ishelpShow = preference.getBoolean("LEFTMENU_HELP", false);
			if (!ishelpShow) {
				leftMenuFragment.showHelpPOP();
			} else {
				int version = preference.getInt("VERSION", 123);
				if (version != 201) {
					leftMenuFragment.showHelpPOP();
				}
			}
		}
	};

	/**
	 * Settings and storage paths are loaded into ResourceManager before the sliding menu and any
	 * fragment are created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Util.checklanguage(this);

		// When that package is not installed, HoneyActivity is started on top, and setup of this
		// screen still continues.
		if (!isAppInstalled("com.velvatra.honey")) {
			startActivity(new Intent(this, HoneyActivity.class));
		}
		
		//clear wifi state
		ResourceManager.is_wifi_connected = false;

		getSharedPreferencesInfo();

		//get systempath
		if(ResourceManager.ExternalStoragepaths.size()==0){
			// Storage directories are searched only while the static list is empty, so a
			// re-created activity in the same process reuses the earlier result.
			Util.FindAllExternalStorageDirectorys(this);
		}

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		// Lets a swipe anywhere on the content open the menu.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setBackgroundColor(getResources().getColor(
				R.color.leftmenu_mainbgcolor));
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		ResourceManager.screen_w = Util.getscreenwidth(this);
		// The menu takes three quarters of the screen, and the behind offset is the quarter left
		// over. Example: width 720 gives menu 540 and offset 180.
		ResourceManager.leftmenu_width = (ResourceManager.screen_w * 3) / 4;
		sm.setBehindOffset(ResourceManager.screen_w
				- ResourceManager.leftmenu_width);
		sm.setFadeDegree(0.35f);
		sm.setFadeEnabled(true);
		sm.setMode(SlidingMenu.LEFT);
		sm.setOnClosedListener(onClosedListener);
		sm.setOnOpenedListener(OnOpenedListener);

		getSupportActionBar().setNavigationMode(8);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Below API 14 the action bar backgrounds are set here from drawables.
		if (Build.VERSION.SDK_INT < 14) {
			getSupportActionBar().setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.top_actionbar));
			getSupportActionBar().setSplitBackgroundDrawable(
					getResources().getDrawable(
							R.drawable.kp_first_time_bg_normal));
		}

		// DEVICE_HONEYCOMB: pretend there is no hardware menu key so the overflow menu shows
		if (DEVICE_VERSION >= DEVICE_HONEYCOMB) {
			// Any failure of the reflection (for example no such field) is swallowed, and the
			// device keeps its default menu-key behavior.
			try {
				ViewConfiguration config = ViewConfiguration.get(this);
				Field menuKeyField = ViewConfiguration.class
						.getDeclaredField("sHasPermanentMenuKey");
				if (menuKeyField != null) {
					menuKeyField.setAccessible(true);
					menuKeyField.setBoolean(config, false);
				}
			} catch (Exception ex) {
			}
		}

		// start service
		startservice();
		// The temp directory is created, with any missing parents, when it does not exist.
		File f = new File(ResourceManager.TEMP_PATH);
		if (!f.exists()) {
			f.mkdirs();
		}

		setTitle(getResources().getString(R.string.menu_folderview));
		// set the Above View
		currentFragment = new FolderViewPagerFragment();
		// This layout holds both the content frame and waiting_img, so waiting_img can only be
		// looked up after it is set.
		setContentView(R.layout.content_frame);
		waiting_img = (ImageView) findViewById(R.id.waiting_img);
		// The animation starts before the first fragment is committed; switchFragment stops it
		// only for five fragment types, and for the others it runs until stopLoadingAnim is
		// called.
		startLoadingAnim();
		// The first fragment is committed directly, not through switchFragment, so
		// isFragmentChange stays false.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, currentFragment).commit();

		// set the Behind View
		leftMenuFragment = new LeftMenuFragment();
		setBehindContentView(R.layout.menu_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, leftMenuFragment).commit();

		FeedbackAgent agent = new FeedbackAgent(this);
		agent.sync();

		// mHelper is public so RemoveAdsActivity can buy through it; startSetup begins billing
		// setup as soon as the screen is created.
		mHelper = new IabHelper(this);
		mHelper.startSetup();
		
		//show rate me
		try{
			// Failure while setting up or running the rating prompt is ignored, so it cannot stop
			// onCreate.
			RateMeMaybe rmm = new RateMeMaybe( this );
			rmm.setPromptMinimums(3, 2, 10, 3);
			rmm.setDialogMessage(getString(R.string.rate_message));
			rmm.setDialogTitle(getString(R.string.evaluate));
			rmm.setPositiveBtn(getString(R.string.rate_now));
			rmm.setNeutralBtn(getString(R.string.rate_next_time));	
			rmm.setNegativeBtn(getString(R.string.never_rate));
			rmm.run();
		}catch(Exception e){
			
		}		
	}

	/**
	 * Returns false when the package manager throws NameNotFoundException for the name, true
	 * otherwise; the stack trace is printed either way on failure.
	 */
	private boolean isAppInstalled(String packagename) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Loads view modes (defaults 501 and 502), the favorite and backup-app lists, and display
	 * settings into ResourceManager, then caches the settings in this activity's fields.
	 */
	private void getSharedPreferencesInfo() {
		// get showview mode
		SharedPreferences preference = getSharedPreferences("SHOWVIEW", 0);
		int value;
		if (preference != null) {
			value = preference.getInt("SHOWVIEWMODE", 501);
			ResourceManager.view_mode = value;

			value = preference.getInt("SHOWMEDIAVIEWMODE", 502);
			ResourceManager.mediaview_mode = value;
		}
		// get favorite
		ResourceManager.favorite_list.clear();
		int size = 0;
		SharedPreferences favoritepreference = getSharedPreferences("favorite",
				0);
		if (favoritepreference != null) {
			Map<String, ?> allfavorite = favoritepreference.getAll();
			size = allfavorite.size();
			for (int i = 0; i < size; i++) {
				String path = favoritepreference.getString("" + i, "");
				ResourceManager.favorite_list.add(new File(path));
			}
		}

		// get backup app list
		ResourceManager.backupapp_list.clear();
		SharedPreferences backuppreference = getSharedPreferences("backupapp",
				0);
		if (backuppreference != null) {
			Map<String, ?> allbackupapp = backuppreference.getAll();
			size = allbackupapp.size();
			for (int i = 0; i < size; i++) {
				String path = backuppreference.getString("" + i, "");
				ResourceManager.backupapp_list.add(new File(path));
			}
		}

		// On any exception the trace is printed and the cached fields not yet set keep their false
		// defaults.
		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			ResourceManager.instance().displayHideFile = prefs.getBoolean(
					"KEY_SHOW_HIDE_FILE", false);
			ResourceManager.instance().showThumb = prefs.getBoolean(
					"KEY_SHOW_THUMB", true);
			ResourceManager.instance().showFileInfo = prefs.getBoolean(
					"KEY_SHOW_FILEINFO", true);
			ResourceManager.instance().showtab_root=prefs.getBoolean(
					"KEY_SHOW_ROOT", false);
			
			ResourceManager.instance().showtab_favorite=prefs.getBoolean(
					"KEY_SHOW_FAVORITE", true);
			
			ResourceManager.instance().showtab_apk=prefs.getBoolean(
					"KEY_SHOW_APK", true);
			
			// Static reference to this activity, set on each load.
			ResourceManager.instance().homeActivity=this;
			
			ResourceManager.localName=prefs.getString("KEY_LOCALNAME", null);
			
			// When no local name is stored or it is empty, the device's build name is used and
			// saved, so later launches read the stored value.
			if(ResourceManager.localName==null||ResourceManager.localName.length()==0){
				ResourceManager.localName=android.os.Build.DEVICE;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("KEY_LOCALNAME", ResourceManager.localName);
				editor.commit();
			}
			

			// Cached copies that refresh() compares against when the activity resumes.
			displayHideFile = ResourceManager.instance().displayHideFile;
			showThumb = ResourceManager.instance().showThumb;
			showFileInfo = ResourceManager.instance().showFileInfo;
			
			showtab_root = ResourceManager.instance().showtab_root;
			showtab_favorite = ResourceManager.instance().showtab_favorite;
			showtab_apk=ResourceManager.instance().showtab_apk;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each known item id, when the screen differs, marks a change, sets the title, lets the
	 * old fragment show its loading state, starts the animation and builds the new fragment.
	 * Nothing is committed here; that waits for the menu to close. An unknown id changes no
	 * fragment but still updates curFragment_id and closes the menu.
	 */
	public void switchContent(int curitem) {
		switch (curitem) {
		case 203:
			if (!(currentFragment instanceof FolderViewPagerFragment)) {
				isFragmentChange = true;
				setTitle(getResources().getString(R.string.menu_folderview));
				currentFragment.loadingUI();
				startLoadingAnim();
				currentFragment = new FolderViewPagerFragment();
			}
			break;
		case 204:
			if (!(currentFragment instanceof SmbFileFragment)) {
				isFragmentChange = true;
				setTitle(getResources().getString(R.string.menu_samba));
				currentFragment.loadingUI();
				startLoadingAnim();
				currentFragment = new SmbFileFragment();
			}
			break;
		case 216:
			if (!(currentFragment instanceof AppManagerPagerFragment)) {
				isFragmentChange = true;
				setTitle(getResources().getString(R.string.menu_appmanager));
				currentFragment.loadingUI();
				startLoadingAnim();
				currentFragment = new AppManagerPagerFragment();
			}
			break;
		case 205:
			if (!(currentFragment instanceof CloudFragment)) {
				isFragmentChange = true;
				setTitle(getResources().getString(R.string.menu_cloud));
				currentFragment.loadingUI();
				startLoadingAnim();
				currentFragment = new CloudFragment();
			}
			break;
		case 206:
			if (!(currentFragment instanceof FileTransferFragment)) {
				isFragmentChange = true;
				setTitle(getResources().getString(R.string.menu_tranfor));
				currentFragment.loadingUI();
				startLoadingAnim();
				currentFragment = new FileTransferFragment();
			}
			break;
		case 207:
			if (!(currentFragment instanceof HttpTransferFragment)) {
				isFragmentChange = true;
				setTitle(getResources().getString(R.string.menu_wifi));
				currentFragment.loadingUI();
				startLoadingAnim();
				currentFragment = new HttpTransferFragment();
			}
			break;
		case 212:
			if (!(currentFragment instanceof RecycleBinFragment)) {
				isFragmentChange = true;
				setTitle(getResources().getString(R.string.menu_recyclebox));
				currentFragment.loadingUI();
				startLoadingAnim();
				currentFragment = new RecycleBinFragment();
			}
			break;
		// Ids 217, 218, 219 and 220 all use LocalFileManagerFragment with types 101, 102, 103 and
		// 104, so the else branch compares curFragment_id. Example: on 217, choosing 219 passes
		// instanceof, but 217 != 219, so a new fragment of type 103 is built.
		case 217:
			if (!(currentFragment instanceof LocalFileManagerFragment)) {
				isFragmentChange = true;
				setTitle(getResources().getString(R.string.menu_pictureview));
				currentFragment.loadingUI();
				startLoadingAnim();
				currentFragment = new LocalFileManagerFragment();
				currentFragment.setFragmentType(101);
			}else{
				if (curFragment_id != 217) {
					isFragmentChange = true;
					setTitle(getResources().getString(R.string.menu_pictureview));
					currentFragment.loadingUI();
					startLoadingAnim();
					currentFragment = new LocalFileManagerFragment();
					currentFragment.setFragmentType(101);
				}	
			}
			break;
		case 219:
			if (!(currentFragment instanceof LocalFileManagerFragment)) {
				isFragmentChange = true;
				setTitle(getResources().getString(R.string.menu_musicview));
				currentFragment.loadingUI();
				startLoadingAnim();
				currentFragment = new LocalFileManagerFragment();
				currentFragment.setFragmentType(103);
			}else{
				if (curFragment_id != 219) {
					isFragmentChange = true;
					setTitle(getResources().getString(R.string.menu_musicview));
					currentFragment.loadingUI();
					startLoadingAnim();
					currentFragment = new LocalFileManagerFragment();
					currentFragment.setFragmentType(103);
				}	
			}
			break;
		case 218:
			if (!(currentFragment instanceof LocalFileManagerFragment)) {
				isFragmentChange = true;
				setTitle(getResources().getString(R.string.menu_videoview));
				currentFragment.loadingUI();
				startLoadingAnim();
				currentFragment = new LocalFileManagerFragment();
				currentFragment.setFragmentType(102);
			}else{
				if (curFragment_id != 218) {
					isFragmentChange = true;	
					setTitle(getResources().getString(R.string.menu_videoview));
					currentFragment.loadingUI();
					startLoadingAnim();
					currentFragment = new LocalFileManagerFragment();
					currentFragment.setFragmentType(102);
				}
			}	
			break;
		case 220:
			if (!(currentFragment instanceof LocalFileManagerFragment)) {
				isFragmentChange = true;
				setTitle(getResources().getString(R.string.menu_documentview));
				currentFragment.loadingUI();
				startLoadingAnim();
				currentFragment = new LocalFileManagerFragment();
				currentFragment.setFragmentType(104);
			}else{
				if (curFragment_id != 220) {
					isFragmentChange = true;
					setTitle(getResources().getString(R.string.menu_documentview));
					currentFragment.loadingUI();
					startLoadingAnim();
					currentFragment = new LocalFileManagerFragment();
					currentFragment.setFragmentType(104);
				}	
			}	
			break;
		default:
			break;
		}
		// Updated for every id, including selections that changed nothing.
		curFragment_id = curitem;
		// Closing the menu fires onClosedListener, which commits the pending fragment.
		getSlidingMenu().showContent();
	}

	/**
	 * Does nothing unless a change is pending; the flag is cleared first, so a later close event
	 * does not commit again. Any exception, such as a failed commit, is swallowed with the flag
	 * already cleared.
	 */
	protected void switchFragment() {
		try {
			if (isFragmentChange) {
				isFragmentChange = false;
				getSlidingMenu().setTouchModeAbove(
						SlidingMenu.TOUCHMODE_FULLSCREEN);
				FragmentTransaction fragmentTransaction = getSupportFragmentManager()
						.beginTransaction();
				// The two pager fragments are replaced without the fade transition; the other
				// types fade in.
				if (!(currentFragment instanceof FolderViewPagerFragment)
						&& !(currentFragment instanceof AppManagerPagerFragment)) {
					fragmentTransaction
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				}
				fragmentTransaction.replace(R.id.content_frame,
						currentFragment).commit();

				// These five types have the animation stopped as soon as they are committed.
				if (currentFragment instanceof HttpTransferFragment
						|| currentFragment instanceof FileTransferFragment
						|| currentFragment instanceof CloudFragment
						|| currentFragment instanceof SmbFileFragment
						|| currentFragment instanceof RecycleBinFragment) {
					stopLoadingAnim();
				}
			}
		} catch (Exception ex) {

		}
	}

	// loadingui for fragment
	public void startLoadingAnim() {
		// The drawable is fetched again each call; if waiting_img is null, only a previously
		// fetched animation is restarted.
		if (waiting_img != null) {
			waiting_img.setVisibility(View.VISIBLE);
			animationDrawable = (AnimationDrawable) waiting_img.getDrawable();
		}
		if (animationDrawable != null) {
			animationDrawable.start();
		}
	}

	/**
	 * Stops the animation only while it is running, then hides the image; safe to call before
	 * startLoadingAnim.
	 */
	public void stopLoadingAnim() {
		if (animationDrawable != null && animationDrawable.isRunning()) {
			animationDrawable.stop();
		}
		if (waiting_img != null) {
			waiting_img.setVisibility(View.INVISIBLE);
		}
	}

	public boolean isHomeLoadingAnimRunning() {
		if (animationDrawable != null && animationDrawable.isRunning()) {
			return true;
		}
		return false;
	}

	/**
	 * Each time the menu is prepared, the current fragment fills it, which may be a fragment not
	 * yet committed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		currentFragment.onCreateOptionMenu(menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button behaves like the back key; all other item ids go to the
		// current fragment.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			currentFragment.topmenu_control(item.getItemId());
			break;
		}
		return true;
	}

	/**
	 * Sets up the Wi-Fi transfer with this activity as its callback and gives HttpServer this
	 * context, so both work before any network check. When a host IP is found, the activity is
	 * marked connected, listens for transfer broadcasts, starts the HTTP server if the saved
	 * setting allows, and reads the Wi-Fi details.
	 */
	private void startservice() {
		ResourceManager.asset = getAssets();

		// start wifi service
		ResourceManager.wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		ResourceManager.wifiTrans = new WifiFileTrans();
		ResourceManager.wifiTrans.context = this;
		ResourceManager.wifiTrans.addCallbackObject(this);

		// start HttpServer
		HttpServer.context = this;

		String locIp = WifiUtils.getHostIp();
		// An empty IP string means no connection, and the connected flag stays false.
		if (locIp.length() > 0) {
			ResourceManager.is_wifi_connected = true;
			ResourceManager.wifiTrans.recvBroadcast();
			// start http service
			SharedPreferences pref = getSharedPreferences("HTTPSERVER",
					MODE_PRIVATE);
			// A missing setting reads as 1201, so the server starts by default.
			int flag = pref.getInt("HTTPSERVER", 1201);
			if (flag == 1201) {
				HttpServer.startHttp();
			}
			// get wifi info
			WifiUtils.getConnectWifiInfo();
		} else {
			ResourceManager.is_wifi_connected = false;
		}

		// listen wifi connect
		wifiReceive = new WifiWorkReceiver();
		// The same receiver handles network state changes and locale changes.
		IntentFilter intentfilter = new IntentFilter(
				WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentfilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		registerReceiver(wifiReceive, intentfilter);
	}

	public void openleftmenu() {
		getSlidingMenu().showMenu();
	}

	/**
	 * The current fragment gets the key first and consumes it by returning true; next, a closed
	 * menu is opened; with the menu open, two presses within 2000 ms close the screen. Example:
	 * presses at 10000 and 11500 ms finish; presses at 10000 and 12500 ms reset the timer and show
	 * the toast again.
	 */
	@Override
	public void onBackPressed() {
		if (currentFragment != null) {
			if (currentFragment.onBackPressed()) {
				return;
			}
		}
		if (!getSlidingMenu().isFirstMenuShowing()) {
			getSlidingMenu().showMenu();
		} else {
			if (toast == null) {
				toast = Toast
						.makeText(this, getString(R.string.exitapp), Toast.LENGTH_SHORT);
			}

			long time = 0;
			// Date only wraps currentTimeMillis here; getTime returns the same millisecond value.
			Date curDate = new Date(System.currentTimeMillis());
			time = curDate.getTime();
			if (curtime == 0) {
				curtime = time;
				toast.show();
			} else {
				if ((time - curtime) <= 2000) {
					finish();
					toast.cancel();
				} else {
					curtime = time;
					toast.show();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isShowing = true;
		MobclickAgent.onResume(this);
		// Picks up settings changed while the activity was in the background.
		refresh();
	}

	/**
	 * Each setting is compared with its cached copy; on a difference the cache is updated and the
	 * current fragment is told. Thumbnail and file-info changes both call refreshWhenThumbChange.
	 * Tab settings rebuild a pager fragment only when that pager is the one on screen.
	 */
	private void refresh() {
		if (displayHideFile != ResourceManager.instance().displayHideFile) {
			displayHideFile = ResourceManager.instance().displayHideFile;
			if (currentFragment != null) {
				currentFragment.refreshWhenHideChange();
			}
		}
		
		if (showThumb != ResourceManager.instance().showThumb) {
			showThumb = ResourceManager.instance().showThumb;
			if (currentFragment != null) {
				currentFragment.refreshWhenThumbChange();
			}
		}
		
		if (showFileInfo != ResourceManager.instance().showFileInfo) {
			showFileInfo = ResourceManager.instance().showFileInfo;
			if (currentFragment != null) {
				currentFragment.refreshWhenThumbChange();
			}
		}
		
		if(showtab_root != ResourceManager.instance().showtab_root)
		{
			showtab_root=ResourceManager.instance().showtab_root;
			if (currentFragment != null&&currentFragment instanceof FolderViewPagerFragment) {
				refreshUI(203);
			}
		}
		
		if(showtab_favorite != ResourceManager.instance().showtab_favorite)
		{
			showtab_favorite=ResourceManager.instance().showtab_favorite;
			if (currentFragment != null&&currentFragment instanceof FolderViewPagerFragment) {
				refreshUI(203);
			}
		}
		
		if(showtab_apk != ResourceManager.instance().showtab_apk)
		{
			showtab_apk=ResourceManager.instance().showtab_apk;
			if (currentFragment != null&&currentFragment instanceof AppManagerPagerFragment) {
				refreshUI(216);
			}
		}
	}

	/**
	 * Sets the change flag and calls switchFragment at once, without waiting for the menu to
	 * close. For ids other than 203 and 216, the existing fragment is replaced with itself.
	 */
	public void refreshUI(int curitem){
		isFragmentChange = true;
		switch (curitem) {
		case 203:
			currentFragment = new FolderViewPagerFragment();
			break;
		case 216:
			currentFragment = new AppManagerPagerFragment();
			break;
		default:
			break;
		}
		switchFragment();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onStop() {
		// Cleared before super.onStop so incoming-file toasts start right away.
		isShowing = false;
		super.onStop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The menu key is consumed, doing nothing, while the left menu is open or when the key is
		// auto-repeating.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			if (getSlidingMenu().isFirstMenuShowing()
					|| event.getRepeatCount() > 0) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onDestroy() {// 生命周期end
		// Undoes startservice: the connected flag is cleared, the receiver unregistered and this
		// callback removed; the hotspot is turned off only if this app turned it on.
		ResourceManager.is_wifi_connected = false;
		unregisterReceiver(wifiReceive);
		ResourceManager.wifiTrans.delCallbackObject(this);
		if (ResourceManager.isCreateApMySelf) {
			WifiUtils.setWifiApDisabled();
		}
		
		//save backupapp_list
		SharedPreferences backuppreference = getSharedPreferences("backupapp",
				0);
		SharedPreferences.Editor backupeditor = backuppreference.edit();
		// Cleared first so entries from a longer earlier list are removed; loading counts all
		// entries, so leftover keys would inflate it. Example: 5 saved, then 3 without clearing,
		// would leave keys "3" and "4" and a count of 5.
		backupeditor.clear();
		String path = "";
		int size = ResourceManager.backupapp_list.size();
		for (int i = 0; i < size; i++) {
			path = ResourceManager.backupapp_list.get(i).getAbsolutePath();
			backupeditor.putString("" + i, path);
		}
		backupeditor.commit();
		
		//save show type
		SharedPreferences preference = getSharedPreferences("SHOWVIEW", 0);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt("SHOWVIEWMODE", ResourceManager.view_mode);
		editor.putInt("SHOWMEDIAVIEWMODE", ResourceManager.mediaview_mode);
		editor.commit();
		ResourceManager.analysis_maps.clear();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 101 is the request code receiveNewFileTrans uses for FileTransferTaskActivity; an OK
		// result with a non-empty JUMP_PATH opens that folder.
		if (requestCode == 101) {
			if (resultCode == RESULT_OK) {
				String path = data.getStringExtra("JUMP_PATH");
				if (path != null && path.length() > 0) {
					jumpToPath(path);
				}
			}
		} else if (requestCode == 110) {
			// For the cloud logins (110 CloudBox, 109 CloudGoogleDrive), keys are stored and the
			// login finished only when the result code is 1.
			if (resultCode == 1) {
				CloudBox.storeKeys(this, data);
				CloudBox.instance(this).finishAuth();
			}
		}else if (requestCode == 109) {
			if (resultCode == 1) {
				CloudGoogleDrive.storeKeys(this, data);
				CloudGoogleDrive.instance(this).finishAuth();
			}
		}
	}

	/**
	 * The menu is updated, switchContent(203) builds a folder fragment when needed and closes the
	 * menu, the path goes to the current fragment, and switchFragment commits at once. If the
	 * folder fragment was already showing, no change is pending, so switchFragment does nothing.
	 */
	protected void jumpToPath(String path) {
		leftMenuFragment.jumpToPath(path);
		switchContent(203);
		currentFragment.jumpToPath(path);
		switchFragment();
	}

	/**
	 * This and the next two transfer callbacks are left empty here.
	 */
	@Override
	public void progressBarTCP(int taskType, Integer strid, float percent) {

	}

	@Override
	public void startTCP(int fileCount, HashMap<Integer, FileInfo> fileids) {

	}

	@Override
	public void finishTCP(int errorId, int action) {

	}

	/**
	 * Takes the first queued entry from WifiFileTrans.wifiTransFiles, not the wfi argument, and
	 * stops for type 1. It then counts the event and vibrates for 300 ms; the prompt is skipped
	 * when the transfer-task screen is showing, and a toast is added when this screen is not.
	 */
	@Override
	public void receiveNewFileTrans(final WifiFileInfo wfi) {
		final WifiFileInfo info = WifiFileTrans.wifiTransFiles.get(0);
		if (info.type == 1) {
			return;
		}
		MobclickAgent.onEvent(this, "RECIEVE_COUNT");
		final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(300);
		if (FileTransferTaskFragment.isShowing) {
			return;
		}
		if (!this.isShowing) {
			Toast.makeText(getApplicationContext(),
					info.srcDevice + getString(R.string.recieve_file_when_not_in_home),
					Toast.LENGTH_LONG).show();
		}

		String message = null;
		FileInfo fileInfo = info.fileInfos.get(0);
		// Both messages use the first file's path; the wording differs for several files or one.
		if (info.fileInfos.size() > 1) {
			message = info.srcDevice + String.format(
					getString(R.string.recieve_more_file_confirm),fileInfo.path);
		} else {
			message = info.srcDevice + String.format(
					getString(R.string.recieve_one_file_confirm),
					fileInfo.path);
		}

		recivedDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.ok))
				.setMessage(message)
				.setPositiveButton(getString(R.string.accept),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// After accepting, the transfer screen opens with request code
								// 101, whose result onActivityResult can turn into a folder jump.
								ResourceManager.wifiTrans.recvFile(info);
								dialog.dismiss();
								startActivityForResult(new Intent(
										HomeActivity.this,
										FileTransferTaskActivity.class), 101);												
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								ResourceManager.wifiTrans.cancelFile(info);
								dialog.dismiss();
							}
						}).create();
		// Outside touches cannot dismiss the dialog and the back key cancels the offer, so every
		// offer ends in recvFile or cancelFile.
		recivedDialog.setCanceledOnTouchOutside(false);
		recivedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ResourceManager.wifiTrans.cancelFile(info);
			}
		});
		recivedDialog.show();
	}

	@Override
	public void cancelTrans(int id) {
		// The id is not used; the last prompt is dismissed, and any exception from dismissing,
		// such as a detached window, is ignored.
		if (recivedDialog != null) {
			try {
				recivedDialog.dismiss();
			} catch (Exception e) {

			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// pre-Honeycomb: open the options menu when the menu key is released
		if (DEVICE_VERSION < DEVICE_HONEYCOMB
				&& event.getAction() == KeyEvent.ACTION_UP
				&& keyCode == KeyEvent.KEYCODE_MENU) {
			openOptionsMenu();
			return true;
		} else {
			// Other keys, and every key on API 11 and later, get the default handling.
			return super.onKeyUp(keyCode, event);
		}
	}
}
