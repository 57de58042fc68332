/*
 * Drives the home screen's folder view through its storage tabs. The tests cover opening folders
 * and files, long-press selection, copy, cut and paste, delete, zip and unzip, rename, details,
 * share, favourites, Wi-Fi send and the safe box, display settings, sorting, creating entries and
 * jumping to a path. Most tests fill the storage before calling start(), so the first listing
 * already shows their files; a file made later appears only after the refresh option. Menu items
 * are picked by id through UiDrive.menu and HomeJobs.option, and dialogs are answered through
 * UiDrive. Work that runs off the main thread is waited for with AppHost.settle or idle before
 * results are checked.
 */
package com.velvatra.filemaster;

import static com.velvatra.testsupport.UiDrive.answer;
import static com.velvatra.testsupport.UiDrive.menu;
import static com.velvatra.testsupport.UiDrive.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;
import com.velvatra.testsupport.UiDrive;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FolderViewJobsTest extends HomeJobs {

	@Test
	public void tabsFollowTheStoragesAndTheTabSettings() {
		File second = new File(root, "ext2");
		second.mkdirs();
		// The extra storage and the tab settings are set before start() so that the home screen
		// builds its tabs from them.
		ResourceManager.ExternalStoragepaths.add(second.getAbsolutePath());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("KEY_SHOW_ROOT", true).putBoolean("KEY_SHOW_FAVORITE", false).commit();
		start();
		FolderViewPagerFragment fv = folderView();
		// With root shown and favourites hidden there are four tabs: the two storages, the inbox,
		// and the phone memory, whose folder is the file system root.
		assertEquals(4, fv.mAdapter.getCount());
		int[] types = { 106, 107, 114, 109 };
		String[] titles = { home.getString(R.string.sdcard), home.getString(R.string.sdcard01),
				home.getString(R.string.inbox), home.getString(R.string.phone_memory) };
		for (int i = 0; i < 4; i++) {
			assertEquals(types[i], page(i).frag_type);
			// Page titles are their string resources in upper case.
			assertEquals(titles[i].toUpperCase(), fv.mAdapter.getPageTitle(i));
		}
		assertEquals(second, page(1).currentDir);
		assertEquals(new File("/"), page(3).currentDir);
	}

	@Test
	public void openAFolderThenGoUpByBreadcrumbAndBack() throws Exception {
		File sub = new File(root, "Docs/sub");
		mk(sub, "a.txt", "a");
		start();
		LocalFileManagerFragment p = page(0);
		// Each tap on a folder row opens it, so after two taps the page lists only sub's a.txt.
		tap(p, new File(root, "Docs"));
		tap(p, sub);
		assertEquals(Arrays.asList(new File(sub, "a.txt")), p.arraylist);
		// the breadcrumb reads "SD card / Docs / sub"; its second segment opens Docs
		ViewGroup crumbs = (ViewGroup) p.rootView.findViewById(R.id.addview_layout);
		// There is one segment for the storage and one for each folder opened below it.
		assertEquals(3, crumbs.getChildCount());
		((ViewGroup) crumbs.getChildAt(1)).getChildAt(0).performClick();
		assertEquals(Arrays.asList(sub), p.arraylist);
		// Back from Docs goes up one level to the storage root.
		home.onBackPressed();
		assertEquals(root, p.currentDir);
		assertTrue(p.arraylist.contains(new File(root, "Docs")));
		// at the storage root back is left to the activity, which opens the menu
		home.onBackPressed();
		AppHost.idle(1000);
		assertTrue(home.getSlidingMenu().isFirstMenuShowing());
	}

	@Test
	public void aFileOpensInTheViewerForItsType() throws Exception {
		File txt = mk(root, "a.txt", "hello");
		File jpg = mk(root, "b.jpg", "x");
		File pdf = mk(root, "c.pdf", "x");
		start();
		LocalFileManagerFragment p = page(0);
		tap(p, txt);
		// A .txt file opens the app's reader, which takes its path from the static
		// TxtActivity.txt_path.
		assertEquals(TxtActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(txt.getAbsolutePath(), TxtActivity.txt_path);
		// The static paths list keeps earlier entries, so it is cleared first; that way the "id"
		// extra indexes only this tap's list.
		ImageViewActivity.paths.clear();
		tap(p, jpg);
		Intent viewer = shadowOf(home).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(jpg.getAbsolutePath(), ImageViewActivity.paths.get(viewer.getIntExtra("id", -1)).path);
		// A PDF is handed to the system as ACTION_VIEW, with the MIME type of its extension.
		tap(p, pdf);
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(pdf), view.getData());
		assertEquals("application/pdf", view.getType());
	}

	@Test
	public void longPressSelectsThenSelectAllAndCancel() throws Exception {
		File a = mk(root, "a.txt", "a");
		mk(root, "b.txt", "b");
		start();
		LocalFileManagerFragment p = page(0);
		// A long press starts selection mode with the pressed row selected and shows
		// grid_dir_menu.
		longPress(p, a);
		assertTrue(p.dir_isselected);
		assertEquals(View.VISIBLE, p.grid_dir_menu.getVisibility());
		assertEquals(Arrays.asList(a), p.dir_selected_list);
		// Item 106 of more_dir_menu selects every row, and item 107 ends selection mode and hides
		// the bar.
		menu(p.more_dir_menu, 106);
		assertEquals(p.arraylist.size(), p.dir_selected_list.size());
		menu(p.more_dir_menu, 107);
		assertFalse(p.dir_isselected);
		assertEquals(View.GONE, p.grid_dir_menu.getVisibility());
		// a second tap on the only selected row leaves selection mode as well
		longPress(p, a);
		tap(p, a);
		assertFalse(p.dir_isselected);
	}

	@Test
	public void copyPastesIntoAnotherFolderAndKeepsTheSource() throws Exception {
		File a = mk(root, "a.txt", "copied");
		File docs = new File(root, "Docs");
		mk(docs, "a.txt", "old");
		start();
		LocalFileManagerFragment p = page(0);
		longPress(p, a);
		// Item 101 puts the selection on the clipboard and shows the paste bar with the count in
		// brackets.
		menu(p.grid_dir_menu, 101);
		assertEquals(View.VISIBLE, p.pastinfo_layout.getVisibility());
		assertEquals(home.getString(R.string.paste) + "(1)", p.paste_textview.getText().toString());
		// The paste bar stays visible while the user moves to the target folder.
		tap(p, docs);
		// Pasting runs in the background, hence the wait.
		p.pasteLayout.performClick();
		AppHost.settle(1500);
		// the same name in the target is overwritten and listed once
		assertEquals("copied", AppHost.read(new File(docs, "a.txt")));
		assertEquals(1, p.arraylist.size());
		assertTrue(a.exists());
		// A finished paste empties the clipboard and hides its bar.
		assertTrue(ResourceManager.copy_list.isEmpty());
		assertEquals(View.GONE, p.pastinfo_layout.getVisibility());
	}

	@Test
	public void cutMovesAndPastingIntoTheSourceFolderLeavesTheFile() throws Exception {
		File a = mk(root, "a.txt", "moved");
		File dir = new File(root, "Dir");
		mk(dir, "in.txt", "x");
		File docs = new File(root, "Docs");
		docs.mkdirs();
		start();
		LocalFileManagerFragment p = page(0);
		longPress(p, a);
		// Item 102 cuts. Pasting straight back into the source folder must leave the file and its
		// content as they were.
		menu(p.grid_dir_menu, 102);
		p.pasteLayout.performClick();
		AppHost.settle(1000);
		assertEquals("moved", AppHost.read(a));
		// A long press on a and then a tap on Dir selects both, so the second cut moves a file and
		// also a folder with its contents.
		longPress(p, a);
		tap(p, dir);
		menu(p.grid_dir_menu, 102);
		tap(p, docs);
		p.pasteLayout.performClick();
		AppHost.settle(1500);
		assertFalse(a.exists());
		assertFalse(dir.exists());
		assertEquals("moved", AppHost.read(new File(docs, "a.txt")));
		assertEquals("x", AppHost.read(new File(docs, "Dir/in.txt")));
	}

	@Test
	public void clearingTheClipboardHidesThePasteBar() throws Exception {
		File a = mk(root, "a.txt", "a");
		start();
		LocalFileManagerFragment p = page(0);
		longPress(p, a);
		// Something is put on the clipboard first so that the clear button has a bar to hide.
		menu(p.grid_dir_menu, 101);
		p.clearLayout.performClick();
		assertTrue(ResourceManager.copy_list.isEmpty());
		assertEquals(View.GONE, p.pastinfo_layout.getVisibility());
	}

	@Test
	public void deleteRemovesFilesAndFoldersForGood() throws Exception {
		File a = mk(root, "a.txt", "a");
		File dir = new File(root, "Dir");
		mk(dir, "x/y.txt", "y");
		start();
		LocalFileManagerFragment p = page(0);
		longPress(p, a);
		tap(p, dir);
		// Item 103 asks before deleting, and its message carries the selection count, here 2.
		menu(p.grid_dir_menu, 103);
		assertEquals(String.format(home.getString(R.string.makesuredelete), 2),
				shadowOf(dialog()).getMessage().toString());
		// Confirming removes the file and the non-empty folder, then leaves selection mode.
		ok();
		AppHost.settle(1000);
		assertFalse(a.exists());
		assertFalse(dir.exists());
		assertFalse(p.arraylist.contains(a));
		assertFalse(p.dir_isselected);
	}

	@Test
	public void zipPacksTheSelectionAndAnExistingNameAsksFirst() throws Exception {
		File a = mk(root, "a.txt", "a");
		File b = mk(root, "b.txt", "b");
		File old = mk(root, "pack.zip", "not a zip");
		start();
		LocalFileManagerFragment p = page(0);
		longPress(p, a);
		tap(p, b);
		// Item 108 of grid_dir_menu, then item 105 of more_dir_menu, asks for the archive's name.
		menu(p.grid_dir_menu, 108);
		menu(p.more_dir_menu, 105);
		// The name "pack" gives pack.zip, which already exists, so the overwrite question comes
		// before any packing.
		answer("pack");
		assertEquals(home.getString(R.string.fileexist_makesurecover) + "?", shadowOf(dialog()).getMessage().toString());
		ok();
		AppHost.settle(1500);
		// ZipFile throws on plain text, so opening it with two entries proves that an archive of
		// a.txt and b.txt replaced the old file.
		java.util.zip.ZipFile zip = new java.util.zip.ZipFile(old);
		assertEquals(2, zip.size());
		zip.close();
		// The replaced archive is listed once, not twice.
		assertEquals(1, java.util.Collections.frequency(p.arraylist, old));
	}

	@Test
	public void tappingAZipUnpacksItBesideItAndABrokenRarFails() throws Exception {
		File a = mk(root, "Src/a.txt", "inside");
		File zip = new File(root, "src.zip");
		// The archive is made by ZipCompressor and the source folder is then deleted, so only
		// unpacking can bring a.txt back.
		new ZipCompressor().zip(Arrays.asList(a.getParentFile()), zip);
		Util.deleteFileOrDirectory(RuntimeEnvironment.getApplication(), a.getParent());
		File rar = mk(root, "bad.rar", "not a rar");
		start();
		LocalFileManagerFragment p = page(0);
		// Tapping an archive asks first; ok() confirms, and unpacking runs in the background.
		tap(p, zip);
		ok();
		AppHost.settle(1500);
		// The archive's Src folder comes back in the same folder as the archive and is listed
		// there.
		assertEquals("inside", AppHost.read(a));
		assertTrue(p.arraylist.contains(a.getParentFile()));
		// A .rar that holds plain text cannot be unpacked, and the failure is shown as a toast.
		tap(p, rar);
		ok();
		AppHost.settle(1500);

		assertEquals(home.getString(R.string.unzip_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void renameGivesTheNewNameAndAnEmptyNameFails() throws Exception {
		File a = mk(root, "a.txt", "a");
		start();
		LocalFileManagerFragment p = page(0);
		longPress(p, a);
		// Item 104 of more_dir_menu renames the selected entry, and the answer is the full new
		// name including the extension.
		menu(p.more_dir_menu, 104);
		answer("b.txt");
		AppHost.idle(100);
		File b = new File(root, "b.txt");
		assertEquals("a", AppHost.read(b));
		assertTrue(p.arraylist.contains(b));
		assertFalse(p.arraylist.contains(a));
		longPress(p, b);
		menu(p.more_dir_menu, 104);
		// An empty name leaves the file in place and shows the rename_failed dialog.
		answer("");
		AppHost.idle(100);
		assertTrue(b.exists());
		assertEquals(home.getString(R.string.rename_failed), shadowOf(dialog()).getMessage().toString());
		File c = mk(root, "c.txt", "c");
		longPress(p, b);
		menu(p.more_dir_menu, 104);
		// Renaming onto a name that is already taken changes nothing: each file keeps its own
		// content.
		answer("c.txt");
		AppHost.idle(100);
		assertEquals("a", AppHost.read(b));
		assertEquals("c", AppHost.read(c));
	}

	@Test
	public void detailsCountWhatAFolderHolds() throws Exception {
		File dir = new File(root, "Dir");
		mk(dir, "a.txt", "12345");
		mk(dir, "x/b.txt", "123");
		start();
		LocalFileManagerFragment p = page(0);
		longPress(p, dir);
		// Item 112 shows details. A folder's size and counts are worked out in the background,
		// hence the wait.
		menu(p.more_dir_menu, 112);
		AppHost.settle(500);
		TextView size = (TextView) dialog().findViewById(R.id.file_size);
		// a.txt holds 5 bytes and x/b.txt holds 3, which gives 8B in one sub-folder with two
		// files.
		assertEquals(String.format(home.getString(R.string.foldrinfo), "8B", 1, 2), size.getText().toString());
		assertEquals(dir.getAbsolutePath(), ((TextView) dialog().findViewById(R.id.file_path)).getText().toString());
	}

	@Test
	public void shareSendsTheFilesAndRefusesAFolder() throws Exception {
		File a = mk(root, "a.txt", "a");
		File b = mk(root, "b.txt", "b");
		File dir = new File(root, "Dir");
		dir.mkdirs();
		start();
		LocalFileManagerFragment p = page(0);
		longPress(p, a);
		tap(p, b);
		// Item 109 shares the selection. Two files go into one ACTION_SEND_MULTIPLE inside a
		// chooser, carrying two stream URIs.
		menu(p.more_dir_menu, 109);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		longPress(p, dir);
		// A folder cannot be shared: a toast appears and no activity is started.
		menu(p.more_dir_menu, 109);
		assertEquals(home.getString(R.string.cannotshare), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void favouritesAreAddedListedAndRemoved() throws Exception {
		File a = mk(root, "a.txt", "a");
		File dir = new File(root, "Dir");
		mk(dir, "in.txt", "x");
		start();
		LocalFileManagerFragment p = page(0);
		longPress(p, a);
		tap(p, dir);
		// Item 118 adds the selection, here a file and a folder, to favourites.
		menu(p.more_dir_menu, 118);
		assertEquals(home.getString(R.string.intofavoritesucc), ShadowToast.getTextOfLatestToast());
		// The third tab lists favourites. It loads when its page is selected, which the test
		// triggers by hand.
		LocalFileManagerFragment fav = page(2);
		fav.onPageSelected();
		AppHost.idle(500);
		assertEquals(2, fav.arraylist.size());
		// a folder in favourites opens in its storage tab
		tap(fav, dir);
		AppHost.idle(500);
		assertEquals(dir, p.currentDir);
		longPress(fav, dir);
		// Item 119 removes the entry from favourites only, so a.txt itself stays on disk.
		menu(fav.more_dir_menu, 119);
		assertEquals(Arrays.asList(a), fav.arraylist);
		longPress(fav, a);
		menu(fav.more_dir_menu, 119);
		assertTrue(ResourceManager.favorite_list.isEmpty());
		assertTrue(fav.arraylist.isEmpty());
		assertTrue(a.exists());
	}

	@Test
	public void favouritesOutliveTheApp() throws Exception {
		File a = mk(root, "a.txt", "a");
		// The controller is built here rather than by start() so that this instance can be
		// destroyed below.
		org.robolectric.android.controller.ActivityController<HomeActivity> app =
				org.robolectric.Robolectric.buildActivity(HomeActivity.class).setup();
		home = app.get();
		AppHost.idle(1000);
		longPress(page(0), a);
		menu(page(0).more_dir_menu, 118);
		// After the activity is destroyed and the in-memory list is cleared, only what the app
		// saved remains, and start() must read it back.
		app.pause().stop().destroy();
		ResourceManager.favorite_list.clear();
		start();
		assertEquals(Arrays.asList(a), ResourceManager.favorite_list);
	}

	@Test
	public void safeBoxAndWifiSendAreCalledForTheSelection() throws Exception {
		File a = mk(root, "a.txt", "a");
		File empty = new File(root, "Empty");
		empty.mkdirs();
		start();
		LocalFileManagerFragment p = page(0);
		longPress(p, a);
		// Item 110 sends the selection over Wi-Fi.
		menu(p.grid_dir_menu, 110);
		// no Wi-Fi here: the app offers to make a hotspot or join a network
		assertEquals(home.getString(R.string.no_connect), shadowOf(dialog()).getTitle().toString());
		// once a network is up the files are offered and the peer list opens
		ResourceManager.is_wifi_connected = true;
		menu(p.grid_dir_menu, 110);
		assertEquals(home.getString(R.string.serverlist), shadowOf(dialog()).getTitle().toString());
		// Closes the peer list through its negative button.
		UiDrive.button(android.content.DialogInterface.BUTTON_NEGATIVE);
		longPress(p, a);
		// Selecting Empty and then deselecting a leaves only the empty folder, which the send
		// refuses with a toast.
		tap(p, empty);
		tap(p, a);
		menu(p.grid_dir_menu, 110);
		assertEquals(home.getString(R.string.empty_file_folder), ShadowToast.getTextOfLatestToast());
		// Item 111 opens the safe box dialog, recognised here by its cancel button.
		menu(p.more_dir_menu, 111);
		assertTrue(dialog().findViewById(R.id.btn_box_pro_cancel) != null);
		AppHost.settle(500);
	}

	@Test
	public void thumbnailAndFileInfoSettingsRedrawTheRows() throws Exception {
		File jpg = mk(root, "b.jpg", "x");
		start();
		LocalFileManagerFragment p = page(0);
		// Both flags live on the shared ResourceManager, and pausing and resuming the home screen
		// makes the pages pick them up.
		ResourceManager.instance().showThumb = false;
		ResourceManager.instance().showFileInfo = false;
		home.onPause();
		home.onResume();
		// A row freshly built by the adapter shows the current settings without waiting for the
		// list to redraw.
		View row = p.dir_listview.getAdapter().getView(p.arraylist.indexOf(jpg), null, p.dir_listview);
		assertEquals(View.GONE, row.findViewById(R.id.detail_layout).getVisibility());
		android.widget.ImageView icon = (android.widget.ImageView) row.findViewById(R.id.app_icon);
		// With thumbnails off, a picture gets the generic photo icon instead of its own image.
		assertEquals(R.drawable.photo, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void refreshShowsFilesMadeMeanwhile() throws Exception {
		start();
		LocalFileManagerFragment p = page(0);
		File a = mk(root, "late.txt", "a");
		// The listing is read at start(), so late.txt shows up only after item 306 of the options
		// menu.
		option(306);
		AppHost.idle(500);
		assertTrue(p.arraylist.contains(a));
	}

	@Test
	public void viewModesSwitchEveryTabBetweenListGridAndCategories() throws Exception {
		mk(root, "a.txt", "a");
		mk(root, "b.jpg", "b");
		new File(root, "Dir").mkdirs();
		start();
		option(302);
		// Item 302 opens the view dialog. The grid choice applies to every tab, so both tabs
		// switch and the list view is hidden.
		dialog().findViewById(R.id.btn_showview_grid).performClick();
		assertEquals(502, ResourceManager.view_mode);
		assertEquals(View.VISIBLE, page(0).dir_gridview.getVisibility());
		assertEquals(View.VISIBLE, page(1).dir_gridview.getVisibility());
		assertEquals(View.GONE, page(0).dir_listview.getVisibility());
		option(302);
		dialog().findViewById(R.id.btn_showview_picture).performClick();
		LocalFileManagerFragment p = page(0);
		assertEquals(View.VISIBLE, p.dir_expandablelistview.getVisibility());
		android.widget.ExpandableListAdapter groups = p.dir_expandablelistview.getExpandableListAdapter();
		int filled = 0;
		for (int g = 0; g < groups.getGroupCount(); g++)
			filled += groups.getChildrenCount(g) > 0 ? 1 : 0;
		// a folder, a document, a picture (and filemaster) fall into separate groups
		assertEquals(3, filled);
	}

	@Test
	public void sortDialogOrdersByTheChosenKey() throws Exception {
		File small = mk(root, "z.txt", "1");
		File big = mk(root, "a.txt", "123456");
		start();
		// Item 303 opens the sort dialog. Sorting by size descending puts a.txt (6 bytes) before
		// z.txt (1 byte), the reverse of name order.
		option(303);
		dialog().findViewById(R.id.btn_size_down).performClick();
		LocalFileManagerFragment p = page(0);
		// folders come first when ascending, so last when descending
		assertEquals(Arrays.asList(big, small, new File(ResourceManager.DOWNLOAD_PATH)), p.arraylist);
	}

	@Test
	public void createMakesAFolderAndATextFileAndRefusesATakenName() throws Exception {
		start();
		LocalFileManagerFragment p = page(0);
		// Item 308 asks what to create: entry 0 is a folder and entry 1 is a text file.
		option(308);
		shadowOf((ShadowAlertDialog.getLatestAlertDialog())).clickOnItem(0);
		answer("New");
		AppHost.idle(100);
		assertTrue(new File(root, "New").isDirectory());
		assertTrue(p.arraylist.contains(new File(root, "New")));
		option(308);
		shadowOf((ShadowAlertDialog.getLatestAlertDialog())).clickOnItem(1);
		// The name "note" becomes note.txt, since the extension is added for a text file.
		answer("note");
		AppHost.idle(100);
		assertTrue(new File(root, "note.txt").isFile());
		option(308);
		shadowOf((ShadowAlertDialog.getLatestAlertDialog())).clickOnItem(0);
		// A second folder named New is refused with a toast.
		answer("New");
		assertEquals(home.getString(R.string.folder_exsited), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void freeSpaceLabelShowsFreeOverTotal() {
		start();
		TextView label = (TextView) page(0).rootView.findViewById(R.id.size_txt);
		// The label is exactly what Util.getDiskSizeInfo returns for the storage, with its two
		// figures separated by " / ".
		assertEquals(Util.getDiskSizeInfo(root.getAbsolutePath()), label.getText().toString());
		assertTrue(label.getText().toString().contains(" / "));
	}

	@Test
	public void jumpToPathOpensTheFolderInItsTab() throws Exception {
		File a = mk(root, "Docs/sub/a.txt", "a");
		File got = mk(new File(ResourceManager.DOWNLOAD_PATH), "got.txt", "g");
		start();
		// Jumping to a file opens the folder that holds it and lists that file.
		home.jumpToPath(a.getAbsolutePath());
		AppHost.idle(500);
		assertEquals(a.getParentFile(), page(0).currentDir);
		assertEquals(Arrays.asList(a), page(0).arraylist);
		home.jumpToPath(got.getAbsolutePath());
		AppHost.idle(500);
		// The download file lies on the pager's second page, so the pager must have moved to index
		// 1.
		assertEquals(1, ((android.support.v4.view.ViewPager) folderView().rootView.findViewById("VP".hashCode())).getCurrentItem());
		assertTrue(page(1).arraylist.contains(got));
	}

}
