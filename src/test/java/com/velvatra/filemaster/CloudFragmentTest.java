package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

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

/** Each drive of the cloud screen (left menu 205), driven from its row as a user does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CloudFragmentTest {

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

	private static final String[] DRIVES = { "Dropbox", "SkyDrive", "GoogleDrive", "Box", "SybeDor", "Baidu", "SinaVD" };
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final int row;
	private final String folderName;
	private final Class<? extends Activity> signIn;
	private final int request;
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
		System.setProperty("filemaster.cloud.root", tmp.newFolder("drives").getPath());
		drive = new File(System.getProperty("filemaster.cloud.root"), folderName);
		AppHost.write(new File(drive, "docs/inner.txt"), "inner");
		AppHost.write(new File(drive, "a.txt"), "hello");
		local = AppHost.freshStorage();
		AppHost.write(new File(local, "up.txt"), "uploaded");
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
		assertEquals(7, cloud.arrayList.size());
		tap(cloud.dir_listview, cloud.arrayList.get(row).name);
		signIn();
		until(() -> rows().equals("[docs, a.txt]"));

		tap(cloud.dir_listview, "docs");
		until(() -> rows().equals("[inner.txt]"));
		assertEquals("docs", home.getTitle().toString());
		home.onBackPressed();
		until(() -> rows().equals("[docs, a.txt]"));

		// open: download into the temp folder, then view
		shadowOf(home).clearNextStartedActivities();
		tap(cloud.dir_listview, "a.txt");
		until(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(String.valueOf(view), Intent.ACTION_VIEW, view.getAction());
		assertEquals("hello", read(new File(view.getData().getPath())));
		assertEquals("5/5", cloud.lab_message.getText().toString());

		// download: copy in the drive, paste in local storage
		longPress(cloud.dir_listview, "a.txt");
		menu(cloud.grid_dir_menu, 101);
		leftMenu(203);
		LocalFileManagerFragment folder = (LocalFileManagerFragment) ((FolderViewPagerFragment) content()).mAdapter.getItem(0);
		assertEquals(View.VISIBLE, folder.pastinfo_layout.getVisibility());
		folder.pasteLayout.performClick();
		until(() -> ResourceManager.copy_list.isEmpty());
		assertEquals("hello", read(new File(local, "a.txt")));
		assertTrue(new File(drive, "a.txt").exists());

		// upload: copy in local storage, paste into the drive (now signed in)
		folder.longListener.onItemLongClick(folder.dir_listview, null, folder.arraylist.indexOf(new File(local, "up.txt")), 0);
		menu(folder.grid_dir_menu, 101);
		openDriveList();
		tap(cloud.dir_listview, cloud.arrayList.get(row).name);
		until(() -> rows().equals("[docs, a.txt]"));
		assertEquals(View.VISIBLE, cloud.pastinfo_layout.getVisibility());
		cloud.pasteLayout.performClick();
		until(() -> rows().equals("[docs, a.txt, up.txt]"));
		assertEquals("uploaded", read(new File(drive, "up.txt")));
		assertTrue(new File(local, "up.txt").exists());

		longPress(cloud.dir_listview, "up.txt");
		menu(cloud.grid_dir_menu, 104);
		answer("up2.txt");
		until(() -> rows().equals("[docs, a.txt, up2.txt]"));
		assertEquals("uploaded", read(new File(drive, "up2.txt")));

		// copy a.txt and cut up2.txt into docs
		longPress(cloud.dir_listview, "a.txt");
		menu(cloud.grid_dir_menu, 101);
		tap(cloud.dir_listview, "docs");
		until(() -> rows().equals("[inner.txt]"));
		cloud.pasteLayout.performClick();
		until(() -> rows().equals("[a.txt, inner.txt]"));
		home.onBackPressed();
		until(() -> rows().startsWith("[docs"));
		longPress(cloud.dir_listview, "up2.txt");
		menu(cloud.grid_dir_menu, 102);
		tap(cloud.dir_listview, "docs");
		until(() -> rows().equals("[a.txt, inner.txt]"));
		cloud.pasteLayout.performClick();
		until(() -> rows().equals("[a.txt, inner.txt, up2.txt]"));
		assertEquals("hello", read(new File(drive, "docs/a.txt")));
		assertEquals("hello", read(new File(drive, "a.txt")));
		assertEquals("uploaded", read(new File(drive, "docs/up2.txt")));
		assertFalse(new File(drive, "up2.txt").exists());

		longPress(cloud.dir_listview, "inner.txt");
		menu(cloud.grid_dir_menu, 103);
		answer(null);
		until(() -> rows().equals("[a.txt, up2.txt]"));
		assertFalse(new File(drive, "docs/inner.txt").exists());

		shadowOf(home).clickMenuItem(304);
		answer("new");
		until(() -> rows().equals("[new, a.txt, up2.txt]"));
		assertTrue(new File(drive, "docs/new").isDirectory());
		// the drive refuses a second folder of the same name and the screen says so
		shadowOf(home).clickMenuItem(304);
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
		cloud.onContextItemSelected(new RoboMenuItem(100));
		assertEquals(home.getString(R.string.logout_succ), ShadowToast.getTextOfLatestToast());
		until(() -> !signedIn.isLogin());
		forgetDrives();
		CloudInterface restarted = (CloudInterface) Class.forName("com.velvatra.cloud.Cloud" + DRIVES[row])
				.getMethod("instance", Context.class).invoke(null, home);
		assertFalse(restarted.isLogin());
	}

	/** The drives' singletons, dropped as when the app starts again. */
	private static void forgetDrives() throws Exception {
		for (String c : DRIVES) {
			java.lang.reflect.Field f = Class.forName("com.velvatra.cloud.Cloud" + c).getDeclaredField("_instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	private void signIn() throws Exception {
		if (signIn != null) {
			Intent started;
			if (request > 0) {
				ShadowActivity.IntentForResult r = shadowOf(home).getNextStartedActivityForResult();
				assertEquals(request, r.requestCode);
				started = r.intent;
			} else {
				started = shadowOf(home).getNextStartedActivity();
			}
			assertEquals(signIn.getName(), started.getComponent().getClassName());
			controller.pause();
			Activity screen = Robolectric.buildActivity(signIn, started).setup().get();
			if (request > 0) {
				shadowOf(home).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
			}
			controller.resume();
		}
	}

	/** Opens the sliding menu and taps the row with the given id. */
	private void leftMenu(int id) {
		home.openleftmenu();
		AppHost.idle(1000);
		LeftMenuFragment menu = (LeftMenuFragment) home.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		menu(menu.left_menuList, id);
		AppHost.idle(2000);
	}

	private void openDriveList() {
		leftMenu(205);
		cloud = (CloudFragment) content();
	}

	private Object content() {
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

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
		throw new AssertionError(name + " not in " + rows());
	}

	private void tap(AdapterView<?> list, String name) {
		list.performItemClick(null, position(name), 0);
	}

	private void longPress(AdapterView<?> list, String name) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position(name), 0);
	}

	private static void menu(AdapterView<?> bar, int id) {
		for (int i = 0; i < bar.getAdapter().getCount(); i++) {
			if (bar.getAdapter().getItemId(i) == id) {
				bar.performItemClick(null, i, id);
				return;
			}
		}
		throw new AssertionError("no menu item " + id);
	}

	/** Types the name (if any) into the latest dialog and presses its OK button. */
	private static AlertDialog answer(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (name != null) {
			((EditText) dialog.findViewById(R.id.name_txt)).setText(name);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	private static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			AppHost.idle(100);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
