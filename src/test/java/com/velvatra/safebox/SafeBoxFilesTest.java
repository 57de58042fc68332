package com.velvatra.safebox;

import static com.velvatra.safebox.BoxHost.next;
import static com.velvatra.safebox.BoxHost.row;
import static com.velvatra.safebox.BoxHost.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.common.DB;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.SafeBoxFile;
import com.velvatra.common.SafeBoxUtils;
import com.velvatra.common.Util;
import com.velvatra.filemaster.ChooseFilesActivity;
import com.velvatra.filemaster.HomeActivity;
import com.velvatra.filemaster.TxtActivity;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;
import com.velvatra.testsupport.UiDrive;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

/** What the safe box holds: listing, adding by each route, viewing, opening, restoring and deleting. */
@RunWith(RobolectricTestRunner.class)
public class SafeBoxFilesTest {

	private File root, box;

	@Before
	public void setUp() {
		root = BoxHost.lockedBox();
		box = new File(root, ".filemasterBox");
	}

	private static SafeBoxUtils utils() {
		SafeBoxUtils utils = new SafeBoxUtils(RuntimeEnvironment.getApplication());
		utils.setIntoBoxListener(new SafeBoxUtils.IntoBoxListener() {
			public void Progress(long len) {
			}
		});
		return utils;
	}

	/** Hides files by the rename route every live add path takes. */
	private static void hide(File... files) throws Exception {
		for (File f : files)
			utils().Rename_changeFileToBox(f, "");
	}

	private static ArrayList<SafeBoxFile> rows(String parent) {
		ArrayList<SafeBoxFile> list = new ArrayList<SafeBoxFile>();
		DB.instance().queryBoxFiles(list, parent);
		return list;
	}

	/** The box screen for a category, opened from the category home as the user does. */
	private ActivityController<SafeBoxActivity> category(int cell) {
		SafeBoxCategoryActivity home = BoxHost.openBox();
		GridView grid = (GridView) home.findViewById(R.id.box_category_gridview);
		grid.performItemClick(null, cell, grid.getAdapter().getItemId(cell));
		return Robolectric.buildActivity(SafeBoxActivity.class, next(home, SafeBoxActivity.class)).setup();
	}

	private static void assertHidden(File original, String text) throws Exception {
		assertFalse(original.exists());
		File hidden = new File(new File(ResourceManager.BOX_PATH), Util.md5(original.getAbsolutePath()));
		assertEquals(text, AppHost.read(hidden));
	}

	private static View dialogView(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	@Test
	public void categoryHomeOpensACategoryAndTheSettings() {
		SafeBoxCategoryActivity home = BoxHost.openBox();
		GridView grid = (GridView) home.findViewById(R.id.box_category_gridview);
		assertEquals(5, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
		assertEquals(901, next(home, SafeBoxActivity.class).getIntExtra("MenuInfo.BOXCATE_", 0));
		shadowOf(home).clickMenuItem(318);
		next(home, SafeBoxSettingActivity.class);
	}

	@Test
	public void aCategoryListsItsOwnKindAndFoldersAreBrowsedInAllFiles() throws Exception {
		File album = new File(root, "album");
		AppHost.write(new File(album, "b.jpg"), "b");
		hide(AppHost.write(new File(root, "a.jpg"), "a"), AppHost.write(new File(root, "n.txt"), "n"), album);

		SafeBoxActivity pictures = category(0).get();
		ListView list = (ListView) pictures.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(0, row(list, "a.jpg"));
		assertEquals(pictures.getString(R.string.image), pictures.getTitle().toString());

		SafeBoxActivity audio = category(1).get();
		assertEquals(View.VISIBLE, audio.findViewById(R.id.category_null_layout).getVisibility());

		SafeBoxActivity all = category(4).get();
		list = (ListView) all.findViewById(R.id.listview);
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, row(list, "album"), 0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(0, row(list, "b.jpg"));
		all.onBackPressed();
		assertEquals(3, list.getAdapter().getCount());
		assertFalse(all.isFinishing());
	}

	@Test
	public void theFolderViewsMoreMenuMovesAFileIntoTheBox() throws Exception {
		File file = AppHost.write(new File(root, "n.txt"), "note");
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		AppHost.settle(1500);
		ListView list = (ListView) home.findViewById(R.id.dir_listview);
		int pos = row(list, "n.txt");
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, 0);
		ListView more = (ListView) home.findViewById(R.id.more_dir_menu);
		assertEquals(111, more.getAdapter().getItemId(0));
		more.performItemClick(null, 0, 111);
		AppHost.settle(1000);
		assertHidden(file, "note");
		assertEquals(2, rows("").get(0).encrypt);
		assertEquals(-1, row(list, "n.txt"));
	}

	@Test
	public void theBoxsAddButtonChoosesFilesThatThenStandInTheBox() throws Exception {
		File file = AppHost.write(new File(root, "n.txt"), "note");
		ActivityController<SafeBoxActivity> all = category(4);
		all.get().findViewById(R.id.input_layout).performClick();
		Intent choose = next(all.get(), ChooseFilesActivity.class);
		assertTrue(choose.getBooleanExtra("SAFEBOX", false));
		ChooseFilesActivity chooser = start(ChooseFilesActivity.class, choose);
		ListView list = (ListView) chooser.findViewById(R.id.listview);
		list.getChildAt(row(list, "n.txt")).findViewById(R.id.select_layout).performClick();
		chooser.findViewById(R.id.sendto_layout).performClick();
		AppHost.settle(1000);
		assertTrue(chooser.isFinishing());
		assertHidden(file, "note");
		all.pause().resume();
		assertEquals(0, row((ListView) all.get().findViewById(R.id.listview), "n.txt"));
	}

	@Test
	public void picturesAddedFromThePhotoPickerLeaveIt() throws Exception {
		File a = AppHost.write(new File(root, "DCIM/a.jpg"), "a");
		File b = AppHost.write(new File(root, "DCIM/b.jpg"), "b");
		ActivityController<SafeBoxActivity> pictures = category(0);
		ResourceManager.picture_list.clear();
		ResourceManager.picture_list.addAll(Arrays.asList(a, b)); // as the media load leaves it
		ChooseFilesActivity chooser = photoPicker(pictures.get());
		ListView list = (ListView) chooser.findViewById(R.id.listview);
		list.getChildAt(row(list, "a.jpg")).findViewById(R.id.select_layout).performClick();
		chooser.findViewById(R.id.sendto_layout).performClick();
		AppHost.settle(1000);
		assertHidden(a, "a");
		list = (ListView) photoPicker(pictures.get()).findViewById(R.id.listview);
		assertEquals(-1, row(list, "a.jpg"));
		assertEquals(0, row(list, "b.jpg"));
	}

	/** The pictures screen's add button, then "Photos" in its dialog. */
	private static ChooseFilesActivity photoPicker(SafeBoxActivity pictures) {
		pictures.findViewById(R.id.input_layout).performClick();
		dialogView(R.id.box_choose_layout00).performClick();
		return start(ChooseFilesActivity.class, next(pictures, ChooseFilesActivity.class));
	}

	@Test
	public void anEmptyMusicListIsLoadedOnceAndShownEmpty() {
		ResourceManager.music_list.clear();
		SafeBoxSelectFileActivity select = start(SafeBoxSelectFileActivity.class, new Intent().putExtra("MenuInfo.BOXCATE_", 902));
		AppHost.settle(1000);
		assertEquals(0, ((ListView) select.findViewById(R.id.listview)).getCount());
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());
	}

	@Test
	public void theSelectScreenEncryptsEachByteIntoTheBox() throws Exception {
		File pics = new File(root, "pics");
		File file = AppHost.write(new File(pics, "a.jpg"), "\u0001AZ");
		Intent intent = new Intent().putExtra("MenuInfo.BOXCATE_", 905).putExtra("DIRPATH", pics.getPath());
		SafeBoxSelectFileActivity select = start(SafeBoxSelectFileActivity.class, intent);
		ListView list = (ListView) select.findViewById(R.id.listview);
		list.getChildAt(row(list, "a.jpg")).findViewById(R.id.select_icon).performClick();
		select.findViewById(R.id.bottomLayout).performClick();
		AppHost.settle(1000);
		assertFalse(file.exists());
		byte[] hidden = Files.readAllBytes(new File(box, Util.md5(file.getPath())).toPath());
		assertArrayEquals(new byte[] { 0x68, (byte) 0xa8, (byte) 0xc1 }, hidden);
		assertEquals(1, rows("").get(0).encrypt);
	}

	@Test
	public void aPhotoFromTheCameraGoesIntoTheBox() throws Exception {
		ActivityController<SafeBoxActivity> pictures = category(0);
		pictures.get().findViewById(R.id.input_layout).performClick();
		dialogView(R.id.box_choose_layout01).performClick();
		Intent capture = shadowOf(pictures.get()).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		AppHost.write(photo, "jpeg");
		shadowOf(pictures.get()).receiveResult(capture, Activity.RESULT_OK, null);
		AppHost.settle(1000);
		assertHidden(photo, "jpeg");
		assertEquals(0, row((ListView) pictures.get().findViewById(R.id.listview), photo.getName()));
	}

	/** The recorder and the video camera hand back a media row whose _data column is the file. */
	private void capture(int cell, String action, File file) throws Exception {
		ActivityController<SafeBoxActivity> screen = category(cell);
		screen.get().findViewById(R.id.input_layout).performClick();
		dialogView(R.id.box_choose_layout01).performClick();
		Intent request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		assertEquals(action, request.getAction());
		Uri uri = Uri.parse("content://capture.test/media/7");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns._ID));
		cursor.setResults(new Object[][] { { file.getPath(), 7 } });
		shadowOf(screen.get().getContentResolver()).setCursor(uri, cursor);
		shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
		AppHost.settle(1000);
		assertHidden(file, "media");
		assertEquals(0, row((ListView) screen.get().findViewById(R.id.listview), file.getName()));
	}

	@Test
	public void aRecordingGoesIntoTheBox() throws Exception {
		capture(1, MediaStore.Audio.Media.RECORD_SOUND_ACTION, AppHost.write(new File(root, "Sounds/r.mp3"), "media"));
	}

	@Test
	public void aVideoFromTheCameraGoesIntoTheBox() throws Exception {
		capture(2, MediaStore.ACTION_VIDEO_CAPTURE, AppHost.write(new File(root, "DCIM/v.mp4"), "media"));
	}

	@Test
	public void aPictureIsDecryptedIntoTheViewer() throws Exception {
		File photo = AppHost.write(new File(root, "pics/a.jpg"), "pixels");
		utils().changeFileToBox(photo, "");
		SafeBoxActivity pictures = category(0).get();
		ListView list = (ListView) pictures.findViewById(R.id.listview);
		list.performItemClick(null, row(list, "a.jpg"), 0);
		ActivityController<SafeBoxImageViewActivity> viewer = Robolectric.buildActivity(
				SafeBoxImageViewActivity.class, next(pictures, SafeBoxImageViewActivity.class)).setup();
		AppHost.settle(1500);
		File shown = new File(box, ".temp_/a.jpg");
		assertEquals("pixels", AppHost.read(shown));
		TextView title = (TextView) viewer.get().getSupportActionBar().getCustomView().findViewById(R.id.title_txt);
		assertTrue(title.getText().toString().startsWith("a.jpg (1/1)"));
		viewer.pause().stop().destroy();
		assertFalse(shown.exists());
	}

	@Test
	public void aTextFileOpensInTheReaderAndIsHiddenAgainOnReturn() throws Exception {
		File note = AppHost.write(new File(root, "docs/n.txt"), "note");
		hide(note);
		ActivityController<SafeBoxActivity> all = category(4);
		ListView list = (ListView) all.get().findViewById(R.id.listview);
		list.performItemClick(null, row(list, "n.txt"), 0);
		AppHost.settle(1000);
		next(all.get(), TxtActivity.class);
		assertEquals(new File(box, "n.txt").getPath(), TxtActivity.txt_path);
		assertEquals("note", AppHost.read(new File(TxtActivity.txt_path)));
		all.pause().resume();
		assertFalse(new File(box, "n.txt").exists());
		assertHidden(note, "note");
	}

	@Test
	public void restoreReturnsFilesEvenToAFolderThatIsGone() throws Exception {
		File kept = AppHost.write(new File(root, "docs/a.txt"), "a");
		File gone = AppHost.write(new File(root, "old/b.txt"), "b");
		hide(kept, gone);
		new File(root, "old").delete();
		SafeBoxActivity all = category(4).get();
		shadowOf(all).clickMenuItem(315);
		all.findViewById(R.id.restore_layout).performClick();
		AppHost.settle(1000);
		assertEquals("a", AppHost.read(kept));
		assertEquals("b", AppHost.read(gone));
		assertEquals(0, rows("").size());
		assertEquals(View.VISIBLE, all.findViewById(R.id.category_null_layout).getVisibility());
	}

	@Test
	public void deleteRemovesAFileFromTheBoxForGood() throws Exception {
		File note = AppHost.write(new File(root, "n.txt"), "note");
		hide(note);
		SafeBoxActivity all = category(4).get();
		ListView list = (ListView) all.findViewById(R.id.listview);
		all.onItemLongClick(list, null, row(list, "n.txt"), 0);
		all.findViewById(R.id.delete_layout).performClick();
		UiDrive.ok();
		assertEquals(0, rows("").size());
		assertFalse(new File(box, Util.md5(note.getPath())).exists());
		assertFalse(note.exists());
	}
}
