package com.velvatra.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;

import com.velvatra.common.ResourceManager;
import com.velvatra.http.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part for tests: the storage root the app uses, the main looper's clock and a
 * Wi-Fi manager that reports a loopback address.
 */
public final class AppHost {

	private AppHost() {
	}

	/**
	 * A device's media index that answers every query with these rows and, like a device, deletes
	 * nothing where nothing matches (Robolectric's own index throws there).
	 */
	public static void mediaIndex(final Cursor rows) {
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return rows; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
	}

	/** ResourceManager.SD_ROOT (fixed when the class loads), emptied and made the only storage. */
	public static File freshStorage() {
		File root = new File(ResourceManager.SD_ROOT);
		delete(root);
		root.mkdirs();
		ResourceManager.ExternalStoragepaths.clear();
		ResourceManager.ExternalStoragepaths.add(root.getAbsolutePath());
		return root;
	}

	/** Runs the main looper for the given time on its clock. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the app's worker threads finish: real time passes while the main looper runs. */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle(100);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		idle(100);
	}

	/** Runs the main looper while real time passes until the condition holds; fails after 30 s. */
	public static void until(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			idle(100);
			Thread.sleep(20);
		}
	}

	/** The Wi-Fi manager reports 127.0.0.1, so every address the app derives stays on loopback. */
	public static WifiManager loopbackWifi() throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wm).setConnectionInfo(info);
		wm.setWifiEnabled(true);
		ResourceManager.wifiManager = wm;
		return wm;
	}

	/**
	 * Ends Wi-Fi discovery, transfers and the web server, and waits until their threads are gone:
	 * a discovery loop that outlives its test clears WifiFileTrans's lists under the next one.
	 */
	public static void stopTransfers() throws InterruptedException {
		ResourceManager.is_wifi_connected = false;
		HttpServer.stopHttp();
		if (ResourceManager.wifiTrans != null)
			ResourceManager.wifiTrans.stopBroad();
		for (int i = 0; i < 150 && transferThreadsRun(); i++)
			Thread.sleep(100);
	}

	private static boolean transferThreadsRun() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().startsWith("com.velvatra.http.WifiFileTrans")
						|| e.getClassName().startsWith("com.velvatra.http.TCP"))
					return true;
		return false;
	}

	/** Installs a package whose apk is the given file, as the package manager then lists it. */
	public static PackageInfo install(String pkg, String label, File apk, long updated, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "2.1";
		info.lastUpdateTime = updated;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return info;
	}

	public static File write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	public static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
