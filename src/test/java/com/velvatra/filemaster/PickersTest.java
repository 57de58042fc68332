/*
 * Drives the transfer screen's add grid, the app and file pickers it starts, and the picks they
 * hand back through FileTransferFragment's static selectApps and selectFiles lists. Setup resets
 * those lists and ResourceManager's loaded state, builds HomeActivity and opens the transfer
 * screen from the left menu. A test chooses a grid cell, builds the picker from the intent home
 * started, picks rows and presses send, then resumes home to see the transfer list rebuilt from
 * the static selection. Home is paused in choose and resumed only in transferList, and tests keep
 * that order.
 */
package com.velvatra.filemaster;

import static com.velvatra.testsupport.UiDrive.item;
import static com.velvatra.testsupport.UiDrive.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.common.AppInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;
import com.velvatra.testsupport.UiDrive;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The transfer screen's "add" grid opens the app and file pickers; their picks come back to it. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	private File root;
	private ActivityController<HomeActivity> home;

	@Before
	public void openTransferScreen() throws Exception {
		// Each test gets empty storage under root before anything reads it.
		root = AppHost.freshStorage();
		// The static selections persist between tests and would carry picks from one test into the
		// next.
		FileTransferFragment.selectFiles.clear();
		FileTransferFragment.selectApps.clear();
		ResourceManager.myappList.clear();
		ReflectionHelpers.setStaticField(ResourceManager.class, "mLoadPictureStatus", 1);
		// Loaded lists and load states outlive a test: start from none loaded.
		ResourceManager.all_list.clear();
		ResourceManager.apk_list.clear();
		ReflectionHelpers.setStaticField(ResourceManager.class, "mLoadDocumentStatus", 1);
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		UiDrive.leftMenu(home.get(), 206);
		// Resets recorded dialogs and started activities so that choose() sees only what the add
		// grid produces.
		ShadowDialog.reset();
		shadowOf(home.get()).clearNextStartedActivities();
	}

	/** Taps a cell of the "add" grid; returns the picker it starts. */
	private Intent choose(int cell) {
		// Each call opens a new add dialog, and the latest dialog is the one whose grid is tapped.
		home.get().findViewById(R.id.btn_addfiles).performClick();
		tap((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.choose_list), cell);
		// Pausing home matches leaving it for the picker, so the later resume in transferList
		// shows the picks.
		home.pause();
		// Null if the cell started nothing.
		return shadowOf(home.get()).getNextStartedActivity();
	}

	private static List<String> names(ListView list, int id) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh with a null convertView, so the text reflects the adapter's
			// current data.
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return names;
	}

	/** Ticks a row's own select box, as the file picker's rows are picked. */
	private static void tick(ListView list, int i) {
		// The tests rely on this click marking the row in the adapter even though the freshly
		// built view is then discarded.
		list.getAdapter().getView(i, null, list).findViewById(R.id.select_layout).performClick();
	}

	private ListView transferList() {
		// Resuming home is what makes the transfer screen pick up the static selections before the
		// list is read.
		home.resume();
		return (ListView) home.get().findViewById(R.id.transferfiles_list);
	}

	@Test
	public void pickedAppsAreListedForSending() throws Exception {
		for (String name : new String[] {"Beta", "Alpha"}) {
			// Beta is installed before Alpha, so Alpha comes first only once a name order is
			// applied.
			AppHost.install("org.example." + name.toLowerCase(), name, AppHost.write(new File(root, name + ".apk"), name), 0, 0);
		}
		Intent picker = choose(5);
		ChooseAppsActivity apps = Robolectric.buildActivity(ChooseAppsActivity.class, picker).setup().get();
		AppHost.settle(1000);
		ListView list = (ListView) apps.findViewById(R.id.listview);
		// Item 401 reorders the list so that Alpha is row 0.
		apps.onOptionsItemSelected(item(401));
		assertEquals("Alpha", names(list, R.id.lab_file).get(0));
		apps.onOptionsItemSelected(item(315));
		apps.onOptionsItemSelected(item(316));
		tap(list, names(list, R.id.lab_file).indexOf("Beta"));
		// Send closes the picker and stores only the tapped app.
		apps.findViewById(R.id.sendto_layout).performClick();

		assertTrue(apps.isFinishing());
		assertEquals(1, FileTransferFragment.selectApps.size());
		AppInfo beta = FileTransferFragment.selectApps.get(0);
		assertEquals("org.example.beta", beta.packageName);
		assertEquals(1, transferList().getCount());
		// With a pick in place, the empty-state image is hidden.
		assertEquals(View.GONE, home.get().findViewById(R.id.img_choosefiles).getVisibility());
	}

	@Test
	public void storageFolderPicksSkipHiddenFilesAndEnteringAFolderDropsThem() throws Exception {
		File a = AppHost.write(new File(root, "docs/a.txt"), "a");
		AppHost.write(new File(root, "docs/.hidden"), "h");
		File b = AppHost.write(new File(root, "b.zip"), "b");
		Intent picker = choose(6);
		// Cell 6 opens the file picker on the storage root, passed as DIRPATH.
		assertEquals(root.getPath(), picker.getStringExtra("DIRPATH"));
		ChooseFilesActivity files = Robolectric.buildActivity(ChooseFilesActivity.class, picker).setup().get();
		ListView list = (ListView) files.findViewById(R.id.listview);
		List<String> top = names(list, R.id.lab_file);
		// Folders are listed before files.
		assertTrue(top.indexOf("docs") < top.indexOf("b.zip"));

		tick(list, top.indexOf("b.zip"));
		tap(list, top.indexOf("docs"));
		// .hidden is not listed inside docs.
		assertEquals(Arrays.asList("a.txt"), names(list, R.id.lab_file));
		tick(list, 0);
		files.findViewById(R.id.sendto_layout).performClick();
		assertTrue(files.isFinishing());
		// Entering the folder dropped "b.zip" from the selection; only "a.txt" is handed on.
		assertEquals(Arrays.asList(a), FileTransferFragment.selectFiles);

		// A second pick is added to the selection already held, so the list becomes a then b.
		files = Robolectric.buildActivity(ChooseFilesActivity.class, choose(6)).setup().get();
		list = (ListView) files.findViewById(R.id.listview);
		tick(list, names(list, R.id.lab_file).indexOf("b.zip"));
		files.findViewById(R.id.sendto_layout).performClick();
		assertEquals(Arrays.asList(a, b), FileTransferFragment.selectFiles);
		assertEquals(2, transferList().getCount());
	}

	@Test
	public void theDocumentPickerOnStorageWithoutDocumentsLoadsOnceAndListsNothing() throws Exception {
		ChooseFilesActivity docs = Robolectric.buildActivity(ChooseFilesActivity.class, choose(3)).setup().get();
		// The document scan runs in the background; a long settle lets it finish on empty storage.
		AppHost.settle(4000);
		assertEquals(0, ((ListView) docs.findViewById(R.id.listview)).getCount());
		// Loading is marked done even though nothing was found.
		assertTrue(ResourceManager.instance().isDocumentLoaded());
	}

	@Test
	public void pictureAndApkCategoriesListWhatTheStorageHolds() throws Exception {
		File pic = AppHost.write(new File(root, "DCIM/p.jpg"), "jpeg");
		File apk = AppHost.write(new File(root, "dl/tool.apk"), "apk");
		// The platform's media index knows the picture.
		MatrixCursor media = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
		media.addRow(new Object[] {pic.getPath()});
		// The picture category reads the media index, so the indexed picture is what gets listed.
		AppHost.mediaIndex(media);

		Intent picker = choose(0);
		// Cell 0 passes 1102 in the BOXCATE_ extra.
		assertEquals(1102, picker.getIntExtra("MenuInfo.BOXCATE_", 0));
		ChooseFilesActivity pictures = Robolectric.buildActivity(ChooseFilesActivity.class, picker).setup().get();
		AppHost.settle(1000);
		ListView list = (ListView) pictures.findViewById(R.id.listview);
		assertEquals(Arrays.asList("p.jpg"), names(list, R.id.lab_file));
		tick(list, 0);
		pictures.findViewById(R.id.sendto_layout).performClick();

		ChooseFilesActivity apks = Robolectric.buildActivity(ChooseFilesActivity.class, choose(4)).setup().get();
		// The APK category waits on a storage scan, so it gets the same long settle as the
		// document picker.
		AppHost.settle(4000);
		list = (ListView) apks.findViewById(R.id.listview);
		assertEquals(Arrays.asList("tool.apk"), names(list, R.id.lab_file));
		tick(list, 0);
		apks.findViewById(R.id.sendto_layout).performClick();
		// Picks from separate pickers are appended in the order they were sent.
		assertEquals(Arrays.asList(pic, apk), FileTransferFragment.selectFiles);
	}
}
