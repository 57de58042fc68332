package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app as a phone does, on the host: `mvn -B -q test -Dtest=AppLauncher [-Dstorage=folder]`.
 * The storage root is the given folder (else target/launcher-storage, made with a few files);
 * SplashActivity starts twice (first start, then a later one) and what HomeActivity shows is
 * printed; target/home-screen.png is a picture of its window. Runs in its own sandbox (native
 * graphics), so the storage root is set before any app class loads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@After
	public void tearDown() throws InterruptedException {
		AppHost.stopTransfers();
	}

	@Test
	public void start() throws Exception {
		File root = storage();
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
		ShadowStatFs.registerStats(root, (int) (root.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (root.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (root.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));

		Intent next = HomeJobs.splash();
		assertEquals(Whatsnew.class.getName(), next.getComponent().getClassName());
		Activity whatsnew = Robolectric.buildActivity(Whatsnew.class, next).setup().get();
		whatsnew.findViewById(R.id.whatsnew_start).performClick();
		System.out.println("\n== First start: SplashActivity -> Whatsnew -> HomeActivity");
		ActivityController<HomeActivity> home = home(shadowOf(whatsnew).getNextStartedActivity());
		save(home.get(), new File("target/home-screen.png"));
		home.pause().stop().destroy();

		next = HomeJobs.splash();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		System.out.println("\n== Second start: SplashActivity -> HomeActivity");
		home(next).pause().stop().destroy();
	}

	/**
	 * Opens HomeActivity and prints its screen. It opens HoneyActivity over itself while that app
	 * is not installed; that screen is closed as a user does.
	 */
	private static ActivityController<HomeActivity> home(Intent intent) throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent)
				.setup();
		Intent over = shadowOf(home.get()).getNextStartedActivity();
		if (over != null) {
			Activity honey = Robolectric.buildActivity(HoneyActivity.class, over).setup().get();
			honey.findViewById(R.id.honey_close).performClick();
			System.out.println("Shown over it:   " + over.getComponent().getShortClassName()
					+ " (closed with its close button)");
		}
		AppHost.settle(1500);
		print(home.get());
		return home;
	}

	/** The folder named by -Dstorage, else a fresh one under target/ with a few files and folders. */
	private static File storage() throws Exception {
		String given = System.getProperty("storage");
		if (given != null && given.length() > 0) {
			return new File(given).getAbsoluteFile();
		}
		File root = new File("target/launcher-storage").getAbsoluteFile();
		if (!root.exists()) {
			AppHost.write(new File(root, "Documents/notes.txt"), "Shopping: bread, milk\n");
			AppHost.write(new File(root, "Documents/report.html"), "<h1>Report</h1>\n");
			AppHost.write(new File(root, "Music/playlist.m3u"), "song.mp3\n");
			new File(root, "Pictures").mkdirs();
			new File(root, "Download").mkdirs();
			AppHost.write(new File(root, "readme.txt"), "Files on this phone.\n");
		}
		return root;
	}

	private static void print(HomeActivity home) {
		System.out.println("Activity:        " + home.getClass().getName());
		System.out.println("Action bar:      " + home.getSupportActionBar().getTitle());
		ListView menu = (ListView) home.findViewById(R.id.leftmenulist);
		System.out.println("Left menu:       " + texts(menu, 0));
		FolderViewPagerFragment folders = (FolderViewPagerFragment) home
				.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		LocalFileManagerFragment first = (LocalFileManagerFragment) folders.mAdapter.getItem(0);
		String tab = String.valueOf(folders.mAdapter.getPageTitle(0));
		System.out.println("Folder tab " + tab + ": " + texts(visibleList(first.getView()),
				ResourceManager.view_mode == 501 ? R.id.lab_file : R.id.filename));
	}

	/** The texts each row of an adapter view shows (only the view with the given id, if not 0). */
	private static List<String> texts(AbsListView list, int id) {
		List<String> rows = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			StringBuilder row = new StringBuilder();
			View v = adapter.getView(i, null, list);
			collect(id == 0 ? v : v.findViewById(id), row);
			if (row.length() > 0) {
				rows.add(row.toString().trim());
			}
		}
		return rows;
	}

	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append(' ');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private static AbsListView visibleList(View v) {
		if (v instanceof AbsListView && v.isShown()) {
			return (AbsListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AbsListView found = visibleList(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void save(Activity a, File png) throws Exception {
		View decor = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Window picture:  " + png.getPath());
	}
}
