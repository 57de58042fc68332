/*
 * Fills a fresh storage with files, one of them inside a hidden folder, then opens the home screen
 * and presses the left menu's search entry. It builds the search screen from the intent that press
 * produced, which carries request code 101. Each test types into the action bar's text field and
 * checks several things: the result list and its count line, what a tap starts, what the
 * long-press dialog does to files and the clipboard, and the properties dialog. Rows are found by
 * file name, so a name that is not listed fails the test at once.
 */
package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;
import com.velvatra.testsupport.UiDrive;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Search, opened from the left menu's search button, on a storage the test fills. */
@RunWith(RobolectricTestRunner.class)
public class FileSearchActivityTest extends HomeJobs {

	/**
	 * The request the home screen started: its intent builds the search screen here, and the
	 * folder test hands it back together with the result.
	 */
	private IntentForResult started;
	private FileSearchActivity search;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Of these, the names containing "report" in any case are the Reports folder,
		// Report-2024.txt, report.png and the hidden report.log. The files q1.txt, data.bin and
		// a.jpg serve the other queries.
		AppHost.write(new File(root, "Reports/q1.txt"), "first quarter");
		AppHost.write(new File(root, "Reports/Sub/data.bin"), "0123456789");
		AppHost.write(new File(root, "Docs/Report-2024.txt"), "report");
		AppHost.write(new File(root, "Pics/report.png"), "png");
		AppHost.write(new File(root, "Pics/a.jpg"), "jpg");
		AppHost.write(new File(root, ".hidden/report.log"), "hidden");
		start();
		UiDrive.leftMenuButton(home, R.id.leftmenu_search);
		started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(101, started.requestCode);
		search = Robolectric.buildActivity(FileSearchActivity.class, started.intent).setup().get();
		// Lets the search screen finish its start-up work before any query is typed.
		AppHost.settle(500);
		list = (ListView) search.findViewById(R.id.appListview);
	}

	@After
	public void tearDown() {
		// Unregisters the search screen from the shared ResourceManager so it does not outlive
		// this test.
		ResourceManager.instance().delCallbackObject(search);
	}

	/**
	 * Sets the query in the action bar's custom view. The tests read the list straight afterwards,
	 * so the filter takes effect on the text change itself.
	 */
	private void type(String text) {
		((EditText) search.getSupportActionBar().getCustomView().findViewById(R.id.app_titile_txt)).setText(text);
	}

	/**
	 * Returns the adapter position of the first row whose file has exactly this name; the
	 * adapter's items are File objects.
	 */
	private int row(String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((File) list.getAdapter().getItem(i)).getName().equals(name))
				return i;
		throw new AssertionError(name + " not listed");
	}

	private String resultLine() {
		return ((TextView) search.findViewById(R.id.result_txt)).getText().toString();
	}

	/** Long-presses a row and picks an entry of the operation dialog. */
	private void operate(String name, int item) {
		int pos = row(name);
		// The listener is called directly, with a null view and the position doubling as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void typingFiltersTheWholeIndexByNameIgnoringCaseAndHiddenFiles() {
		// The upper-case query still matches three names, while .hidden/report.log is left out, so
		// the count line reads 3.
		type("REPORT");
		assertEquals(3, list.getAdapter().getCount());
		row("Reports");
		row("Report-2024.txt");
		row("report.png");
		assertEquals(search.getString(R.string.searchresult, 3), resultLine());

		// A query that nothing matches empties the list.
		type("zzz");
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aFolderGoesBackToTheFolderViewAtThatFolder() {
		type("reports");
		// Tapping a folder finishes the search with JUMP_PATH set to the folder's absolute path.
		shadowOf(list).performItemClick(row("Reports"));
		assertTrue(search.isFinishing());
		Intent result = shadowOf(search).getResultIntent();
		assertEquals(new File(root, "Reports").getAbsolutePath(), result.getStringExtra("JUMP_PATH"));

		// Feeding that result back to the home screen moves its first storage tab into the folder.
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, result);
		AppHost.idle(1000);
		FolderViewPagerFragment folders = (FolderViewPagerFragment) home.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		LocalFileManagerFragment storage = (LocalFileManagerFragment) folders.mAdapter.getItem(0);
		assertEquals(new File(root, "Reports"), storage.currentDir);
	}

	@Test
	public void aTextOpensTheReaderAndAPictureTheViewerOnAllMatchingPictures() {
		type("report");
		shadowOf(list).performItemClick(row("Report-2024.txt"));
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(TxtActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(new File(root, "Docs/Report-2024.txt").getAbsolutePath(), TxtActivity.txt_path);

		// The query "p" keeps report.png and a.jpg among other rows. Only the pictures reach the
		// viewer, so its list holds two, and the "id" extra indexes report.png in that list.
		type("p");
		shadowOf(list).performItemClick(row("report.png"));
		next = shadowOf(search).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), next.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		ArrayList<OFile> pictures = (ArrayList<OFile>) next.getSerializableExtra("data");
		assertEquals(2, pictures.size());
		assertEquals(new File(root, "Pics/report.png").getAbsolutePath(),
				pictures.get(next.getIntExtra("id", -1)).path);
	}

	@Test
	public void longPressOpensWithSharesCopiesCutsAndDeletes() {
		File q1 = new File(root, "Reports/q1.txt");
		type("q1");
		// Item 0 of a file's dialog opens the file with ACTION_VIEW, typed as text/plain from the
		// .txt extension.
		operate("q1.txt", 0);
		Intent view = shadowOf(search).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(q1), view.getData());
		assertEquals("text/plain", view.getType());

		// Item 1 wraps an ACTION_SEND, with the file as its stream, inside a chooser.
		operate("q1.txt", 1);
		Intent chooser = shadowOf(search).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(q1), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Item 2 puts the file on the shared clipboard as a copy and confirms this with a toast.
		operate("q1.txt", 2);
		assertEquals(1, ResourceManager.copy_list.size());
		assertEquals(q1.getAbsolutePath(), ResourceManager.copy_list.get(0).path);
		assertEquals(OFile.OPERATION_COPY, ResourceManager.copy_list.get(0).operationType);
		assertEquals(search.getString(R.string.copyorcut_succ), ShadowToast.getTextOfLatestToast());

		// a folder's menu lacks open and share: its second item is cut
		type("reports");
		operate("Reports", 1);
		// Cutting the folder replaces the copied file instead of adding to the clipboard, so the
		// clipboard still holds one entry.
		assertEquals(1, ResourceManager.copy_list.size());
		assertEquals(new File(root, "Reports").getAbsolutePath(), ResourceManager.copy_list.get(0).path);
		assertEquals(OFile.OPERATION_CUT, ResourceManager.copy_list.get(0).operationType);

		type("q1");
		// Item 4 deletes the file. The query is applied again at once, so both the list and the
		// result line fall to 0.
		operate("q1.txt", 4);
		assertFalse(q1.exists());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(search.getString(R.string.searchresult, 0), resultLine());

		type("reports");
		// On a folder, delete sits at item 2. It removes the folder together with its contents,
		// hence the wait before checking.
		operate("Reports", 2);
		AppHost.settle(500);
		assertFalse(new File(root, "Reports").exists());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void propertiesCountAFolderLive() throws Exception {
		// Written before the query so that the properties dialog counts it.
		AppHost.write(new File(root, "Reports/Sub/more.bin"), "01234");
		type("reports");
		// Item 3 of a folder's dialog shows its properties. The size is worked out in the
		// background, hence the settle.
		operate("Reports", 3);
		AppHost.settle(500);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(new File(root, "Reports").getAbsolutePath(),
				((TextView) dialog.findViewById(R.id.file_path)).getText().toString());
		// q1.txt 13 B, data.bin 10 B, more.bin 5 B in one sub-folder
		assertEquals(search.getString(R.string.foldrinfo, "28B", 1, 3),
				((TextView) dialog.findViewById(R.id.file_size)).getText().toString());
	}
}
