/*
 * Runs the tab settings screen opened from the main settings: it loads the tab preference XML and,
 * when a checkbox is clicked, copies its stored value into a matching ResourceManager flag. The
 * action bar home button, the Back key and a rightward fling all leave the screen with a slide-out
 * animation. Analytics calls follow the resume and pause lifecycle.
 */
package com.velvatra.filemaster;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.velvatra.filemasterlocal.R;
import com.umeng.analytics.MobclickAgent;
import com.velvatra.common.ResourceManager;

public class MyPreference_TabSettingActivity  extends SherlockPreferenceActivity {
	
	/**
	 * Clicked keys are matched against these by suffix.
	 */
	public final static String KEY_SHOW_ROOT = "KEY_SHOW_ROOT";
	public final static String KEY_SHOW_FAVORITE = "KEY_SHOW_FAVORITE";
	public final static String KEY_SHOW_APK = "KEY_SHOW_APK";
	

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);  
        addPreferencesFromResource(R.xml.tab_setting);
        setTitle(com.velvatra.filemasterlocal.R.string.tab_setting); 
		getSupportActionBar().setHomeButtonEnabled(true);   
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		gesture = new GestureDetector(this, new GestureListener());
		// List touches are passed to the gesture detector so a right fling can close the screen.
		getListView().setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return gesture.onTouchEvent(event);
			}

		});
		
	}
	
	@Override  
	public void onBackPressed() {  
		super.onBackPressed();  
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
		
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            onBackPressed();
	            break;
	    
	        default: 			
	        	break;
	    }
	    return true;
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if(preference != null && preference.hasKey()){
			String key = preference.getKey();
		   // The defaults when no value is stored are false for the root tab and true for the
		   // favorite and install package tabs.
		   if(key.endsWith(KEY_SHOW_ROOT)){//可访问的内置存储空间设备
			   ResourceManager.instance().showtab_root = 
					   preference.getSharedPreferences().getBoolean(key,false);	
		   }else if(key.endsWith(KEY_SHOW_FAVORITE)){//收藏
			   ResourceManager.instance().showtab_favorite = 
					   preference.getSharedPreferences().getBoolean(key,true);	
		   }else if(key.endsWith(KEY_SHOW_APK)){//安装包
			   ResourceManager.instance().showtab_apk = 
					   preference.getSharedPreferences().getBoolean(key,true);	
		   }					
		}
		// Returning false leaves the click to the default preference handling.
		return false;
	}
	

	@Override public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private GestureDetector gesture; 
	class GestureListener extends GestureDetector.SimpleOnGestureListener
	{ 
		@Override
		public boolean onFling(MotionEvent event_down, MotionEvent event_up,float velocityX, float velocityY) {
			try
			{
				// Uses the same limits as the main settings screen: more than 200 px to the right,
				// under 150 px of vertical drift and above 500 px/s.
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
			return false;
		} 
	}
}
