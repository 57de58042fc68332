/*
 * Fills a fresh storage root with four small files in separate folders, an empty subfolder and a
 * loose zip, fakes the volume's block counts, then opens the storage analysis screen from the home
 * screen's left menu. The list rows, the total line and the bottom legend are checked for sizes
 * and order. Browsing, sorting, rescanning and deleting are then driven through taps and menu ids.
 * names() reads every row again on each call, so an index from row() matches the list as it stands
 * at that moment.
 */
package com.velvatra.filemaster;

import static com.velvatra.testsupport.UiDrive.item;
import static com.velvatra.testsupport.UiDrive.press;
import static com.velvatra.testsupport.UiDrive.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowStatFs;

/** Storage analysis, opened from the home screen's left menu, on a storage root the test fills. */
@RunWith(RobolectricTestRunner.class)
public class SdCardAnalysisTest {

	private File root;
	private SDCardAnalysis_Activity analysis;
	private AdapterView<?> list;

	@Before
	public void open() throws Exception {
		root = AppHost.freshStorage();
		// The static analysis map is cleared so results from an earlier test do not carry over.
		ResourceManager.analysis_maps.clear();
		fill("DCIM/a.jpg", 3 * 1024);
		fill("Music/s.mp3", 2 * 1024);
		fill("Movies/v.mp4", 4 * 1024);
		fill("Docs/r.txt", 1024);
		// Docs then holds one file and one empty folder, and its row is later expected to read
		// "1/1".
		new File(root, "Docs/old").mkdirs();
		fill("big.zip", 500);
		// 1000 blocks of 4 KiB, 400 of them free.
		ShadowStatFs.registerStats(root, 1000, 400, 400);

		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// Cleared first, so the next started activity read below is the one that the menu
		// launches.
		shadowOf(home).clearNextStartedActivities();
		UiDrive.leftMenu(home, 213);
		Intent started = shadowOf(home).getNextStartedActivity();
		analysis = Robolectric.buildActivity(SDCardAnalysis_Activity.class, started).setup().get();
		AppHost.settle(1000);
		list = (AdapterView<?>) analysis.findViewById(R.id.listview);
	}

	private void fill(String name, int bytes) throws Exception {
		AppHost.write(new File(root, name), new String(new char[bytes]).replace('\0', 'x'));
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Listed names, the app's own working folder "filemaster" left out. */
	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(text(list.getAdapter().getView(i, null, list), R.id.lab_filename));
		}
		names.remove("filemaster");
		return names;
	}

	private int row(String name) {
		return names().indexOf(name);
	}

	@Test
	public void showsFolderSizesLargestFirstAndTheCategoryTotals() {
		// Byte sizes decide this order: Movies 4096, DCIM 3072, Music 2048, Docs 1024 and big.zip
		// 500.
		assertEquals(Arrays.asList("Movies", "DCIM", "Music", "Docs", "big.zip"), names());
		View docs = list.getAdapter().getView(row("Docs"), null, list);
		assertEquals("1KB", text(docs, R.id.lab_size));
		assertEquals("1/1", text(docs, R.id.lab_message));
		// 1000 blocks of 4096 bytes come to 4,096,000 bytes, which is 3.91MB in units of 1,048,576
		// bytes.
		assertTrue(text(analysis.findViewById(R.id.bottom_view), R.id.txt_allsize).endsWith("3.91MB"));

		AdapterView<?> legend = (AdapterView<?>) analysis.findViewById(R.id.bottom_gridview);
		// The first four cells follow the jpg, mp3, mp4 and txt sizes. The 600 used blocks are
		// 2,457,600 bytes, about 2.34MB; taking away the 10,240 bytes of those four files leaves
		// about 2.33MB.
		String[] expected = {"3KB", "2KB", "4KB", "1KB", "2.33MB"};
		for (int i = 0; i < 5; i++) {
			String cell = text(legend.getAdapter().getView(i, null, legend), R.id.grid_name);
			assertTrue(cell, cell.endsWith(":" + expected[i]));
		}
	}

	@Test
	public void drillsIntoAFolderAndBackUpToTheRootThenCloses() {
		tap(list, row("Docs"));
		AppHost.settle(500);
		assertEquals(Arrays.asList("r.txt", "old"), names());
		tap(list, row("old"));
		assertEquals(0, list.getCount());

		// Each back press climbs one level: from old to Docs, then from Docs to the root, and at
		// the root it finishes the activity.
		analysis.onBackPressed();
		assertEquals(Arrays.asList("r.txt", "old"), names());
		analysis.onBackPressed();
		assertEquals("Movies", names().get(0));
		analysis.onBackPressed();
		assertTrue(analysis.isFinishing());
	}

	@Test
	public void sortsByNameAndByType() {
		analysis.onOptionsItemSelected(item(0x191));
		// The name order ignores case and mixes files with folders, so big.zip comes before DCIM.
		assertEquals(Arrays.asList("big.zip", "DCIM", "Docs", "Movies", "Music"), names());
		analysis.onOptionsItemSelected(item(0x195));
		assertEquals("big.zip", names().get(0));
		assertEquals("Movies", names().get(names().size() - 1));
	}

	@Test
	public void refreshRescansTheRoot() throws Exception {
		// This folder is written after the first scan, so only a rescan can list it, and at 8192
		// bytes it is then the largest entry.
		fill("Podcasts/p.mp3", 8 * 1024);
		analysis.onOptionsItemSelected(item(0x132));
		AppHost.settle(1000);
		assertEquals("Podcasts", names().get(0));
	}

	@Test
	public void deletesTheSelectionThenRescans() {
		// A long press starts the selection with Music, and each tap toggles a row. big.zip is
		// added, while DCIM is added and then removed again, so it stays on disk.
		press(list, row("Music"));
		tap(list, row("big.zip"));
		tap(list, row("DCIM"));
		tap(list, row("DCIM"));
		analysis.onOptionsItemSelected(item(0x139));
		AppHost.settle(1500);
		assertFalse(new File(root, "Music").exists());
		assertFalse(new File(root, "big.zip").exists());
		assertTrue(new File(root, "DCIM/a.jpg").exists());
		assertEquals(Arrays.asList("Movies", "DCIM", "Docs"), names());
	}
}
