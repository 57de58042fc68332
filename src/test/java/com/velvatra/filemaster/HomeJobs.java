/*
 * Base for the home-screen tests. Before each test it supplies a fresh storage and database and
 * resets ResourceManager's static lists and flags, which would otherwise carry over between tests
 * run in one process. Subclasses fill root with files, call start(), and then reach pages, rows,
 * menus and dialogs through the helpers. These helpers call listeners and activity methods
 * directly rather than sending touch events.
 */
package com.velvatra.filemaster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AdapterView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.velvatra.common.DB;
import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;

import java.io.File;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives HomeActivity the way a user does: pages, rows, the bottom and more menus, options and dialogs. */
public abstract class HomeJobs {

	/**
	 * Storage root from AppHost.freshStorage(), made anew for each test.
	 */
	protected File root;
	protected ActivityController<HomeActivity> controller;
	protected HomeActivity home;

	@Before
	public void freshApp() {
		root = AppHost.freshStorage();
		DB.createNew();
		ResourceManager.copy_list.clear();
		ResourceManager.recycle_list.clear();
		ResourceManager.favorite_list.clear();
		ResourceManager.album_list.clear();
		ResourceManager.picture_list.clear();
		ResourceManager.video_list.clear();
		ResourceManager.music_list.clear();
		ResourceManager.all_list.clear();
		ResourceManager.view_mode = 501;
		ResourceManager.mediaview_mode = 502;
		ResourceManager.instance().displayHideFile = false;
		ResourceManager.instance().showThumb = true;
		ResourceManager.instance().showFileInfo = true;
		ShadowAlertDialog.reset();
	}

	protected void start() {
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
		AppHost.idle(1000);
		// Drains the started-activity queue, so later getNextStartedActivity calls see only what
		// the test itself triggered.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the promotion screen and the like, started by onCreate
		}
	}

	/** Starts the splash and returns the screen it opens from its worker, checking that it has finished. */
	static Intent splash() throws InterruptedException {
		Activity a = Robolectric.setupActivity(SplashActivity.class);
		// Polls for at most 100 rounds, each idling and then sleeping 50 ms so that the splash's
		// worker thread gets real time to run.
		for (int i = 0; i < 100; i++) {
			AppHost.idle(100);
			Intent it = shadowOf(a).getNextStartedActivity();
			if (it != null) {
				assertTrue(a.isFinishing());
				return it;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the splash opened no screen");
	}

	protected CommonFragment screen() {
		return (CommonFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	protected FolderViewPagerFragment folderView() {
		// Returns the same fragment as screen(), cast to the folder view; the cast throws
		// ClassCastException if another screen is showing.
		return (FolderViewPagerFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	protected LocalFileManagerFragment page(int i) {
		return (LocalFileManagerFragment) folderView().mAdapter.getItem(i);
	}

	/** Taps a row of the list the page shows. */
	protected void tap(LocalFileManagerFragment p, File f) {
		// The position is the file's index in arraylist, so rows must follow arraylist order; a
		// file that is not listed gives position -1.
		p.dir_listview.performItemClick(null, p.arraylist.indexOf(f), 0);
	}

	protected void longPress(LocalFileManagerFragment p, File f) {
		AdapterView<?> list = p.dir_listview;
		list.getOnItemLongClickListener().onItemLongClick(list, null, p.arraylist.indexOf(f), 0);
	}

	/** Picks an item of the options menu the current screen builds. */
	protected void option(int id) {
		// A fresh MenuBuilder filled by onPrepareOptionsMenu holds only the items the current
		// screen offers.
		MenuBuilder m = new MenuBuilder(home);
		home.onPrepareOptionsMenu(m);
		home.onOptionsItemSelected(m.findItem(id));
	}

	protected static AlertDialog dialog() {
		// Returns the latest dialog of any kind, cast to AlertDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static File mk(File dir, String name, String text) throws Exception {
		return AppHost.write(new File(dir, name), text);
	}

}
