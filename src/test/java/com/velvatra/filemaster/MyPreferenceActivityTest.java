package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, opened from the left menu's settings button; HomeActivity applies changes on resume. */
@RunWith(RobolectricTestRunner.class)
public class MyPreferenceActivityTest {

	private File root;
	private ActivityController<HomeActivity> homeController;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		root = AppHost.freshStorage();
		AppHost.write(new File(root, "Music/song.mp3"), "mp3");
		AppHost.write(new File(root, ".secret/key.txt"), "key");
		homeController = Robolectric.buildActivity(HomeActivity.class).setup();
		home = homeController.get();
		AppHost.settle(500);
	}

	private MyPreferenceActivity openSettings() {
		ListView menu = (ListView) home.findViewById(R.id.leftmenulist);
		ListAdapter cells = menu.getAdapter();
		cells.getView(cells.getCount() - 1, null, menu).findViewById(R.id.leftmenu_setting).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		shadowOf(home).clearNextStartedActivities();
		return Robolectric.buildActivity(MyPreferenceActivity.class, intent).setup().get();
	}

	/** Taps the row of the preference with this key. */
	private static Preference tap(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				shadowOf(list).performItemClick(i);
				AppHost.idle(100);
				return (Preference) item;
			}
		}
		throw new AssertionError(key + " not shown");
	}

	private static void confirm(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
	}

	private void backToHome() {
		homeController.pause().resume();
		AppHost.settle(500);
	}

	private LocalFileManagerFragment storagePage() {
		FolderViewPagerFragment folders = (FolderViewPagerFragment) home.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		return (LocalFileManagerFragment) folders.mAdapter.getItem(0);
	}

	@Test
	public void hiddenFilesThumbnailsAndFileInfoAreStoredAndAppliedOnResume() {
		assertFalse(storagePage().arraylist.contains(new File(root, ".secret")));
		MyPreferenceActivity settings = openSettings();
		tap(settings, "KEY_SHOW_HIDE_FILE");
		tap(settings, "KEY_SHOW_THUMB");
		tap(settings, "KEY_SHOW_FILEINFO");
		assertTrue(ResourceManager.instance().displayHideFile);
		assertFalse(ResourceManager.instance().showThumb);
		assertFalse(ResourceManager.instance().showFileInfo);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("KEY_SHOW_HIDE_FILE", false));

		backToHome();
		assertTrue(storagePage().arraylist.contains(new File(root, ".secret")));
	}

	@Test
	public void anEmptyDeviceNameIsRefusedAndANewOneIsKept() {
		MyPreferenceActivity settings = openSettings();
		String before = ResourceManager.localName;
		EditTextPreference name = (EditTextPreference) tap(settings, "KEY_LOCALNAME");
		name.getEditText().setText("");
		confirm((AlertDialog) name.getDialog());
		assertEquals(settings.getString(R.string.localname_empty_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(before, ResourceManager.localName);
		assertEquals(before, name.getText());

		tap(settings, "KEY_LOCALNAME");
		name.getEditText().setText("Kitchen tablet");
		confirm((AlertDialog) name.getDialog());
		assertEquals("Kitchen tablet", ResourceManager.localName);
		assertEquals("Kitchen tablet", name.getSummary().toString());
		assertEquals("Kitchen tablet", PreferenceManager.getDefaultSharedPreferences(home).getString("KEY_LOCALNAME", null));
	}

	@Test
	public void clearCacheEmptiesTheTempFolderAfterConfirming() throws Exception {
		File thumb = AppHost.write(new File(ResourceManager.TEMP_PATH, "thumb_1"), "x");
		MyPreferenceActivity settings = openSettings();
		tap(settings, "kEY_CLEAR_BUFFER");
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		AppHost.settle(1000);
		assertFalse(thumb.exists());
		assertEquals(settings.getString(R.string.clear_buffer_succ), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rateSharesAndSendsTheApkByBluetoothWhenSomethingTakesThem() {
		MyPreferenceActivity settings = openSettings();
		tap(settings, "kEY_EVALUATE");
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertEquals(settings.getString(R.string.no_market_to_commend), ShadowToast.getTextOfLatestToast());
		shadowOf(settings).clickMenuItem(351);
		assertNull(shadowOf(settings).getNextStartedActivity());

		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velvatra.filemasterlocal"));
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(market, app("com.android.vending", "Store"));
		tap(settings, "kEY_EVALUATE");
		assertEquals(market.getData(), shadowOf(settings).getNextStartedActivity().getData());

		shadowOf(settings).clickMenuItem(350);
		Intent share = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(settings.getString(R.string.contenttoshare), share.getStringExtra(Intent.EXTRA_TEXT));

		Intent send = new Intent(Intent.ACTION_SEND).setType("*/*");
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(send, app("com.example.mail", "Compose"));
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(send, app("com.android.bluetooth", "Opp"));
		shadowOf(settings).clickMenuItem(351);
		Intent bluetooth = shadowOf(settings).getNextStartedActivity();
		assertEquals("com.android.bluetooth", bluetooth.getComponent().getPackageName());
		assertEquals(Uri.fromFile(new File(settings.getPackageResourcePath())),
				bluetooth.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private static ResolveInfo app(String pkg, String activity) {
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
		assertEquals("2.0.1", settings.findPreference("kEY_CURRENT_VERSION").getSummary().toString());
		tap(settings, "kEY_Thanks");
		Intent thanks = shadowOf(settings).getNextStartedActivity();
		assertEquals(ThanksActivity.class.getName(), thanks.getComponent().getClassName());
		ThanksActivity credits = Robolectric.buildActivity(ThanksActivity.class, thanks).setup().get();
		assertEquals(4, ((ListView) credits.findViewById(R.id.Listview)).getAdapter().getCount());
	}

	@Test
	public void tabSettingsRebuildTheFolderAndAppPagersOnResume() {
		int folderTabs = storagePageCount();
		MyPreferenceActivity settings = openSettings();
		tap(settings, "KEY_TAB_SETTING");
		MyPreference_TabSettingActivity tabs = Robolectric.buildActivity(MyPreference_TabSettingActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		tap(tabs, "KEY_SHOW_ROOT");
		backToHome();
		assertEquals(folderTabs + 1, storagePageCount());
		tap(tabs, "KEY_SHOW_FAVORITE");
		backToHome();
		assertEquals(folderTabs, storagePageCount());

		home.onBackPressed(); // the left menu opens; a choice swaps the content once it closes
		AppHost.idle(1000);
		home.switchContent(216);
		AppHost.idle(1000);
		assertEquals(3, ((AppManagerPagerFragment) current()).mAdapter.getCount());
		tap(tabs, "KEY_SHOW_APK");
		backToHome();
		assertEquals(2, ((AppManagerPagerFragment) current()).mAdapter.getCount());
	}

	private CommonFragment current() {
		return (CommonFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private int storagePageCount() {
		return ((FolderViewPagerFragment) current()).mAdapter.getCount();
	}
}
