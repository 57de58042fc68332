/*
 * Exercises MyPreferenceActivity and the screens it opens, starting each test from a home screen
 * with a song and a hidden folder on storage. Settings are opened the way a user would open them,
 * through the left menu's settings button, and the intent that home fired is used to build the
 * settings activity. Rows are tapped by preference key. A change is checked in ResourceManager and
 * shared preferences at once, but on the home screen only after backToHome pauses and resumes it.
 * Outside apps for rating and sending are faked by adding resolve entries to the shadow package
 * manager.
 */
package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;
import com.velvatra.testsupport.UiDrive;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings, opened from the left menu's settings button; HomeActivity applies changes on resume. */
@RunWith(RobolectricTestRunner.class)
public class MyPreferenceActivityTest extends HomeJobs {

	@Before
	public void setUp() throws Exception {
		// Written before start() so the first folder listing already contains .secret, which stays
		// hidden until the setting changes.
		AppHost.write(new File(root, "Music/song.mp3"), "mp3");
		AppHost.write(new File(root, ".secret/key.txt"), "key");
		start();
		AppHost.settle(500);
	}

	private MyPreferenceActivity openSettings() {
		UiDrive.leftMenuButton(home, R.id.leftmenu_setting);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// Clears home's queue so that later checks of started activities do not see the settings
		// intent again.
		shadowOf(home).clearNextStartedActivities();
		return Robolectric.buildActivity(MyPreferenceActivity.class, intent).setup().get();
	}

	/** Taps the row of the preference with this key. */
	private static Preference tap(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		// Checks every adapter item and skips entries that are not a Preference; the first one
		// with a matching key is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				shadowOf(list).performItemClick(i);
				// A short idle lets the click's dialog or toggle take effect before the caller
				// asserts.
				AppHost.idle(100);
				return (Preference) item;
			}
		}
		// A key missing from this screen fails the test instead of returning null.
		throw new AssertionError(key + " not shown");
	}

	private void backToHome() {
		// Pausing and resuming home runs its resume path, which reads the changed settings.
		controller.pause().resume();
		AppHost.settle(500);
	}

	@Test
	public void hiddenFilesThumbnailsAndFileInfoAreStoredAndAppliedOnResume() {
		assertFalse(page(0).arraylist.contains(new File(root, ".secret")));
		MyPreferenceActivity settings = openSettings();
		// Each tap flips a checkbox: hidden files start off, and thumbnails and file info start
		// on, as the three assertions below show.
		tap(settings, "KEY_SHOW_HIDE_FILE");
		tap(settings, "KEY_SHOW_THUMB");
		tap(settings, "KEY_SHOW_FILEINFO");
		assertTrue(ResourceManager.instance().displayHideFile);
		assertFalse(ResourceManager.instance().showThumb);
		assertFalse(ResourceManager.instance().showFileInfo);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("KEY_SHOW_HIDE_FILE", false));

		backToHome();
		// The hidden folder appears on tab 0 only after home resumes.
		assertTrue(page(0).arraylist.contains(new File(root, ".secret")));
	}

	@Test
	public void anEmptyDeviceNameIsRefusedAndANewOneIsKept() {
		MyPreferenceActivity settings = openSettings();
		String before = ResourceManager.localName;
		EditTextPreference name = (EditTextPreference) tap(settings, "KEY_LOCALNAME");
		// Text is set on the dialog's edit field, then OK confirms it.
		name.getEditText().setText("");
		UiDrive.ok();
		// The empty name is refused with a toast, and neither the static name nor the preference's
		// text changes.
		assertEquals(settings.getString(R.string.localname_empty_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(before, ResourceManager.localName);
		assertEquals(before, name.getText());

		tap(settings, "KEY_LOCALNAME");
		name.getEditText().setText("Kitchen tablet");
		UiDrive.ok();
		assertEquals("Kitchen tablet", ResourceManager.localName);
		// An accepted name also becomes the preference's summary.
		assertEquals("Kitchen tablet", name.getSummary().toString());
		assertEquals("Kitchen tablet", PreferenceManager.getDefaultSharedPreferences(home).getString("KEY_LOCALNAME", null));
	}

	@Test
	public void clearCacheEmptiesTheTempFolderAfterConfirming() throws Exception {
		File thumb = AppHost.write(new File(ResourceManager.TEMP_PATH, "thumb_1"), "x");
		MyPreferenceActivity settings = openSettings();
		tap(settings, "kEY_CLEAR_BUFFER");
		UiDrive.ok();
		AppHost.settle(1000);
		// The temp file must be gone once the confirmed clearing has settled.
		assertFalse(thumb.exists());
		assertEquals(settings.getString(R.string.clear_buffer_succ), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rateSharesAndSendsTheApkByBluetoothWhenSomethingTakesThem() {
		MyPreferenceActivity settings = openSettings();
		tap(settings, "kEY_EVALUATE");
		// With nothing able to open the rating link, the rating tap starts no activity and only
		// shows a toast.
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertEquals(settings.getString(R.string.no_market_to_commend), ShadowToast.getTextOfLatestToast());
		// Menu item 351 sends the APK; with no ACTION_SEND handler known, it starts nothing.
		shadowOf(settings).clickMenuItem(351);
		assertNull(shadowOf(settings).getNextStartedActivity());

		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velvatra.filemasterlocal"));
		// Registering a handler for exactly this rating intent makes the rating tap start it.
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(market, app("com.android.vending", "Store"));
		tap(settings, "kEY_EVALUATE");
		assertEquals(market.getData(), shadowOf(settings).getNextStartedActivity().getData());

		// Item 350 shares text: the intent carries contenttoshare as EXTRA_TEXT.
		shadowOf(settings).clickMenuItem(350);
		Intent share = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(settings.getString(R.string.contenttoshare), share.getStringExtra(Intent.EXTRA_TEXT));

		Intent send = new Intent(Intent.ACTION_SEND).setType("*/*");
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(send, app("com.example.mail", "Compose"));
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(send, app("com.android.bluetooth", "Opp"));
		// Out of the two ACTION_SEND handlers, item 351 must pick the one in the bluetooth package
		// and attach the app's own package file as EXTRA_STREAM.
		shadowOf(settings).clickMenuItem(351);
		Intent bluetooth = shadowOf(settings).getNextStartedActivity();
		assertEquals("com.android.bluetooth", bluetooth.getComponent().getPackageName());
		assertEquals(Uri.fromFile(new File(settings.getPackageResourcePath())),
				bluetooth.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private static ResolveInfo app(String pkg, String activity) {
		// For example, app("com.android.bluetooth", "Opp") yields activity name
		// com.android.bluetooth.Opp, with package and process name com.android.bluetooth.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + "." + activity;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		info.activityInfo.applicationInfo.processName = pkg;
		return info;
	}

	@Test
	public void showsTheVersionAndTheThanksEntryOpensTheCredits() {
		MyPreferenceActivity settings = openSettings();
		// The version summary is read without tapping; the credits screen built from the thanks
		// intent lists four rows.
		assertEquals("2.0.1", settings.findPreference("kEY_CURRENT_VERSION").getSummary().toString());
		tap(settings, "kEY_Thanks");
		Intent thanks = shadowOf(settings).getNextStartedActivity();
		assertEquals(ThanksActivity.class.getName(), thanks.getComponent().getClassName());
		ThanksActivity credits = Robolectric.buildActivity(ThanksActivity.class, thanks).setup().get();
		assertEquals(4, ((ListView) credits.findViewById(R.id.Listview)).getAdapter().getCount());
	}

	@Test
	public void tabSettingsRebuildTheFolderAndAppPagersOnResume() {
		// Folder-tab count before any tab setting changes.
		int folderTabs = folderView().mAdapter.getCount();
		MyPreferenceActivity settings = openSettings();
		tap(settings, "KEY_TAB_SETTING");
		MyPreference_TabSettingActivity tabs = Robolectric.buildActivity(MyPreference_TabSettingActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		// Showing the root tab adds one folder tab once home resumes; hiding the favorites tab
		// then removes one, which brings the count back to the baseline.
		tap(tabs, "KEY_SHOW_ROOT");
		backToHome();
		assertEquals(folderTabs + 1, folderView().mAdapter.getCount());
		// The tab settings activity stays alive across home's pause and resume, so it is tapped
		// again without being reopened.
		tap(tabs, "KEY_SHOW_FAVORITE");
		backToHome();
		assertEquals(folderTabs, folderView().mAdapter.getCount());

		// Left menu 216 opens the app manager pager, which has three tabs until the APK tab is
		// hidden.
		UiDrive.leftMenu(home, 216);
		assertEquals(3, ((AppManagerPagerFragment) screen()).mAdapter.getCount());
		tap(tabs, "KEY_SHOW_APK");
		backToHome();
		assertEquals(2, ((AppManagerPagerFragment) screen()).mAdapter.getCount());
	}
}
