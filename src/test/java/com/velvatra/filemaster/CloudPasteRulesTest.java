/*
 * Robolectric test of the cloud screen's paste bar for the drive on list row 1. A local folder on
 * the shared copy_list shows the bar, but pasting it is refused with a toast, writes nothing to
 * the drive and leaves copy_list as it was. A file whose origin is set to another drive hides the
 * bar.
 */
package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.velvatra.cloud.CloudSkyDrive;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;
import com.velvatra.testsupport.UiDrive;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** What the cloud screen's paste bar lets through: files from local storage or from the same drive. */
@RunWith(RobolectricTestRunner.class)
public class CloudPasteRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ActivityController<HomeActivity> controller;

	@After
	public void closeHome() {
		ResourceManager.copy_list.clear();
		controller.pause().stop().destroy();
	}

	@Test
	public void aLocalFolderIsRefusedAndAnotherDrivesFileGetsNoPasteBar() throws Exception {
		System.setProperty("filemaster.cloud.root", tmp.newFolder("drives").getPath());
		// The drive on list row 1 keeps its files in this folder.
		File drive = new File(System.getProperty("filemaster.cloud.root"), "skydrive");
		AppHost.write(new File(drive, "a.txt"), "hello");
		File dir = new File(AppHost.freshStorage(), "dir");
		dir.mkdirs();
		// Reset so the drive object is built afresh for this test's activity.
		ReflectionHelpers.setStaticField(CloudSkyDrive.class, "_instance", null);
		ResourceManager.copy_list.clear();
		ResourceManager.copy_list.add(new OFile(dir)); // as the local screen's copy makes it

		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		CloudFragment cloud = openSkyDrive(home);
		assertEquals(View.VISIBLE, cloud.pastinfo_layout.getVisibility());
		cloud.pasteLayout.performClick();
		// Folders are refused with no_support_folder; the settle gives any upload time to reach
		// the drive before the folder is checked.
		assertEquals(home.getString(R.string.no_support_folder), ShadowToast.getTextOfLatestToast());
		AppHost.settle(500);
		assertFalse(new File(drive, "dir").exists());
		// Refusal leaves the entry on copy_list.
		assertEquals(1, ResourceManager.copy_list.size());

		OFile dropboxFile = new OFile(new File(drive, "a.txt"));
		dropboxFile.FromWhere = OFile.FROM_DROPBOX;
		// Same file, but marked as coming from another drive; only its origin differs from a file
		// of this drive.
		ResourceManager.copy_list.set(0, dropboxFile);
		home.onBackPressed();
		AppHost.idle(1000);
		// The content frame still holds the cloud fragment after back, so openSkyDrive skips the
		// left menu and taps the drive row again.
		cloud = openSkyDrive(home);
		assertEquals(View.GONE, cloud.pastinfo_layout.getVisibility());
	}

	/** From wherever the screen is, the left menu's cloud row, then the SkyDrive row (signs in at once). */
	private static CloudFragment openSkyDrive(HomeActivity home) {
		// The left menu is tapped only when the cloud fragment is not already shown.
		if (!(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CloudFragment)) {
			UiDrive.leftMenu(home, 205);
		}
		CloudFragment cloud = (CloudFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Row 1 needs no sign-in screen, so the listing follows after settling.
		cloud.dir_listview.performItemClick(null, 1, 1);
		AppHost.settle(1000);
		// a.txt as the first row proves the drive folder was listed.
		assertEquals("a.txt", cloud.arrayList.get(0).name);
		return cloud;
	}
}
