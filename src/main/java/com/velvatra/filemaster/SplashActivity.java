/*
 * Shows a splash screen while a worker thread finds the external storage roots and refills the
 * shared document and APK lists in ResourceManager from the "DOCUMENT" and "APK" preferences,
 * whose keys are the indices "0", "1", …. The worker hands every follow-up to the main-thread
 * handler. The first 200 entries of each list load inline and the rest load on extra threads. An
 * empty cache triggers a full file scan. A CONTINUE_START message posted 500 ms later opens the
 * first-run or home screen and finishes this activity, unless onStop has removed it first.
 */
package com.velvatra.filemaster;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Window;

import com.umeng.analytics.MobclickAgent;
import com.velvatra.common.AppDirNameDB;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemasterlocal.R;

import java.io.File;

public class SplashActivity extends Activity {

	/**
	 * Preference flag read in onCreate with a default of true, so a missing entry means first
	 * launch; _continue writes false.
	 */
	public static final String KEY_FIRST_START = "KEY_FIRST_START";
	public static final int READFILE_START = 0;
	public static final int READFILE_NONEED = 1;
	public static final int CONTINUE_START = 2;
	public static final int CONTINUE_DOCUMENT_START = 3;
	public static final int CONTINUE_APK_START = 4;

	private boolean stopped;

	/**
	 * Created on the main thread, so messages sent from the worker threads below run here on the
	 * UI thread.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case READFILE_START:
				ResourceManager.instance().readFile(false, false);
				break;
			case READFILE_NONEED:
				ResourceManager.instance().DocumentLoaded();
				try {
					loadApkIcon();
					ResourceManager.instance().getVideofile(SplashActivity.this, false);
				} catch (Exception e) {
				}
				break;
			case CONTINUE_START:
				// Skips navigation if the activity stopped after the message was already being
				// dispatched.
				if (!stopped)
					_continue();
				break;
			case CONTINUE_DOCUMENT_START:
				Continue_to_getDocumentData();
				break;
			case CONTINUE_APK_START:
				Continue_to_getApkData();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		Util.checklanguage(this);
		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Published on ResourceManager so _continue, and any other reader of that field, can
		// branch on it.
		ResourceManager.isFirstStart = preference.getBoolean(KEY_FIRST_START, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start clears the flag and reruns refreshdata, which rebuilds the lists and posts a
		// fresh CONTINUE_START.
		stopped = false;
		try {
			refreshdata();
			ResourceManager.instance().getPicturefile(this, false);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopped = true;
		// Drops the pending navigation so a hidden splash never launches the next screen.
		handler.removeMessages(CONTINUE_START);
	}

	private void _continue() {
		// The flag is persisted before opening Whatsnew, so later launches go straight to
		// HomeActivity.
		if (ResourceManager.isFirstStart) {
			try {
				SharedPreferences preference = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor edit = preference.edit();
				edit.putBoolean(KEY_FIRST_START, false);
				edit.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Intent i = new Intent(this, Whatsnew.class);
			startActivity(i);

		} else {
			Intent i = new Intent(this, HomeActivity.class);
			startActivity(i);
		}

		// Looks up the app directory name for "<first root>/Bluetooth", for example
		// "/storage/emulated/0/Bluetooth"; a null result triggers AppDirNameDB.createNew.
		if (ResourceManager.ExternalStoragepaths.size() > 0) {
			String path = AppDirNameDB.instance(this).queryAppDirName(
					ResourceManager.ExternalStoragepaths.get(0) + "/Bluetooth");
			if (path == null)
				AppDirNameDB.createNew(this);
		}
		// Removes the splash from the back stack.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// refresh datas
	private void refreshdata() {
		new Thread() {
			public void run() {
				try {
					// Context.getExternalFilesDirs exists only from API 19, so older devices use
					// the Util helper.
					if (Build.VERSION.SDK_INT < 19) {
						Util.FindAllExternalStorageDirectorys(SplashActivity.this);
					} else {
						FindAllExternalDirectorys_overAPI19();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Clearing before the refill makes repeated starts rebuild the lists instead of
				// appending duplicates.
				ResourceManager.document_list.clear();
				ResourceManager.apk_list.clear();

				SharedPreferences documentpreference = getSharedPreferences("DOCUMENT",
						MODE_PRIVATE);
				SharedPreferences apkpreference = getSharedPreferences("APK", MODE_PRIVATE);
				// The entry count is used as the highest index, so the keys must run "0" to "n-1";
				// a missing key yields a File with an empty path.
				int document_size = documentpreference.getAll().size();
				int apk_size = apkpreference.getAll().size();
				if (documentpreference != null && document_size > 0) {
					// Capped at 200 entries: with 350 saved, indices 0–199 load here and 200–349
					// load through CONTINUE_DOCUMENT_START.
					for (int i = 0; i < Math.min(document_size, 200); i++) {
						ResourceManager.document_list.add(new File(documentpreference.getString(i
								+ "", "")));
					}
					if (document_size > 200) {
						handler.sendEmptyMessage(CONTINUE_DOCUMENT_START);
					}
				}

				if (apkpreference != null && apk_size > 0) {
					for (int i = 0; i < Math.min(apk_size, 200); i++) {
						ResourceManager.apk_list.add(new File(apkpreference.getString(i + "", "")));
					}
					if (apk_size > 200) {
						handler.sendEmptyMessage(CONTINUE_APK_START);
					}
				}
				// Navigation is queued 500 ms ahead, independently of the tail loads and icon
				// loading below.
				handler.sendEmptyMessageDelayed(CONTINUE_START, 500);

				// When both lists are empty, READFILE_START asks ResourceManager for a full scan;
				// otherwise the cached lists are used and the first document seeds all_list.
				if (ResourceManager.document_list.size() > 0
						|| ResourceManager.apk_list.size() > 0) {
					if (ResourceManager.document_list.size() > 0)
						ResourceManager.all_list.add(ResourceManager.document_list.get(0));

					handler.sendEmptyMessage(READFILE_NONEED);
				} else {
					handler.sendEmptyMessage(READFILE_START);
				}
			};
		}.start();
	}

	private void Continue_to_getDocumentData() {
		new Thread() {
			public void run() {
				SharedPreferences documentpreference = getSharedPreferences("DOCUMENT",
						MODE_PRIVATE);
				int size = documentpreference.getAll().size();
				// Starts at 200, where refreshdata's inline loop stopped.
				for (int i = 200; i < size; i++) {
					ResourceManager.document_list
							.add(new File(documentpreference.getString(i + "", "")));
				}
			};
		}.start();
	}

	private void Continue_to_getApkData() {
		new Thread() {
			public void run() {
				SharedPreferences apkpreference = getSharedPreferences("APK", MODE_PRIVATE);
				int size = apkpreference.getAll().size();
				for (int i = 200; i < size; i++) {
					ResourceManager.apk_list.add(new File(apkpreference.getString(i + "", "")));
				}
			};
		}.start();
	}

	private void loadApkIcon() {
		new Thread() {
			public void run() {
				// Loads icons one APK at a time, off the main thread.
				for (int i = 0; i < ResourceManager.apk_list.size(); i++) {
					Util.loadApkFileIcon(SplashActivity.this,
							ResourceManager.apk_list.get(i).getAbsolutePath());
				}
			};
		}.start();
	}

	private void FindAllExternalDirectorys_overAPI19() {
		// Cleared so repeated starts don't accumulate roots.
		ResourceManager.ExternalStoragepaths.clear();
		// Returns one app-specific directory per storage volume; an entry is null when its volume
		// is unavailable, hence the check below.
		File[] dirs = getExternalFilesDirs("/");

		if (dirs != null && dirs.length > 0) {
			for (int i = 0; i < dirs.length; i++) {
				if (dirs[i] != null) {
					// strip the app-specific suffix to get the storage root
					String path = dirs[i].getAbsolutePath();
					// For "/storage/emulated/0/Android/data/<package>/files", indexOf finds
					// "Android", and the -1 also drops the preceding slash, leaving
					// "/storage/emulated/0".
					path = path.substring(0, path.indexOf("Android/data/" + this.getPackageName())
							- 1);
					ResourceManager.ExternalStoragepaths.add(path);
				}
			}
		} else {
			// Fallback when no per-volume directories were returned.
			String sdcardPath = Environment.getExternalStorageDirectory().getPath();
			ResourceManager.ExternalStoragepaths.add(sdcardPath);
		}
	}
}
