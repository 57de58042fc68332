/*
 * Runs the main settings screen: it loads the preference XML, shows the app's version name and
 * lets the user edit the local name, rejecting empty input. Clicks on keyed preferences copy the
 * stored booleans into the shared ResourceManager, open the tab settings screen, clear caches or
 * start rating and feedback screens. Clearing caches runs on a worker thread and reports back
 * through a Handler that closes the loading dialog. The action bar offers sharing the app by a
 * chooser or by Bluetooth, and a right fling or the home button acts as Back.
 */
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MyPreferenceActivity  extends SherlockPreferenceActivity {
	/**
	 * Preference keys; onPreferenceTreeClick matches a clicked key by suffix against these.
	 */
	public final static String kEY_OFFICIAL_WEBSITE = "kEY_OFFICIAL_WEBSITE" ;
	public final static String kEY_HELP = "kEY_HELP" ;
	public final static String kEY_CHECK_UPDATE = "kEY_CHECK_UPDATE" ;
	public final static String kEY_EVALUATE  = "kEY_EVALUATE" ;
	public final static String kEY_FEEDBACK = "kEY_FEEDBACK" ;
	public final static String kEY_Thanks = "kEY_Thanks" ;	
	public final static String kEY_CURRENT_VERSION= "kEY_CURRENT_VERSION" ;	
	public final static String kEY_CLEAR_BUFFER= "kEY_CLEAR_BUFFER" ;	
	
	public final static String KEY_SHOW_HIDE_FILE = "KEY_SHOW_HIDE_FILE";
	public final static String KEY_SHOW_THUMB = "KEY_SHOW_THUMB";
	public final static String KEY_SHOW_FILEINFO = "KEY_SHOW_FILEINFO";
	public final static String KEY_TAB_SETTING = "KEY_TAB_SETTING";
	/**
	 * Also written by LeftMenuFragment's rename dialog, so both screens edit one stored name.
	 */
	public final static String KEY_LOCALNAME = "KEY_LOCALNAME";
	

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);  
        addPreferencesFromResource(R.xml.preference);
        setTitle(R.string.menu_setting); 
		getSupportActionBar().setHomeButtonEnabled(true);   
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);  
		Preference pre_current_version = (Preference) findPreference(kEY_CURRENT_VERSION);
		// A failed version lookup only prints the stack trace and leaves the summary unset.
		try {
			String versionCode = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			pre_current_version.setSummary(versionCode);	
		} catch (Exception e) { e.printStackTrace(); }
		
		Preference pre_localname = (Preference) findPreference(KEY_LOCALNAME);
		pre_localname.setSummary(ResourceManager.localName); 
		pre_localname.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning false rejects null or empty input and keeps the old stored name; true
				// lets the framework save the new value after ResourceManager and the summary are
				// updated.
				boolean bresult = false;
				if(newValue == null || newValue.toString().length() == 0){
					Toast.makeText(MyPreferenceActivity.this, getString(R.string.localname_empty_fail), Toast.LENGTH_SHORT).show();
				}else{
					ResourceManager.localName = newValue.toString() ;
					preference.setSummary(ResourceManager.localName);
					bresult = true;				
				} 
				return bresult;
			}
		});	
		gesture = new GestureDetector(this, new GestureListener());
		// Touches on the list go through the gesture detector for the fling-to-go-back check; its
		// result is returned as the touch result.
		getListView().setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return gesture.onTouchEvent(event);
			}

		});
		
	}
		 
	@Override  
	public void onBackPressed() {  
		super.onBackPressed();  
		// Back slides this screen out to the right.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
		
	}
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu){ 
		// Adds a share submenu with two items, 350 for general sharing and 351 for Bluetooth, and
		// always shows its icon in the action bar.
		SubMenu submenu = menu.addSubMenu(0, 307, 1, getString(R.string.share));
		submenu.add(1, 350, 0, getString(R.string.sharetoothers));
		submenu.add(1, 351, 1, getString(R.string.sharebybluetooth));
		submenu.getItem().setIcon(R.drawable.sharetoothers).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case 350:
	        	Util.share(this);
	        	break;
	        case 351:
	        	sharebybluetooth();
	        	break;
	        case android.R.id.home:
	            onBackPressed();
	            break;
	        default: 			
	        	break;
	    }
	    // Every item, including unknown ids, is reported as handled.
	    return true;
	}
	
	/**
	 * Shares the app's own package file from getPackageResourcePath(). It finds all activities
	 * that accept a SEND of any type and keeps those whose process name contains "bluetooth",
	 * keyed by that name, so a later match with the same name replaces an earlier one. The name
	 * "com.android.bluetooth" is tried first, then the second fixed name, then whichever entry the
	 * HashMap yields first. If nothing matches, no intent is started.
	 */
	private void sharebybluetooth() {
		PackageManager pm = this.getPackageManager(); 
		Intent localIntent = null;  
		String path = this.getPackageResourcePath();
		File shareFile = new File(path);
		HashMap<String,ActivityInfo> pkgNameHash = null;
		try{     
			localIntent = new Intent();
			localIntent.setAction("android.intent.action.SEND");
			localIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(shareFile));
			localIntent.setType("*/*");
			
			List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(localIntent, 0);  
			pkgNameHash = new HashMap<String, ActivityInfo>();
			
			Iterator<ResolveInfo> it = pkgAppsList.iterator();
			while (it.hasNext()) { 
				ResolveInfo info = it.next();  
				ActivityInfo activity = info.activityInfo;
				String pkgName = activity.applicationInfo.processName;  						
				
				if(pkgName.contains("bluetooth")){
					pkgNameHash.put(pkgName, activity);
				}
			} 
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(pkgNameHash.size() > 0){
			ActivityInfo actInfo = pkgNameHash.get("com.android.bluetooth");
			if(actInfo == null){
				actInfo = pkgNameHash.get("com.mediatek.bluetooth");
			}
			
			if(actInfo==null){
				Iterator<ActivityInfo> info_it = pkgNameHash.values().iterator();
				while (info_it.hasNext()) { 
					ActivityInfo tempinfo = info_it.next();  
					actInfo =  tempinfo;
					break;
				}					
			}
			
			if(actInfo!=null){
				// The explicit component sends the intent straight to the chosen Bluetooth
				// activity, with no chooser.
				localIntent.setComponent(new ComponentName(actInfo.packageName,actInfo.name));
				startActivity(localIntent); 
			} 
		}
		
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if(preference != null && preference.hasKey()){
			String key = preference.getKey();
			// Each checkbox branch reads the value stored for the key and copies it into
			// ResourceManager; the defaults are false for hidden files and true for thumbnails and
			// file info.
			if(key.endsWith(KEY_TAB_SETTING)){ 
				startActivity(new Intent(MyPreferenceActivity.this,MyPreference_TabSettingActivity.class));
			}else if(key.endsWith(KEY_SHOW_HIDE_FILE)){//是否显示隐藏文件
				boolean showHideFile = false;
				showHideFile = preference.getSharedPreferences().getBoolean(key,showHideFile);
				ResourceManager.instance().displayHideFile = showHideFile;
			}else if(key.endsWith(KEY_SHOW_THUMB)){
				ResourceManager.instance().showThumb = preference.getSharedPreferences().getBoolean(key,true);
			}else if(key.endsWith(KEY_SHOW_FILEINFO)){
				ResourceManager.instance().showFileInfo = preference.getSharedPreferences().getBoolean(key,true);
			} else if(key.endsWith(kEY_CLEAR_BUFFER)){ 
				clearBuffer();
			}else if(key.endsWith(kEY_EVALUATE)){ 
				Util.evaluate(this);
			}else if(key.endsWith(kEY_FEEDBACK)){ 
				FeedbackAgent agent = new FeedbackAgent(this); 
				agent.startFeedbackActivity();
			}else if(key.endsWith(kEY_CHECK_UPDATE)){//检查更新 
				Util.evaluate(this);//这个功能目前先转弯走到评价页面
			}else if(key.endsWith(kEY_HELP)){//帮助		
				
			}else if(key.endsWith(kEY_OFFICIAL_WEBSITE)){//官方网站		
				
			}						
		}
		// Returning false leaves the click to the default preference handling.
		return false;
	}
	
	/**
	 * After confirmation, a loading dialog is shown and a background thread deletes everything
	 * under ResourceManager.TEMP_PATH and clears the image loader's memory and disk caches. The
	 * thread then posts CLEAR_BUFFER_SUCC so that the loading dialog is closed and the toast is
	 * shown on the main thread.
	 */
	private  void  clearBuffer() {
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.clear_buffer))
		.setMessage(getString(R.string.clear_buffer_confirm))
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {     
				startLoading();
				new Thread(){
					public void run() {  
						Util.deleteSubFiles(MyPreferenceActivity.this, ResourceManager.TEMP_PATH);
				        ImageLoader.getInstance().clearMemoryCache();
						ImageLoader.getInstance().clearDiscCache();
						handler.sendEmptyMessage(CLEAR_BUFFER_SUCC);
					}
				}.start();
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create(); 
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	private final int CLEAR_BUFFER_SUCC = 0;
	/**
	 * Created while the activity is being built, so it handles messages on the main thread, where
	 * dialogs and toasts can be touched.
	 */
	Handler handler = new Handler(){
		@Override public void handleMessage(Message msg) {
			switch(msg.what){
			case CLEAR_BUFFER_SUCC:
				stopLoading();
				Toast.makeText(MyPreferenceActivity.this, getString(R.string.clear_buffer_succ), Toast.LENGTH_SHORT).show();
				break;
			}	
		}
	};
	
	/**
	 * Analytics resume and pause are paired with the activity lifecycle.
	 */
	@Override public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private Dialog loadingdialog ;
	/**
	 * Each call replaces the field, so only the latest loading dialog can be closed by
	 * stopLoading.
	 */
	protected void startLoading(){  
	    loadingdialog = new Dialog(this,R.style.theme_dialog_alert);
		View view = LayoutInflater.from(this).inflate(R.layout.loadingdialog_layout, null); 
		loadingdialog.setContentView(view);
		loadingdialog.setCancelable(true);
		loadingdialog.show();  
	}
			
	protected void stopLoading(){  
		try{
			// Any failure while dismissing, including when no loading dialog exists, is swallowed.
			loadingdialog.dismiss();
		    loadingdialog = null ;  
		}catch(Exception ex){}
		
	}	
	
	private GestureDetector gesture; 
	class GestureListener extends GestureDetector.SimpleOnGestureListener
	{ 
		@Override
		public boolean onFling(MotionEvent event_down, MotionEvent event_up,float velocityX, float velocityY) {
			try
			{
				// Goes back only on a fling that moves right by more than 200 px, drifts
				// vertically by less than 150 px and moves faster than 500 px/s horizontally; a
				// leftward fling has a negative difference and is ignored.
				if(event_up.getX() - event_down.getX() > 200
				  && Math.abs(event_up.getY() - event_down.getY()) < 150
				  && velocityX > 500) 
				{					
					onBackPressed();					
				}
			}
			catch (Exception e) 
			{ 
			}  
			// Always returns false, so the fling is never reported as consumed.
			return false;
		} 
	}
}
