/*
 * Checks the picture, video, music and document views of LocalFileManagerFragment against a fake
 * media store registered with Robolectric's content resolver. A test writes real files under root
 * with mk, tells the fake store which of them each media table lists, then calls start() and opens
 * a view from the left menu by id. Assertions read the fragment's public fields, such as
 * frag_type, album_list, arraylist and the grid views, directly. Documents come from a storage
 * scan and not from the media store.
 */
package com.velvatra.filemaster;

import static com.velvatra.testsupport.UiDrive.answer;
import static com.velvatra.testsupport.UiDrive.leftMenu;
import static com.velvatra.testsupport.UiDrive.menu;
import static com.velvatra.testsupport.UiDrive.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.media.LocalAlbumInfo;
import com.velvatra.testsupport.AppHost;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class MediaViewsJobsTest extends HomeJobs {

	/**
	 * Shared by every provider that mediaStore registers, so tables set in earlier calls can still
	 * be answered after a later call replaces the registration.
	 */
	private final Map<Uri, File[]> tables = new HashMap<Uri, File[]>();

	/** What the media store answers for this table: one row per file. */
	private void mediaStore(Uri table, File... files) {
		tables.put(table, files);
		// Each call registers a new provider for the media authority; its query reads the shared
		// map, so the last registration answers for all tables.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// Projection, selection and sort order are ignored: every query returns these
				// three columns.
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "duration" });
				// A table never given to mediaStore yields an empty cursor, not null.
				File[] files = tables.containsKey(uri) ? tables.get(uri) : new File[0];
				for (int i = 0; i < files.length; i++)
					c.addRow(new Object[] { i + 1, files[i].getAbsolutePath(), "75000" });
				return c;
			}

			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	private LocalFileManagerFragment media(int menuId) {
		leftMenu(home, menuId);
		// settle lets background loading finish before the fragment's lists are read.
		AppHost.settle(800);
		return (LocalFileManagerFragment) screen();
	}

	private LocalFileManagerFragment albums() throws Exception {
		// Three pictures in two folders: Camera holds p1 and p2 and Pictures holds x, so two
		// albums are expected, with Camera counting 2.
		File p1 = mk(root, "DCIM/Camera/p1.jpg", "1");
		File p2 = mk(root, "DCIM/Camera/p2.jpg", "2");
		File x = mk(root, "Pictures/x.png", "3");
		mediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, p1, p2, x);
		start();
		return media(217);
	}

	private static int album(LocalFileManagerFragment p, String name) {
		// Linear search by displayName that returns -1 when no album has that name; the tests use
		// this to assert that an album is gone.
		for (int i = 0; i < p.album_list.size(); i++)
			if (p.album_list.get(i).displayName.equals(name))
				return i;
		return -1;
	}

	@Test
	public void picturesGroupIntoAlbumsThatOpenAndShowAPicture() throws Exception {
		LocalFileManagerFragment p = albums();
		assertEquals(101, p.frag_type);
		assertEquals(2, p.album_list.size());
		assertEquals(View.VISIBLE, p.top_GridView.getVisibility());
		LocalAlbumInfo camera = p.album_list.get(album(p, "Camera"));
		assertEquals("2", camera.picturecount);
		// albums sort by name or date only
		option(303);
		assertEquals(null, dialog().findViewById(com.velvatra.filemasterlocal.R.id.btn_size_up));
		// Name descending puts Pictures before Camera, so Pictures lands at index 0.
		dialog().findViewById(com.velvatra.filemasterlocal.R.id.btn_name_down).performClick();
		assertEquals(0, album(p, "Pictures"));
		// Opening the Camera album fills arraylist with its two pictures and switches to the
		// picture grid.
		p.top_GridView.performItemClick(null, album(p, "Camera"), 0);
		assertEquals(2, p.arraylist.size());
		assertEquals(View.VISIBLE, p.picture_gridview.getVisibility());
		// Cleared so that the paths handed to ImageViewActivity in this test start out empty.
		ImageViewActivity.paths.clear();
		p.picture_gridview.performItemClick(null, 0, 0);
		assertEquals(ImageViewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Back from the picture grid returns to the album grid instead of leaving the view.
		home.onBackPressed();
		assertEquals(View.VISIBLE, p.top_GridView.getVisibility());
	}

	@Test
	public void renamingAnAlbumMovesItsPictures() throws Exception {
		LocalFileManagerFragment p = albums();
		int i = album(p, "Camera");
		// A long press on an album shows album_layout, which holds the rename and clear actions.
		p.top_GridView.getOnItemLongClickListener().onItemLongClick(p.top_GridView, null, i, 0);
		assertEquals(View.VISIBLE, p.album_layout.getVisibility());
		p.rootView.findViewById(com.velvatra.filemasterlocal.R.id.album_rename_Layout).performClick();
		answer("Holiday");
		AppHost.settle(800);
		// File.list order is unspecified, so names are sorted before comparing; the emptied Camera
		// folder itself stays in place.
		assertEquals(Arrays.asList("p1.jpg", "p2.jpg"), sorted(new File(root, "DCIM/Holiday").list()));
		assertEquals(0, new File(root, "DCIM/Camera").list().length);
		assertTrue(album(p, "Holiday") >= 0);
		assertEquals(-1, album(p, "Camera"));
	}

	@Test
	public void clearingAnAlbumDeletesItsPictures() throws Exception {
		// Created before albums() so that it sits in the Camera folder without being listed in the
		// media store.
		File notPicture = mk(root, "DCIM/Camera/notes.txt", "n");
		LocalFileManagerFragment p = albums();
		int i = album(p, "Camera");
		p.top_GridView.getOnItemLongClickListener().onItemLongClick(p.top_GridView, null, i, 0);
		p.rootView.findViewById(com.velvatra.filemasterlocal.R.id.album_clear_Layout).performClick();
		ok();
		AppHost.settle(800);
		// Only files the store listed are deleted: notes.txt survives, and the album list shrinks
		// from 2 to 1.
		assertEquals(Arrays.asList("notes.txt"), Arrays.asList(new File(root, "DCIM/Camera").list()));
		assertTrue(notPicture.exists());
		assertEquals(1, p.album_list.size());
	}

	@Test
	public void videosListWithTheirLength() throws Exception {
		File v = mk(root, "Movies/v.mp4", "v");
		// a cached thumbnail spares the decoder
		mk(new File(ResourceManager.TEMP_PATH), Util.md5(v.getAbsolutePath()), "t");
		mediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
		start();
		LocalFileManagerFragment p = media(218);
		assertEquals(Arrays.asList(v), p.arraylist);
		// The duration text is keyed by absolute path in the static map.
		assertEquals("01:15", ResourceManager.videoduration_maps.get(v.getAbsolutePath()));
		assertEquals(View.VISIBLE, p.dir_gridview.getVisibility());
		// refresh reads the media store again
		File w = mk(root, "Movies/w.mp4", "w");
		mk(new File(ResourceManager.TEMP_PATH), Util.md5(w.getAbsolutePath()), "t");
		// Replaces the video table's entry so that the refresh sees both files.
		mediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v, w);
		option(306);
		AppHost.settle(800);
		assertEquals(2, p.arraylist.size());
	}

	@Test
	public void musicListsWhatTheMediaStoreKnowsAndStillExists() throws Exception {
		File song = mk(root, "Music/s.mp3", "s");
		// gone.mp3 is listed by the store but never written, so the music view leaves it out
		// because it does not exist.
		mediaStore(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, new File(root, "Music/gone.mp3"));
		start();
		LocalFileManagerFragment p = media(219);
		assertEquals(103, p.frag_type);
		assertEquals(Arrays.asList(song), p.arraylist);
	}

	@Test
	public void documentsAreFoundByTheStorageScan() throws Exception {
		File pdf = mk(root, "Docs/deep/a.pdf", "p");
		File txt = mk(root, "b.txt", "t");
		mk(root, "c.jpg", "x");
		// Runs the storage scan first and settles, so the document view reads finished results;
		// c.jpg is not among the listed documents.
		ResourceManager.instance().readFile(true, false);
		AppHost.settle(500);
		start();
		LocalFileManagerFragment p = media(220);
		assertEquals(104, p.frag_type);
		assertEquals(2, p.arraylist.size());
		assertTrue(p.arraylist.containsAll(Arrays.asList(pdf, txt)));
		// a document moved to the bin leaves the list
		p.dir_listview.getOnItemLongClickListener().onItemLongClick(p.dir_listview, null, p.arraylist.indexOf(pdf), 0);
		menu(p.more_dir_menu, 120);
		AppHost.settle(800);
		assertEquals(Arrays.asList(txt), p.arraylist);
	}

	@Test
	public void anEmptyMediaStoreLeavesThePictureViewEmpty() {
		start();
		LocalFileManagerFragment p = media(217);
		// No table is given to the fake store in this test, so the album list is empty and
		// empty_layout shows in place of the grid.
		assertTrue(p.album_list.isEmpty());
		assertEquals(View.VISIBLE, p.empty_layout.getVisibility());
	}

	private static java.util.List<String> sorted(String[] names) {
		// Sorts the given array in place before wrapping it; a null array, from listing a missing
		// folder, would throw here.
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
