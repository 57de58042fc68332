/*
 * Parameterized Robolectric tests that run once for each of the seven rows on the cloud screen's
 * drive list, opened through left-menu row 205. Each drive's files live in a folder under the
 * filemaster.cloud.root system property, so the tests check what the screen did by reading that
 * folder. Before each run the drive folder and a local storage root are filled, the shared
 * copy_list is emptied, the drive singletons are reset, and HomeActivity is built. Afterwards
 * copy_list is cleared again and the activity is torn down. One test walks sign-in, browsing,
 * open, download, upload, rename, copy, cut, delete, folder creation and logout; the other checks
 * a picture's thumbnail and that no fetch leaves a temp file open.
 */
package com.velvatra.filemaster;

import static com.velvatra.testsupport.AppHost.until;
import static com.velvatra.testsupport.UiDrive.answer;
import static com.velvatra.testsupport.UiDrive.leftMenu;
import static com.velvatra.testsupport.UiDrive.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.sybedor.android.sdk.ui.KPLoginView;

import com.box.androidlib.activities.BoxAuthentication;
import com.dropbox.client2.android.AuthActivity;
import com.velvatra.cloud.CloudInterface;
import com.velvatra.common.CloudFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;

import gdrive.standin.AccountSignInActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each drive of the cloud screen (left menu 205), driven from its row as a user does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CloudFragmentTest {

	/**
	 * Each entry holds the list row, the drive folder (also the run's display name), the sign-in
	 * class, and a request code. A code above 0 means the sign-in is started for a result with
	 * that code; -1 means a plain start. 0 goes with a null class, where no sign-in screen is
	 * expected.
	 */
	@Parameters(name = "{1}")
	public static Collection<Object[]> drives() {
		// row on the drive list, folder under the drives' root, sign-in screen and its request code
		return Arrays.asList(new Object[][] {
				{ 0, "dropbox", AuthActivity.class, -1 },
				{ 1, "skydrive", null, 0 },
				{ 2, "gdrive", AccountSignInActivity.class, 109 },
				{ 3, "box", BoxAuthentication.class, 110 },
				{ 4, "sybedor", KPLoginView.class, -1 },
				{ 5, "baidu/apps/filemaster", null, 0 },
				{ 6, "vdisk", null, 0 } });
	}

	/**
	 * Class-name suffixes in list-row order: com.velvatra.cloud.Cloud plus an entry names the
	 * class whose static _instance is reset, and whose instance(Context) is called after logout.
	 */
	private static final String[] DRIVES = { "Dropbox", "SkyDrive", "GoogleDrive", "Box", "SybeDor", "Baidu", "SinaVD" };
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final int row;
	private final String folderName;
	private final Class<? extends Activity> signIn;
	private final int request;
	/**
	 * drive is this run's drive folder; local is the storage root holding up.txt.
	 */
	private File drive, local;
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;
	private CloudFragment cloud;

	public CloudFragmentTest(int row, String folderName, Class<? extends Activity> signIn, int request) {
		this.row = row;
		this.folderName = folderName;
		this.signIn = signIn;
		this.request = request;
	}

	@Before
	public void openHome() throws Exception {
		// Set before the drive singletons and HomeActivity are created, pointing every drive at a
		// temporary folder that JUnit deletes after the run.
		System.setProperty("filemaster.cloud.root", tmp.newFolder("drives").getPath());
		drive = new File(System.getProperty("filemaster.cloud.root"), folderName);
		// The drive root starts as docs/ and a.txt, listed as [docs, a.txt]; later listings such
		// as [new, a.txt, up2.txt] show folders placed before files.
		AppHost.write(new File(drive, "docs/inner.txt"), "inner");
		AppHost.write(new File(drive, "a.txt"), "hello");
		local = AppHost.freshStorage();
		AppHost.write(new File(local, "up.txt"), "uploaded");
		// copy_list is static and shared by the local and cloud screens; clearing it and the
		// singletons keeps one run's clipboard or sign-in from reaching the next.
		ResourceManager.copy_list.clear();
		forgetDrives();
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
	}

	@After
	public void closeHome() {
		ResourceManager.copy_list.clear();
		controller.pause().stop().destroy();
	}

	@Test
	public void signInWorkOnTheDriveAndLogOut() throws Exception {
		openDriveList();
		// One row per parameter entry, seven in all.
		assertEquals(7, cloud.arrayList.size());
		tap(cloud.dir_listview, cloud.arrayList.get(row).name);
		signIn();
		// until waits for the condition, as the listing arrives from background work.
		until(() -> rows().equals("[docs, a.txt]"));

		tap(cloud.dir_listview, "docs");
		// the drive's own rows, which taps and thumbnails read, change only on the main thread
		for (int i = 0; i < 20; i++) {
			// getFiles() is read 20 times, 50 ms apart, and must hold the root's two entries each
			// time.
			assertEquals(2, cloud.cloudInterface.getFiles().size());
			Thread.sleep(50);
		}
		until(() -> rows().equals("[inner.txt]"));
		// Entering a folder puts its name in the title, and back returns to the root listing.
		assertEquals("docs", home.getTitle().toString());
		home.onBackPressed();
		until(() -> rows().equals("[docs, a.txt]"));

		// open: download into the temp folder, then view
		shadowOf(home).clearNextStartedActivities();
		// Tapping a file downloads it and starts an ACTION_VIEW intent whose data path is the
		// downloaded copy.
		tap(cloud.dir_listview, "a.txt");
		until(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(String.valueOf(view), Intent.ACTION_VIEW, view.getAction());
		assertEquals("hello", AppHost.read(new File(view.getData().getPath())));
		// "hello" is 5 bytes, so the progress label ends at 5/5.
		assertEquals("5/5", cloud.lab_message.getText().toString());

		// download: copy in the drive, paste in local storage
		longPress(cloud.dir_listview, "a.txt");
		// Context-menu id 101 is copy; the steps below show 102 cutting, 103 deleting and 104
		// renaming.
		menu(cloud.grid_dir_menu, 101);
		leftMenu(home, 203);
		// Row 203 opens the folder pager, whose first page is the local list; it shows the paste
		// bar because copy_list is not empty.
		LocalFileManagerFragment folder = (LocalFileManagerFragment) ((FolderViewPagerFragment) content()).mAdapter.getItem(0);
		assertEquals(View.VISIBLE, folder.pastinfo_layout.getVisibility());
		folder.pasteLayout.performClick();
		// Paste is finished when copy_list empties; the drive's a.txt must still exist, since this
		// was a copy.
		until(() -> ResourceManager.copy_list.isEmpty());
		assertEquals("hello", AppHost.read(new File(local, "a.txt")));
		assertTrue(new File(drive, "a.txt").exists());

		// upload: copy in local storage, paste into the drive (now signed in)
		folder.longListener.onItemLongClick(folder.dir_listview, null, folder.arraylist.indexOf(new File(local, "up.txt")), 0);
		menu(folder.grid_dir_menu, 101);
		openDriveList();
		// No signIn() this time, as the drive is still signed in.
		tap(cloud.dir_listview, cloud.arrayList.get(row).name);
		until(() -> rows().equals("[docs, a.txt]"));
		assertEquals(View.VISIBLE, cloud.pastinfo_layout.getVisibility());
		cloud.pasteLayout.performClick();
		until(() -> rows().equals("[docs, a.txt, up.txt]"));
		assertEquals("uploaded", AppHost.read(new File(drive, "up.txt")));
		assertTrue(new File(local, "up.txt").exists());

		longPress(cloud.dir_listview, "up.txt");
		menu(cloud.grid_dir_menu, 104);
		// The rename dialog is answered with up2.txt through UiDrive; the listing then shows
		// up2.txt in place of up.txt.
		answer("up2.txt");
		until(() -> rows().equals("[docs, a.txt, up2.txt]"));
		assertEquals("uploaded", AppHost.read(new File(drive, "up2.txt")));

		// copy a.txt and cut up2.txt into docs
		longPress(cloud.dir_listview, "a.txt");
		menu(cloud.grid_dir_menu, 101);
		tap(cloud.dir_listview, "docs");
		until(() -> rows().equals("[inner.txt]"));
		cloud.pasteLayout.performClick();
		until(() -> rows().equals("[a.txt, inner.txt]"));
		home.onBackPressed();
		// startsWith, because the root now holds up2.txt beside docs and a.txt.
		until(() -> rows().startsWith("[docs"));
		longPress(cloud.dir_listview, "up2.txt");
		menu(cloud.grid_dir_menu, 102);
		tap(cloud.dir_listview, "docs");
		until(() -> rows().equals("[a.txt, inner.txt]"));
		cloud.pasteLayout.performClick();
		until(() -> rows().equals("[a.txt, inner.txt, up2.txt]"));
		assertEquals("hello", AppHost.read(new File(drive, "docs/a.txt")));
		assertEquals("hello", AppHost.read(new File(drive, "a.txt")));
		assertEquals("uploaded", AppHost.read(new File(drive, "docs/up2.txt")));
		// Cut removes up2.txt from the root, while the copied a.txt stays in both places.
		assertFalse(new File(drive, "up2.txt").exists());

		longPress(cloud.dir_listview, "inner.txt");
		menu(cloud.grid_dir_menu, 103);
		// The delete confirmation is answered with no text.
		answer(null);
		until(() -> rows().equals("[a.txt, up2.txt]"));
		assertFalse(new File(drive, "docs/inner.txt").exists());

		// Options-menu item 304 opens the new-folder dialog.
		shadowOf(home).clickMenuItem(304);
		answer("new");
		until(() -> rows().equals("[new, a.txt, up2.txt]"));
		assertTrue(new File(drive, "docs/new").isDirectory());
		// the drive refuses a second folder of the same name and the screen says so
		shadowOf(home).clickMenuItem(304);
		// The returned create dialog is kept so the wait ends when a different dialog, the failure
		// message, becomes the latest.
		AlertDialog create = answer("new");
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != create);
		assertEquals(home.getString(R.string.create_folder_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// log out: back to the drive list, long-press the row, "logout" in its menu
		CloudInterface signedIn = cloud.cloudInterface;
		home.onBackPressed();
		until(() -> rows().startsWith("[docs"));
		home.onBackPressed();
		until(() -> cloud.arrayList.size() == 7);
		longPress(cloud.dir_listview, cloud.arrayList.get(row).name);
		// Context item 100 is logout.
		cloud.onContextItemSelected(new RoboMenuItem(100));
		assertEquals(home.getString(R.string.logout_succ), ShadowToast.getTextOfLatestToast());
		until(() -> !signedIn.isLogin());
		forgetDrives();
		// A fresh singleton from the drive's static instance(Context) must not be signed in, so
		// logout also clears what a new start would read.
		CloudInterface restarted = (CloudInterface) Class.forName("com.velvatra.cloud.Cloud" + DRIVES[row])
				.getMethod("instance", Context.class).invoke(null, home);
		assertFalse(restarted.isLogin());
	}

	@Test
	public void aPictureRowShowsAThumbnailMadeFromThePicture() throws Exception {
		// 300x200 gives the 3:2 shape the check below looks for.
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(new File(drive, "p.png"));
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		openDriveList();
		tap(cloud.dir_listview, cloud.arrayList.get(row).name);
		signIn();
		until(() -> rows().equals("[docs, a.txt, p.png]"));
		// Every bind of the row starts its own fetch into one shared cache file, and a bind that
		// meets that file half-written keeps its icon; so the row is drawn afresh now and then and
		// each drawing is watched. The generic photo icon is square, the thumbnail keeps 3:2.
		final List<ImageView> drawn = new ArrayList<>();
		// Counts polls, so a new row view is bound only on every tenth one.
		final int[] polls = {0};
		until(() -> {
			if (polls[0]++ % 10 == 0) {
				try {
					drawn.add((ImageView) cloud.dir_listview.getAdapter()
							.getView(position("p.png"), null, cloud.dir_listview).findViewById(R.id.app_icon));
				} catch (RuntimeException halfWritten) {
					// Robolectric's decoder throws on a cut PNG, where Android's gives null
				}
			}
			for (ImageView icon : drawn) {
				Drawable d = icon.getDrawable();
				Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
				// 3:2 check with 3 pixels of slack: 300x200 gives 600 - 600 = 0, while a square of
				// side s gives 2s - 3s, off by s.
				if (b != null && Math.abs(b.getWidth() * 2 - b.getHeight() * 3) <= 3)
					return true;
			}
			return false;
		});
		// once the fetches are done, none holds its file open
		AppHost.settle(1000);
		Thread.sleep(500);
		String temp = new File(ResourceManager.TEMP_PATH).getCanonicalPath();
		// /proc/self/fd holds one symbolic link per open descriptor of this process, pointing at
		// its target; this relies on a Linux host.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			String target;
			try {
				target = Files.readSymbolicLink(fd.toPath()).toString();
			} catch (IOException closedMeanwhile) {
				continue;
			}
			// No open descriptor may point into TEMP_PATH or at a .thumbnail path.
			assertFalse(target, target.startsWith(temp) || target.contains(".thumbnail"));
		}
	}

	/** The drives' singletons, dropped as when the app starts again. */
	private static void forgetDrives() throws Exception {
		// Names come from DRIVES, so every drive class is reset whatever the current parameter.
		for (String c : DRIVES) {
			ReflectionHelpers.setStaticField(Class.forName("com.velvatra.cloud.Cloud" + c), "_instance", null);
		}
	}

	private void signIn() throws Exception {
		if (signIn != null) {
			Intent started;
			// A positive code means the sign-in was started for a result, which must carry that
			// code.
			if (request > 0) {
				ShadowActivity.IntentForResult r = shadowOf(home).getNextStartedActivityForResult();
				assertEquals(request, r.requestCode);
				started = r.intent;
			} else {
				started = shadowOf(home).getNextStartedActivity();
			}
			assertEquals(signIn.getName(), started.getComponent().getClassName());
			// HomeActivity is paused while the sign-in screen runs; its result is delivered to
			// home before it resumes.
			controller.pause();
			Activity screen = Robolectric.buildActivity(signIn, started).setup().get();
			if (request > 0) {
				shadowOf(home).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
			}
			controller.resume();
		}
	}

	private void openDriveList() {
		leftMenu(home, 205);
		cloud = (CloudFragment) content();
	}

	private Object content() {
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Row names as a list string, for example "[docs, a.txt]", the form the waits compare.
	 */
	private String rows() {
		List<String> names = new ArrayList<String>();
		for (CloudFile f : cloud.arrayList) {
			names.add(f.name);
		}
		return names.toString();
	}

	private int position(String name) {
		for (int i = 0; i < cloud.arrayList.size(); i++) {
			if (cloud.arrayList.get(i).name.equals(name)) {
				return i;
			}
		}
		// Failing with the current rows shows what the list held when a name is missing.
		throw new AssertionError(name + " not in " + rows());
	}

	private void tap(AdapterView<?> list, String name) {
		// performItemClick with a null view runs the list's click listener for that position.
		list.performItemClick(null, position(name), 0);
	}

	private void longPress(AdapterView<?> list, String name) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position(name), 0);
	}

}
