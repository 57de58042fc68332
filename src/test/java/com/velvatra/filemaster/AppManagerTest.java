/*
 * Drives the app manager screen from HomeActivity's left menu on the Robolectric host. Setup
 * starts from fresh storage, empties the static ResourceManager lists and flags that other tests
 * leave behind, and installs three fake packages before the activity opens, so the first scan sees
 * them. Tests pick options items by id, press dialog buttons, tap or long-press rows, then check
 * the intents started, toasts and visible views; the After step drops Wi-Fi hosts and any
 * broadcast so later tests start unconnected.
 */
package com.velvatra.filemaster;

import static com.velvatra.testsupport.UiDrive.button;
import static com.velvatra.testsupport.UiDrive.inDialog;
import static com.velvatra.testsupport.UiDrive.item;
import static com.velvatra.testsupport.UiDrive.press;
import static com.velvatra.testsupport.UiDrive.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvatra.common.HostInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;
import com.velvatra.http.WifiFileTrans;
import com.velvatra.testsupport.AppHost;
import com.velvatra.testsupport.UiDrive;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** App manager: left menu "app manager" on the home screen, its app list, bottom bar and tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

	private File storage;
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;
	private ListView list;

	@Before
	public void openAppManager() throws Exception {
		storage = AppHost.freshStorage();
		ResourceManager.myappList.clear();
		ResourceManager.backupapp_list.clear();
		// Fixed so the list rows carry R.id.lab_file, which name() reads.
		ResourceManager.view_mode = 501;
		// Starting unconnected makes the send test meet the no-connection dialog first.
		ResourceManager.is_wifi_connected = false;
		// Loaded lists and load states outlive a test: start from none loaded.
		ResourceManager.all_list.clear();
		ResourceManager.apk_list.clear();
		ReflectionHelpers.setStaticField(ResourceManager.class, "mLoadDocumentStatus", 1);
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Update times 2000 for Alpha and 1000 for Beta put Alpha first in the newest-first list;
		// Sys carries FLAG_SYSTEM and must not be listed.
		install("org.example.beta", "Beta", 1000L, 0);
		install("org.example.alpha", "Alpha", 2000L, 0);
		install("org.example.system", "Sys", 3000L, ApplicationInfo.FLAG_SYSTEM);
		// Only Alpha gets a launcher activity, so tapping it starts that activity while tapping
		// Beta falls back to its settings details page.
		ComponentName main = new ComponentName("org.example.alpha", "org.example.alpha.Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, launcher);

		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
		UiDrive.leftMenu(home, 216);
		AppHost.settle(1500);
		list = (ListView) home.findViewById(R.id.app_listview);
		// Clears anything started while opening, so each test sees only the activities its own
		// steps start.
		shadowOf(home).clearNextStartedActivities();
	}

	private void install(String pkg, String label, long updated, int flags) throws Exception {
		// The apk's text lets the backup test check the copy's content.
		File apk = AppHost.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), pkg + ".apk"), "apk of " + label);
		AppHost.install(pkg, label, apk, updated, flags);
	}

	private String name(AdapterView<?> view, int i) {
		View row = view.getAdapter().getView(i, null, view);
		// List rows and grid cells use different layouts with different name views.
		int id = view == list ? R.id.lab_file : R.id.filename;
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The first row with this label, or an AssertionError when none matches.
	 */
	private int row(String label) {
		for (int i = 0; i < list.getCount(); i++) {
			if (name(list, i).equals(label)) {
				return i;
			}
		}
		throw new AssertionError(label + " not listed");
	}

	@Test
	public void listsUserAppsNewestFirstThenSortsByNameAndShowsAGrid() {
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("Alpha", name(list, 0));
		assertEquals("Beta", name(list, 1));
		for (int i = 0; i < list.getCount(); i++) {
			assertTrue(!name(list, i).equals("Sys"));
		}

		// Sorting by name descending moves Beta above Alpha.
		home.onOptionsItemSelected(item(303));
		inDialog(R.id.btn_name_down);
		assertTrue(row("Beta") < row("Alpha"));

		home.onOptionsItemSelected(item(302));
		inDialog(R.id.btn_showview_grid);
		AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.app_gridview);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// The grid keeps the descending name order, so Alpha is last.
		assertEquals("Alpha", name(grid, grid.getCount() - 1));
	}

	@Test
	public void twoRefreshesInARowListEachAppOnce() {
		int apps = list.getAdapter().getCount();
		home.onOptionsItemSelected(item(306));
		home.onOptionsItemSelected(item(306));
		AppHost.settle(3000);
		assertEquals(apps, list.getAdapter().getCount());
	}

	@Test
	public void tapAskedThenOpensTheAppOrItsDetailsAndRefusesItself() {
		// Each tap first asks in a dialog; only the positive button starts anything.
		tap(list, row("Alpha"));
		button(AlertDialog.BUTTON_POSITIVE);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals("org.example.alpha.Main", started.getComponent().getClassName());

		tap(list, row("Beta"));
		button(AlertDialog.BUTTON_POSITIVE);
		started = shadowOf(home).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		assertEquals("package:org.example.beta", started.getDataString());

		// Tapping the app's own row shows a toast and starts nothing.
		tap(list, row(home.getApplicationInfo().loadLabel(home.getPackageManager()).toString()));
		assertEquals(home.getString(R.string.filemaster_is_running), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void uninstallAsksThePlatformOncePerSelectedAppAndRescansOnReturn() {
		// A long press selects Alpha and the following tap adds Beta; uninstall then starts one
		// ACTION_DELETE per selected app, with Beta's returned first here.
		press(list, row("Alpha"));
		tap(list, row("Beta"));
		home.findViewById(R.id.uninstallLayout).performClick();
		Intent last = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, last.getAction());
		assertEquals("package:org.example.beta", last.getDataString());
		assertEquals("package:org.example.alpha", shadowOf(home).getNextStartedActivity().getDataString());

		// Removing Beta and passing through pause and resume makes the screen rescan; Beta is gone
		// and the bottom bar is hidden.
		shadowOf(home.getPackageManager()).deletePackage("org.example.beta");
		controller.pause().resume();
		AppHost.settle(1500);
		for (int i = 0; i < list.getCount(); i++) {
			assertTrue(!name(list, i).equals("Beta"));
		}
		assertEquals(View.GONE, home.findViewById(R.id.bottom_layout).getVisibility());
	}

	private LocalFileManagerFragment page(int i) {
		AppManagerPagerFragment pager = (AppManagerPagerFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		((android.support.v4.view.ViewPager) pager.getView().findViewById("VP".hashCode())).setCurrentItem(i);
		AppHost.idle(500);
		return (LocalFileManagerFragment) pager.mAdapter.getItem(i);
	}

	@Test
	public void apkTabListsTheApkFilesOnStorage() throws Exception {
		// Written before tab 1 opens, and the long settle gives the storage scan time to find it.
		AppHost.write(new File(storage, "dl/tool.apk"), "apk");
		LocalFileManagerFragment apks = page(1);
		AppHost.settle(4000);
		assertEquals(1, ((ListView) apks.getView().findViewById(R.id.dir_listview)).getAdapter().getCount());
		assertEquals("tool.apk", apks.arraylist.get(0).getName());
	}

	@Test
	public void backupCopiesTheApkIntoBackupsAppsAndTheBackupTabListsIt() throws Exception {
		press(list, row("Beta"));
		home.findViewById(R.id.backupLayout).performClick();
		AppHost.settle(1000);
		assertEquals(home.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());
		// The copy is named label, version 2.1 and the backup string, under backups/apps.
		File copy = new File(storage, "backups/apps/Beta_2.1_" + home.getString(R.string.backup) + ".apk");
		assertEquals("apk of Beta", AppHost.read(copy));

		LocalFileManagerFragment backups = page(2);
		ListView files = (ListView) backups.getView().findViewById(R.id.dir_listview);
		assertEquals(1, files.getAdapter().getCount());
	}

	@Test
	public void sendOverWifiOffersTheHostsAndStartsTheTransferOrAsksForAWifiFirst() throws Exception {
		press(list, row("Alpha"));
		home.findViewById(R.id.sendLayout).performClick();
		// Without Wi-Fi the send button only shows this dialog.
		assertEquals(home.getString(R.string.no_connect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowDialog.getLatestDialog().dismiss();

		AppHost.loopbackWifi();
		HostInfo peer = new HostInfo();
		peer.ip = "127.0.0.2";
		peer.device = "Peer";
		// The host list is read from the static hostArray, keyed by IP, so one entry gives one
		// row.
		WifiFileTrans.hostArray.put(peer.ip, peer);
		home.findViewById(R.id.sendLayout).performClick();
		AlertDialog hosts = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.serverlist), shadowOf(hosts).getTitle());
		ListView servers = (ListView) hosts.findViewById(R.id.server_list);
		assertEquals(1, servers.getCount());
		tap(servers, 0);
		button(AlertDialog.BUTTON_POSITIVE);
		// Choosing the host and confirming starts the transfer screen and leaves selection mode.
		assertEquals(FileTransferTaskActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, home.findViewById(R.id.bottom_layout).getVisibility());
	}

	@After
	public void stopWifi() {
		// Static, so a host left here would show up in later tests.
		WifiFileTrans.hostArray.clear();
		if (ResourceManager.is_wifi_connected) {
			ResourceManager.wifiTrans.stopBroad();
			ResourceManager.is_wifi_connected = false;
		// Loaded lists and load states outlive a test: start from none loaded.
		ResourceManager.all_list.clear();
		ResourceManager.apk_list.clear();
		ReflectionHelpers.setStaticField(ResourceManager.class, "mLoadDocumentStatus", 1);
		}
	}
}
