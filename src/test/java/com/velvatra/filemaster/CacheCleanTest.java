/*
 * Robolectric tests for CacheCleanActivity, reached through HomeActivity's left-menu row 210 and
 * built from the intent that row starts. Before each test, open() registers StatFs figures for the
 * data directory and the storage root, installs two packages, and puts a cache file for each under
 * the platform's external Android/data folder. The tests tap scan and then feed package sizes
 * straight to the screen's PkgSizeObserver through answer(). They check the rings, the list, the
 * clean button, the deleted folders, and the history line, which a rebuilt screen reads back.
 */
package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;
import com.velvatra.testsupport.UiDrive;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Cache cleaning, opened from the home screen's left menu. */
@RunWith(RobolectricTestRunner.class)
public class CacheCleanTest {

	private File root;
	/**
	 * Intent HomeActivity started for row 210, kept so a test can rebuild the screen from the same
	 * intent.
	 */
	private Intent started;
	private CacheCleanActivity clean;
	private PackageManager pm;

	@Before
	public void open() throws Exception {
		root = AppHost.freshStorage();
		// 1000 blocks with 250 free on the data directory give the phone ring 75%; 500 free on the
		// root give the storage ring 50%. The ring test turns block counts into bytes at 4096 per
		// block.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250);
		ShadowStatFs.registerStats(root, 1000, 500, 500);
		pm = RuntimeEnvironment.getApplication().getPackageManager();
		for (String name : new String[] {"notes", "maps"}) {
			// Each package gets an apk under the storage root whose content is its own name.
			PackageInfo info = AppHost.install("org.example." + name, name, AppHost.write(new File(root, name + ".apk"), name), 0, 0);
			// The cleaner takes the platform's external storage directory, not the app's storage list.
			AppHost.write(new File(Environment.getExternalStorageDirectory(), "Android/data/" + info.packageName + "/cache/a/t.tmp"), "cached");
		}
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// Drops intents HomeActivity started on its own during setup, so the next one read is the
		// row's.
		shadowOf(home).clearNextStartedActivities();
		UiDrive.leftMenu(home, 210);
		started = shadowOf(home).getNextStartedActivity();
		clean = Robolectric.buildActivity(CacheCleanActivity.class, started).setup().get();
	}

	private String text(int id) {
		return ((TextView) clean.findViewById(id)).getText().toString();
	}

	/**
	 * Formats with the platform Formatter and this screen as context, so expected strings match
	 * the screen's own formatting.
	 */
	private String size(long bytes) {
		return Formatter.formatFileSize(clean, bytes);
	}

	private void scan() {
		clean.findViewById(R.id.btn_scan).performClick();
		// Settles 1.5 s through AppHost so the scan's work can reach the views.
		AppHost.settle(1500);
	}

	/** What the platform's package-size call would answer, handed to the screen's observer. */
	private void answer(String pkg, long cache, long external) throws Exception {
		PackageStats stats = new PackageStats(pkg);
		stats.cacheSize = cache;
		stats.externalCacheSize = external;
		// clean.new builds the inner observer bound to this screen, the type the platform call
		// reports to; true is passed as the success flag.
		clean.new PkgSizeObserver().onGetStatsCompleted(stats, true);
	}

	@Test
	public void ringsShowPhoneAndStorageUsageAndTheHistoryLine() {
		AppHost.settle(1500);
		View phone = clean.findViewById(R.id.memorylayout00).findViewById(R.id.tasks_view);
		View sd = clean.findViewById(R.id.memorylayout01).findViewById(R.id.tasks_view);
		// 75 = (1000 - 250) used blocks out of 1000 on the data directory; 50 = (1000 - 500) out
		// of 1000 on the root.
		assertEquals(75, (int) ReflectionHelpers.<Integer>getField(phone, "mProgress"));
		assertEquals(50, (int) ReflectionHelpers.<Integer>getField(sd, "mProgress"));
		assertEquals(size(750 * 4096L) + "/" + size(1000 * 4096L), ReflectionHelpers.getField(phone, "size_txt"));
		assertEquals(size(500 * 4096L) + "/" + size(1000 * 4096L), ReflectionHelpers.getField(sd, "size_txt"));
		// Nothing has been cleaned yet, so both history figures format zero bytes.
		assertEquals(String.format(clean.getString(R.string.show_cacheclean_info), size(0), size(0)), text(R.id.record_txt));
	}

	@Test
	public void scanListsEveryPackageButTheHostHasNoSizeCallSoCleaningStaysOff() {
		scan();
		ListView apps = (ListView) clean.findViewById(R.id.appinfo_listview);
		// Every package the package manager reports, including the two installed here, gets a row.
		assertEquals(pm.getInstalledPackages(0).size(), apps.getAdapter().getCount());
		// The label keeps its cache_scanning prefix, as no size result ever ends the scan.
		assertTrue(text(R.id.scan_txt).startsWith(clean.getString(R.string.cache_scanning)));
		// getPackageSizeInfo is not declared by this platform's package manager: the call fails,
		// no size ever arrives and the one-key clean button stays disabled.
		assertFalse(clean.findViewById(R.id.btn_autoclean).isClickable());
	}

	@Test
	public void cleanAllDeletesTheReportedExternalCachesAndRecordsTheHistory() throws Exception {
		scan();
		for (PackageInfo p : pm.getInstalledPackages(0)) {
			// Only org.example.notes reports cache: 1000 internal plus 2048 external, 3048 bytes
			// in all, the figure the history shows later. Every other package reports zero.
			answer(p.packageName, p.packageName.equals("org.example.notes") ? 1000 : 0,
					p.packageName.equals("org.example.notes") ? 2048 : 0);
		}
		AppHost.idle(100);
		// One package with something to clean fills the cache_scanover format with 1.
		assertEquals(String.format(clean.getString(R.string.cache_scanover), 1), text(R.id.scan_txt));
		assertTrue(clean.findViewById(R.id.btn_autoclean).isClickable());

		clean.findViewById(R.id.btn_autoclean).performClick();
		UiDrive.inDialog(R.id.btn_cleancache_ok);
		AppHost.settle(500);
		File data = new File(Environment.getExternalStorageDirectory(), "Android/data");
		// Only the package whose external cache was reported loses its cache folder; maps reported
		// zero and keeps its file.
		assertFalse(new File(data, "org.example.notes/cache").exists());
		assertTrue(new File(data, "org.example.maps/cache/a/t.tmp").exists());
		assertEquals(View.VISIBLE, clean.findViewById(R.id.over_txt).getVisibility());
		assertTrue(text(R.id.overrecord_txt).contains(size(3048)));

		// A new screen built from the same intent must show 3048 in both history figures, so the
		// history outlives the activity.
		clean = Robolectric.buildActivity(CacheCleanActivity.class, started).setup().get();
		assertEquals(String.format(clean.getString(R.string.show_cacheclean_info), size(3048), size(3048)), text(R.id.record_txt));
	}

	@Test
	public void nothingToCleanGoesStraightToTheResult() throws Exception {
		scan();
		for (PackageInfo p : pm.getInstalledPackages(0)) {
			answer(p.packageName, 0, 0);
		}
		AppHost.idle(100);
		// With every package at zero no clean is tapped, yet the result text shows at once and
		// over_txt stays hidden.
		assertEquals(clean.getString(R.string.noapp_needto_clean), text(R.id.overrecord_txt));
		assertEquals(View.GONE, clean.findViewById(R.id.over_txt).getVisibility());
	}
}
