/*
 * Robolectric tests that start the app as a phone does. HomeJobs.splash() sends a first start to
 * Whatsnew and later starts straight to HomeActivity. Each screen in a table is built with setup()
 * and checked for one view id or preference key from its layout. Each left-menu row of
 * HomeActivity is driven through UiDrive and checked for the fragment it puts in the content frame
 * or the activity it starts. setUp gives each test a new storage root holding a text file and a
 * picture, network setup and registered storage stats. tearDown stops transfers and clears the
 * CloudGoogleDrive singleton so the next test builds its own.
 */
package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.support.v4.app.Fragment;
import android.util.Base64;

import com.velvatra.cloud.CloudGoogleDrive;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.SafeBoxFile;
import com.velvatra.filemasterlocal.R;
import com.velvatra.safebox.SafeBoxActivity;
import com.velvatra.safebox.SafeBoxCategoryActivity;
import com.velvatra.safebox.SafeBoxImageViewActivity;
import com.velvatra.safebox.SafeBoxLosePasswordActivity;
import com.velvatra.safebox.SafeBoxPassWordActivity;
import com.velvatra.safebox.SafeBoxSelectFileActivity;
import com.velvatra.safebox.SafeBoxSetPasswordActivity;
import com.velvatra.safebox.SafeBoxSetQuestionandAnswerActivity;
import com.velvatra.safebox.SafeBoxSettingActivity;
import com.velvatra.testsupport.AppHost;
import com.velvatra.testsupport.UiDrive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The start, every screen of the manifest and every row of the left menu open as on a phone. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

	/**
	 * Base64 text of a PNG picture; setUp decodes it with Base64.DEFAULT and writes the bytes to
	 * photo.png, which both image viewer screens are later given.
	 */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGMwaHgARwzEcQB/UhkB0T3jXgAAAABJRU5ErkJggg==";

	/**
	 * Storage root, replaced before every test; the fixture files and the paths handed to screens
	 * are built under it.
	 */
	private File root;

	@Before
	public void setUp() throws Exception {
		root = AppHost.freshStorage();
		AppHost.write(new File(root, "Documents/notes.txt"), "first line\nsecond line\n");
		FileOutputStream out = new FileOutputStream(new File(root, "photo.png"));
		// The decoded bytes go to photo.png unchanged, and the stream is closed before any screen
		// can read the file.
		out.write(Base64.decode(PNG, Base64.DEFAULT));
		out.close();
		AppHost.loopbackWifi();
		// the phone's storage reports its size (analysis shares are parts of it)
		ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);
	}

	@After
	public void tearDown() throws Exception {
		AppHost.stopTransfers();
		// the cloud screen made the Drive client with this test's HomeActivity as its context
		ReflectionHelpers.setStaticField(CloudGoogleDrive.class, "_instance", null);
	}

	/**
	 * The splash's choice is read from the intent HomeJobs.splash() returns, without starting a
	 * splash activity.
	 */
	@Test
	public void firstStartShowsWhatsnewThenHomeAndLaterStartsGoStraightHome() throws Exception {
		Intent next = HomeJobs.splash();
		assertEquals(Whatsnew.class.getName(), next.getComponent().getClassName());
		Activity whatsnew = Robolectric.buildActivity(Whatsnew.class, next).setup().get();
		// Pressing whatsnew_start must both start HomeActivity and finish Whatsnew.
		whatsnew.findViewById(R.id.whatsnew_start).performClick();
		assertEquals(HomeActivity.class.getName(),
				shadowOf(whatsnew).getNextStartedActivity().getComponent().getClassName());
		assertTrue(whatsnew.isFinishing());

		// Second splash() call, made after the Whatsnew flow, now routes straight to HomeActivity.
		assertEquals(HomeActivity.class.getName(), HomeJobs.splash().getComponent().getClassName());
	}

	/**
	 * A screen counts as open when the id or key beside it is found after setup and 500 ms of
	 * idling; a HomeActivity runs throughout and is torn down at the end.
	 */
	@Test
	public void everyScreenOpensWithItsLayout() throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		File photo = new File(root, "photo.png");
		// The intent built for TxtActivity below carries no extras, so the file path and title go
		// through these static fields and must be set before the screen is built.
		TxtActivity.txt_path = new File(root, "Documents/notes.txt").getAbsolutePath();
		TxtActivity.txt_title = "notes.txt";
		// ImageViewActivity gets this one-item list as the serializable "data" extra, with "id" 0
		// matching its only entry.
		ArrayList<OFile> pictures = new ArrayList<OFile>();
		pictures.add(new OFile(photo));
		// a picture the safe box holds unencrypted (kept under its own name in the box folder)
		File boxed = new File(ResourceManager.ExternalStoragepaths.get(0) + "/.filemasterBox/photo.png");
		// A new storage root may lack the box folder, so it is created first; Files.copy without
		// REPLACE_EXISTING throws if the target already exists.
		boxed.getParentFile().mkdirs();
		java.nio.file.Files.copy(photo.toPath(), boxed.toPath());
		// Entry for SafeBoxImageViewActivity, which reads its pictures from the static paths list
		// rather than from the intent; encrypt 0 matches the plain copy made above.
		SafeBoxFile boxPicture = new SafeBoxFile();
		boxPicture.path = photo.getAbsolutePath();
		boxPicture.name = photo.getName();
		boxPicture.encrypt = 0;
		// paths is static and outlives a test, so it is cleared before the single entry is added;
		// "id" 0 below then selects that entry.
		SafeBoxImageViewActivity.paths.clear();
		SafeBoxImageViewActivity.paths.add(boxPicture);

		// Each row pairs an intent with proof that its layout loaded: an Integer view id, or a
		// String preference key for the two PreferenceActivity screens.
		Object[][] screens = {
				{ open(HoneyActivity.class), R.id.honey_get },
				{ open(FileSearchActivity.class), R.id.result_txt },
				{ open(TxtActivity.class), R.id.control_layout },
				{ open(ImageViewActivity.class).putExtra("id", 0).putExtra("data", (Serializable) pictures),
						R.id.viewPager },
				{ open(MyPreferenceActivity.class), "KEY_LOCALNAME" },
				{ open(MyPreference_TabSettingActivity.class), "KEY_SHOW_ROOT" },
				{ open(SDCardAnalysis_Activity.class), R.id.bottom_view },
				{ open(CacheCleanActivity.class), R.id.memorylayout00 },
				{ open(ChooseAppsActivity.class), R.id.box_path_txt },
				{ picker(ChooseFilesActivity.class).putExtra("SAFEBOX", false), R.id.box_path_txt },
				{ open(FileTransferTaskActivity.class), R.id.filetransfertask_content },
				{ open(CreateApSuccActivity.class), R.id.createap_name },
				{ open(ThanksActivity.class), R.id.content_txt },
				{ open(SafeBoxPassWordActivity.class), R.id.box_keyboardlock_layout },
				{ open(SafeBoxSetPasswordActivity.class), R.id.box_setpasswordpro_txt },
				{ open(SafeBoxSetQuestionandAnswerActivity.class), R.id.box_resetpassword_question_lab },
				{ open(SafeBoxLosePasswordActivity.class), R.id.box_resetpassword_question_txt },
				{ open(SafeBoxCategoryActivity.class), R.id.box_category_gridview },
				{ open(SafeBoxActivity.class).putExtra("MenuInfo.BOXCATE_", 901), R.id.input_layout },
				{ picker(SafeBoxSelectFileActivity.class), R.id.box_path_txt },
				{ open(SafeBoxImageViewActivity.class).putExtra("id", 0), R.id.viewPager },
				{ open(SafeBoxSettingActivity.class), R.id.settinglistview }, };
		for (Object[] screen : screens) {
			Intent intent = (Intent) screen[0];
			// The class is looked up from the intent's component, so one loop builds every screen
			// with its own extras.
			Activity a = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			// Idles 500 ms through AppHost between setup and the check, for work the screen starts
			// while being set up.
			AppHost.idle(500);
			// The simple class name is the assertion message, so a failure names the screen.
			String name = a.getClass().getSimpleName();
			// A String marks a preference key, looked up with findPreference on the
			// PreferenceActivity; anything else is unboxed as a layout id.
			if (screen[1] instanceof String) {
				assertNotNull(name, ((PreferenceActivity) a).findPreference((String) screen[1]));
			} else {
				assertNotNull(name, a.findViewById((Integer) screen[1]));
			}
		}
		// the purchase screen has no layout: it asks the store stand-in, which answers unpaid
		RemoveAdsActivity purchase = Robolectric.setupActivity(RemoveAdsActivity.class);
		// The screen finishes during setup and stores 0 under KEY_PURCHASED; had nothing been
		// written, the -1 default would come back and fail the check.
		assertTrue(purchase.isFinishing());
		assertEquals(0, purchase.getSharedPreferences("KEY_PURCHASED", 0).getInt("KEY_PURCHASED", -1));
		// Tears down the HomeActivity built at the start of the test.
		home.pause().stop().destroy();
	}

	/**
	 * Each row holds a left-menu id, then the fragment or activity it opens, then the title string
	 * expected in the action bar (0 for activities, where it is not read). The four media rows add
	 * a fourth element, the frag_type the LocalFileManagerFragment must carry.
	 */
	@Test
	public void everyLeftMenuRowOpensItsScreen() throws Exception {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		shadowOf(home).getNextStartedActivity(); // HoneyActivity, as the companion app is missing
		Object[][] rows = {
				{ 216, AppManagerPagerFragment.class, R.string.menu_appmanager },
				{ 217, LocalFileManagerFragment.class, R.string.menu_pictureview, 101 },
				{ 218, LocalFileManagerFragment.class, R.string.menu_videoview, 102 },
				{ 219, LocalFileManagerFragment.class, R.string.menu_musicview, 103 },
				{ 220, LocalFileManagerFragment.class, R.string.menu_documentview, 104 },
				{ 207, HttpTransferFragment.class, R.string.menu_wifi },
				{ 206, FileTransferFragment.class, R.string.menu_tranfor },
				{ 205, CloudFragment.class, R.string.menu_cloud },
				{ 204, SmbFileFragment.class, R.string.menu_samba },
				{ 212, RecycleBinFragment.class, R.string.menu_recyclebox },
				{ 203, FolderViewPagerFragment.class, R.string.menu_folderview },
				{ 208, SafeBoxPassWordActivity.class, 0 },
				{ 210, CacheCleanActivity.class, 0 },
				{ 213, SDCardAnalysis_Activity.class, 0 }, };
		for (int i = 0; i < rows.length; i++) {
			int id = (Integer) rows[i][0];
			UiDrive.leftMenu(home, id);
			// Fragment rows are checked in place in the content frame; activity rows through the
			// next intent HomeActivity started.
			if (!Activity.class.isAssignableFrom((Class<?>) rows[i][1])) {
				Fragment content = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
				assertEquals(String.valueOf(id), rows[i][1], content.getClass());
				assertEquals(home.getString((Integer) rows[i][2]), home.getSupportActionBar().getTitle());
				// A non-null view shows the fragment got as far as creating its layout.
				assertNotNull(content.getView());
				// Only rows with a fourth element carry a frag_type; row 217, for example, must
				// give 101.
				if (rows[i].length > 3) {
					assertEquals(rows[i][3], ((CommonFragment) content).frag_type);
				}
			} else {
				Intent started = shadowOf(home).getNextStartedActivity();
				assertEquals(((Class<?>) rows[i][1]).getName(), started.getComponent().getClassName());
				// The started intent is fed to a fresh build of that activity, so each target also
				// survives setup with the intent the menu made.
				Robolectric.buildActivity(((Class<?>) rows[i][1]).asSubclass(Activity.class), started).setup();
			}
		}

		// the bottom cell: search, settings, exit
		UiDrive.leftMenuButton(home, R.id.leftmenu_search);
		assertEquals(FileSearchActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		UiDrive.leftMenuButton(home, R.id.leftmenu_setting);
		Intent settings = shadowOf(home).getNextStartedActivity();
		assertEquals(MyPreferenceActivity.class.getName(), settings.getComponent().getClassName());
		// Exit is tapped last because it finishes HomeActivity, after which no other row could be
		// driven.
		UiDrive.leftMenuButton(home, R.id.leftmenu_exitting);
		assertTrue(home.isFinishing());
	}

	/**
	 * Explicit intent on the Robolectric application context; callers chain their extras onto the
	 * returned intent.
	 */
	private static Intent open(Class<?> screen) {
		return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
	}

	/** The file pickers open as the safe box opens them: a category and no folder yet. */
	private static Intent picker(Class<?> screen) {
		// Builds on open(), so the pickers get the same explicit intent plus a category and an
		// empty folder path.
		return open(screen).putExtra("MenuInfo.BOXCATE_", 1102).putExtra("DIRPATH", "");
	}
}
