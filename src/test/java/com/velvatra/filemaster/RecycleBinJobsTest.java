/*
 * Covers the recycle bin end to end: files on storage tab 0 are moved in through the more menu,
 * and the bin screen opened from left menu 212 lists, restores, deletes, empties, sorts and
 * refreshes them. The checks compare three places that must agree: the files under RECYCLE_PATH,
 * the rows the bin's list view shows, and the recycled-file rows DB keeps. File actions run in the
 * background, so they are followed by AppHost.settle before anything is read.
 */
package com.velvatra.filemaster;

import static com.velvatra.testsupport.UiDrive.leftMenu;
import static com.velvatra.testsupport.UiDrive.menu;
import static com.velvatra.testsupport.UiDrive.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.common.DB;
import com.velvatra.common.RecycleFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecycleBinJobsTest extends HomeJobs {

	/** Moves these files of storage tab 0 to the bin through the more menu. */
	private void recycle(File... files) {
		LocalFileManagerFragment p = page(0);
		for (File f : files) {
			// Jumps only when the file is outside the folder tab 0 shows, so that the long press
			// finds it in the current listing.
			if (!f.getParentFile().equals(p.currentDir))
				home.jumpToPath(f.getAbsolutePath());
			longPress(p, f);
			menu(p.more_dir_menu, 120);
			// Waits for each move before the next one, since the folder listing changes.
			AppHost.settle(800);
		}
	}

	private ListView rows() {
		return (ListView) screen().rootView.findViewById(R.id.app_listview);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		ListView list = rows();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.lab_file)).getText().toString());
		return names;
	}

	private static int dbRows() {
		ArrayList<RecycleFile> all = new ArrayList<RecycleFile>();
		// Fills the list with every recycled-file row in the database.
		DB.instance().queryRecycleFiles(all);
		return all.size();
	}

	@Test
	public void movedFilesLeaveTheFolderAndAreListedInTheBin() throws Exception {
		File a = mk(root, "a.txt", "a");
		File dir = new File(root, "Dir");
		mk(dir, "in.txt", "x");
		start();
		recycle(a, dir);
		assertEquals(home.getString(R.string.intorecyclebin), ShadowToast.getTextOfLatestToast());
		assertFalse(a.exists());
		assertFalse(page(0).arraylist.contains(a));
		// A folder keeps its contents inside the bin under its own name.
		assertEquals("x", AppHost.read(new File(ResourceManager.RECYCLE_PATH, "Dir/in.txt")));
		leftMenu(home, 212);
		assertTrue(screen() instanceof RecycleBinFragment);
		assertEquals(Arrays.asList("Dir", "a.txt"), names());
		// Row 1 is a.txt, and its time label shows recycle_frompath followed by the original path.
		TextView from = (TextView) rows().getAdapter().getView(1, null, rows()).findViewById(R.id.lab_time);
		assertEquals(home.getString(R.string.recycle_frompath) + a.getAbsolutePath(), from.getText().toString());
	}

	@Test
	public void aSecondFileOfTheSameNameGetsATimePrefixInTheBin() throws Exception {
		File a = mk(root, "a.txt", "first");
		File b = mk(root, "Docs/a.txt", "second");
		File c = mk(root, "Music/a.txt", "third");
		start();
		recycle(a, b, c);
		// Three files share the name a.txt: the first keeps it, and the other two get a 12-digit
		// prefix and an underscore.
		String[] inBin = new File(ResourceManager.RECYCLE_PATH).list();
		Arrays.sort(inBin);
		assertEquals(3, inBin.length);
		// Digits sort before the letter a, so after sorting the two prefixed names come first and
		// plain a.txt is last; index 1 is one of the prefixed names.
		assertTrue(inBin[1], inBin[1].matches("\\d{12}_a\\.txt"));
		assertEquals("first", AppHost.read(new File(ResourceManager.RECYCLE_PATH, "a.txt")));
		List<String> kept = new ArrayList<String>();
		for (String name : inBin)
			kept.add(AppHost.read(new File(ResourceManager.RECYCLE_PATH, name)));
		assertTrue(kept.containsAll(Arrays.asList("first", "second", "third")));
		assertEquals(3, dbRows());
	}

	@Test
	public void restoringTheSelectionPutsItBack() throws Exception {
		File a = mk(root, "Docs/a.txt", "a");
		File b = mk(root, "b.txt", "b");
		start();
		recycle(b, a);
		leftMenu(home, 212);
		// Clicking a row selects it and shows the bottom bar of actions.
		rows().performItemClick(null, names().indexOf("a.txt"), 0);
		assertEquals(View.VISIBLE, screen().rootView.findViewById(R.id.bottom_layout).getVisibility());
		screen().rootView.findViewById(R.id.restoreLayout).performClick();
		AppHost.settle(800);
		// a.txt returns to its own folder Docs, while b stays in the bin with one DB row left.
		assertEquals("a", AppHost.read(a));
		assertFalse(b.exists());
		assertEquals(Arrays.asList("b.txt"), names());
		assertEquals(1, dbRows());
	}

	@Test
	public void restoreAllPutsEverythingBack() throws Exception {
		File a = mk(root, "Docs/a.txt", "a");
		File b = mk(root, "b.txt", "b");
		start();
		recycle(a, b);
		leftMenu(home, 212);
		// Option 310 restores every file with no confirmation step.
		option(310);
		AppHost.settle(800);
		assertEquals("a", AppHost.read(a));
		assertEquals("b", AppHost.read(b));
		assertTrue(names().isEmpty());
		assertEquals(0, dbRows());
	}

	@Test
	public void deletingTheSelectionRemovesItForGood() throws Exception {
		File a = mk(root, "a.txt", "a");
		File b = mk(root, "b.txt", "b");
		start();
		recycle(a, b);
		leftMenu(home, 212);
		rows().performItemClick(null, names().indexOf("a.txt"), 0);
		screen().rootView.findViewById(R.id.deleteLayout).performClick();
		// Deleting asks first; only OK removes a.txt for good, and it is not put back on storage.
		assertEquals(home.getString(R.string.delete_confirm), shadowOf(dialog()).getMessage().toString());
		ok();
		AppHost.settle(800);
		assertFalse(new File(ResourceManager.RECYCLE_PATH, "a.txt").exists());
		assertTrue(new File(ResourceManager.RECYCLE_PATH, "b.txt").exists());
		assertEquals(Arrays.asList("b.txt"), names());
		assertFalse(a.exists());
	}

	@Test
	public void emptyingTheBinDeletesEverything() throws Exception {
		File a = mk(root, "a.txt", "a");
		File dir = new File(root, "Dir");
		mk(dir, "in.txt", "x");
		start();
		recycle(a, dir);
		leftMenu(home, 212);
		// Option 309 empties the bin once confirmed.
		option(309);
		ok();
		AppHost.settle(800);
		assertEquals(0, new File(ResourceManager.RECYCLE_PATH).list().length);
		assertEquals(0, dbRows());
		assertEquals(View.VISIBLE, screen().rootView.findViewById(R.id.empty_layout).getVisibility());
	}

	@Test
	public void sortAndRefreshTheBin() throws Exception {
		File a = mk(root, "a.txt", "a");
		File c = mk(root, "c.txt", "c");
		File b = mk(root, "b.txt", "b");
		start();
		recycle(a, c, b);
		leftMenu(home, 212);
		option(303);
		// Name descending gives c, b, a.
		dialog().findViewById(R.id.btn_name_down).performClick();
		assertEquals(Arrays.asList("c.txt", "b.txt", "a.txt"), names());
		// a file that left the bin by other means drops out on refresh
		new File(ResourceManager.RECYCLE_PATH, "b.txt").delete();
		// Refresh drops b from the list and removes its DB row too, leaving two.
		option(306);
		assertEquals(Arrays.asList("c.txt", "a.txt"), names());
		assertEquals(2, dbRows());
	}
}
