/*
 * Writes three PNGs, 40, 60 and 80 pixels wide and 20 high, into a fresh storage. It starts the
 * picture viewer with all three as its list and index 1 as the picture to show. Tests drive the
 * viewer's pager with synthetic touch events for swiping, double tap and pinch zoom, and use its
 * menu items for rotate, delete, wallpaper, details and share. The page on screen is found as the
 * pager child whose left edge matches the pager's scroll position. Titles such as "b.png (2/3)"
 * give the file name and its place in the list.
 */
package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.TextView;

import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemasterlocal.R;
import com.velvatra.imageshow.ViewPager;
import com.velvatra.testsupport.AppHost;
import com.velvatra.testsupport.UiDrive;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The viewer, started as the search starts it: every matching local picture and the tapped one. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {

	/**
	 * files[i] is named a, b or c.png and is 40 + 20·i pixels wide, so b.png is 60 and c.png is
	 * 80.
	 */
	private File[] files = new File[3];
	private ImageViewActivity viewer;

	@Before
	public void setUp() throws Exception {
		File root = AppHost.freshStorage();
		// The touch coordinates below are chosen against this width: 160 is its middle.
		ResourceManager.screen_w = 320;
		ArrayList<OFile> pictures = new ArrayList<OFile>();
		for (int i = 0; i < files.length; i++) {
			files[i] = new File(root, "Pics/" + (char) ('a' + i) + ".png");
			files[i].getParentFile().mkdirs();
			ImageIO.write(new BufferedImage(40 + 20 * i, 20, BufferedImage.TYPE_INT_RGB), "png", files[i]);
			pictures.add(new OFile(files[i]));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class);
		intent.putExtra("data", pictures);
		// Index 1 makes b.png the first picture shown, with the title "b.png (2/3)".
		intent.putExtra("id", 1);
		viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
		// Pictures load off the main thread, hence the wait before the tests look at them.
		AppHost.settle(1500);
	}

	@After
	public void tearDown() {
		viewer.onBackPressed(); // ends the picture loader thread
	}

	private String title() {
		return viewer.title_txt.getText().toString().trim();
	}

	private ViewPager pager() {
		return (ViewPager) viewer.findViewById(R.id.viewPager);
	}

	private ImageViewTouch shown() {
		ViewPager pager = pager();
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				return (ImageViewTouch) pager.getChildAt(i);
		return null;
	}

	private void touch(int action, long t, float x) {
		// Builds a one-pointer event at height 200, with downTime 0 on every call.
		pager().dispatchTouchEvent(MotionEvent.obtain(0, t, action, x, 200, 0));
	}

	@Test
	public void swipeShowsTheNextPictureAndDoubleTapZooms() {
		assertEquals("b.png (2/3)", title());
		assertEquals(60, shown().mBitmapDisplayed.getBitmap().getWidth());

		// The finger moves left from 280 to 100 in 60 px steps over 40 ms, a swipe that brings up
		// the next picture, c.png.
		touch(MotionEvent.ACTION_DOWN, 0, 280);
		for (int i = 1; i <= 3; i++)
			touch(MotionEvent.ACTION_MOVE, 10 * i, 280 - 60 * i);
		touch(MotionEvent.ACTION_UP, 40, 100);
		AppHost.settle(1500);
		assertEquals("c.png (3/3)", title());
		assertEquals(80, shown().mBitmapDisplayed.getBitmap().getWidth());

		// Two taps at the middle, each 50 ms long and 100 ms apart, form a double tap that zooms
		// past one and a half times the fitted scale.
		float fitted = shown().getScale();
		touch(MotionEvent.ACTION_DOWN, 2000, 160);
		touch(MotionEvent.ACTION_UP, 2050, 160);
		touch(MotionEvent.ACTION_DOWN, 2150, 160);
		touch(MotionEvent.ACTION_UP, 2200, 160);
		AppHost.idle(1000);
		assertTrue(shown().getScale() > fitted * 1.5f);
	}

	/** Two fingers from 100 px apart to 200 px apart about (160, 200). */
	@Test
	public void pinchZoomsAboutThePointBetweenTheFingers() {
		ImageViewTouch image = shown();
		float fitted = image.getScale();
		float[] point = { 160, 200 };
		Matrix inverse = new Matrix();
		image.getImageViewMatrix().invert(inverse);
		// Maps the screen point between the fingers back into image coordinates before zooming.
		inverse.mapPoints(point);

		pinch(MotionEvent.ACTION_DOWN, 110, 210);
		// The second finger goes down, with pointer index 1 packed into the action.
		pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 210);
		pinch(MotionEvent.ACTION_MOVE, 85, 235);
		// The finger gap grows from 100 to 150 to 200 px about x = 160, so the scale should
		// double.
		pinch(MotionEvent.ACTION_MOVE, 60, 260);
		assertEquals(2 * fitted, image.getScale(), 0.01f);
		// Mapping the same image point forward again must land on (160, 200), showing that the
		// zoom kept the point between the fingers fixed.
		image.getImageViewMatrix().mapPoints(point);
		assertEquals(160, point[0], 0.5f);
		assertEquals(200, point[1], 0.5f);
	}

	private void pinch(int action, float left, float right) {
		// ACTION_DOWN carries only the first finger; every other action carries both fingers.
		int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? left : right;
			coords[i].y = 200;
		}
		pager().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void rotatesTheShownPictureOnlyAndDeletesTheFile() {
		// Item 602 turns the shown 60×20 picture into 20×60 on screen while the file stays on
		// disk.
		shadowOf(viewer).clickMenuItem(602);
		Bitmap rotated = shown().mBitmapDisplayed.getBitmap();
		assertEquals(20, rotated.getWidth());
		assertEquals(60, rotated.getHeight());
		assertTrue(files[1].exists());

		// Cleared first so that the assertion below proves the delete sets it.
		ResourceManager.data_ischanged = false;
		// Item 603 deletes after confirmation, and the viewer moves on to c.png, now second of
		// two.
		shadowOf(viewer).clickMenuItem(603);
		UiDrive.ok();
		AppHost.settle(1500);
		assertFalse(files[1].exists());
		assertEquals("c.png (2/2)", title());
		assertEquals(80, shown().mBitmapDisplayed.getBitmap().getWidth());
		assertTrue(ResourceManager.data_ischanged);
	}

	@Test
	public void setsTheWallpaperShowsDetailsAndShares() {
		// Item 604 sets the shown picture as wallpaper after confirmation; the wallpaper is 60
		// wide, so it is b.png.
		shadowOf(viewer).clickMenuItem(604);
		UiDrive.ok();
		assertEquals(viewer.getString(R.string.setup_wallpaper_success), ShadowToast.getTextOfLatestToast());
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertNotNull(wallpaper);
		assertEquals(60, wallpaper.getWidth());

		// Item 605 shows the details dialog with the name, the path and the size formatted by
		// Util.longtoString.
		shadowOf(viewer).clickMenuItem(605);
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("b.png", ((TextView) details.findViewById(R.id.file_name)).getText().toString());
		assertEquals(files[1].getAbsolutePath(), ((TextView) details.findViewById(R.id.file_path)).getText().toString());
		assertEquals(Util.longtoString(files[1].length()),
				((TextView) details.findViewById(R.id.file_size)).getText().toString());

		// Item 600 shares the file as image/png through a chooser.
		shadowOf(viewer).clickMenuItem(600);
		Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals(Uri.fromFile(files[1]), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
