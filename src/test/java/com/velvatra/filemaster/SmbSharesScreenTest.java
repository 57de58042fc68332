/*
 * Runs the home screen's SMB screen against a Samba server on the loopback address, once with
 * guest access and once with a required account. start() resets local storage, the static server
 * map, the copy list and the saved logins before the server starts. openScreen() must follow it to
 * reach the screen through the left menu. Rows are found by their label, and the helpers poll
 * until a row appears, because listing, loading and transfers finish on other threads. tearDown
 * stops transfers and the server and clears the same static state, so the next test sees none of
 * it.
 */
package com.velvatra.filemaster;

import static com.velvatra.testsupport.AppHost.until;
import static com.velvatra.testsupport.UiDrive.dialogAfter;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.SmbServerScan;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;
import com.velvatra.testsupport.UiDrive;
import com.velvatra.testsupport.SambaServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** LAN shares as a user runs them: the left menu's SMB screen against smbd on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SmbSharesScreenTest {
	/**
	 * Made per test by start(), because each test chooses whether guests are let in.
	 */
	private SambaServer samba;
	private HomeActivity home;
	private SmbFileFragment screen;
	private ListView list;

	@After
	public void tearDown() throws Exception {
		AppHost.stopTransfers();
		samba.stop();
		// Static state is shared between tests, so it is cleared here as well as on entry to
		// start().
		SmbServerScan.serverMaps.clear();
		ResourceManager.copy_list.clear();
	}

	private File start(boolean guests) throws Exception {
		AppHost.freshStorage();
		AppHost.loopbackWifi();
		SmbServerScan.serverMaps.clear();
		ResourceManager.copy_list.clear();
		ResourceManager.view_mode = 501;
		// Saved logins are kept in this preferences file, keyed by server name. Clearing it makes
		// the login dialog appear on first access.
		RuntimeEnvironment.getApplication().getSharedPreferences("SMBPRE", 0).edit().clear().commit();
		samba = new SambaServer(guests);
		return samba.start();
	}

	private void openScreen() {
		home = Robolectric.setupActivity(HomeActivity.class);
		UiDrive.leftMenu(home, 204);
		screen = (SmbFileFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		list = (ListView) screen.getView().findViewById(R.id.dir_listview);
		// Cleared so that later checks see only the activities started by taps on this screen.
		shadowOf(home).clearNextStartedActivities();
	}

	private View row(int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private String label(int i) {
		return ((TextView) row(i).findViewById(R.id.lab_file)).getText().toString();
	}

	/** Waits for the list to show the given row. */
	private int shown(final String name) throws Exception {
		// Waits for the label to appear, then looks it up once more to return its current index.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return position(name) >= 0;
			}
		});
		return position(name);
	}

	private void tap(String name) throws Exception {
		int i = shown(name);
		// performItemClick goes through the list's item click listener, as a real tap would.
		list.performItemClick(row(i), i, 0);
	}

	private int position(String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (label(i).equals(name))
				return i;
		return -1;
	}

	private void longTap(String name) throws Exception {
		int i = shown(name);
		// The long-click listener is called directly, with the same row, position and id that a
		// press would pass.
		list.getOnItemLongClickListener().onItemLongClick(list, row(i), i, 0);
	}

	/** Open TCP connections on this machine to the port (client ends, from /proc/net/tcp and tcp6). */
	private static int connectionsTo(int port) throws Exception {
		int n = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			// In each table the third field is the remote address and the fourth is the state,
			// where 01 means an established connection. Port 445 formats as ":01BD". The header
			// line never matches, because its third field is "rem_address".
			for (String line : Files.readAllLines(new File(table).toPath())) {
				String[] f = line.trim().split("\\s+");
				if (f[2].endsWith(String.format(":%04X", port)) && f[3].equals("01"))
					n++;
			}
		}
		return n;
	}

	private void menu(int id) {
		UiDrive.menu((GridView) screen.getView().findViewById(R.id.grid_dir_menu), id);
	}

	@Test
	public void scanFindsTheServerAndAnonymousBrowsingOpensFilesPicturesAndVideo() throws Exception {
		File share = start(true);
		AppHost.write(new File(share, "a.txt"), "hello smb");
		BufferedImage img = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(img, "png", new File(share, "pic.png"));
		byte[] movie = new byte[70000];
		// A fixed seed gives the same bytes on every run, and 70000 bytes span several 8192-byte
		// reads when the file is streamed back.
		new java.util.Random(1).nextBytes(movie);
		Files.write(new File(share, "movie.mp4").toPath(), movie);
		openScreen();

		assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.scanLayout).getVisibility());
		screen.getView().findViewById(R.id.btn_scan).performClick();
		// the screen reads the scan's results 9 s after it starts (the main clock stays still while
		// the scan runs); names fall back to the address
		for (int i = 0; i < 150 && !SmbServerScan.serverMaps.containsKey(SambaServer.HOST); i++)
			Thread.sleep(100);
		AppHost.idle(9000);
		assertEquals(SambaServer.HOST, label(0));
		// the probe that found it has let its connection go
		assertEquals(0, connectionsTo(445));

		tap(SambaServer.HOST);
		tap(SambaServer.SHARE);
		shown("pic.png");
		final String picUrl = "smb://" + SambaServer.HOST + "/" + SambaServer.SHARE + "/pic.png";
		// the picture's row thumbnail comes through the image loader's smb:// downloader
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll binds the row again, so the adapter asks for the thumbnail until the
				// picture sits in the memory cache under its smb URL.
				row(position("pic.png"));
				return !MemoryCacheUtil.findCachedBitmapsForImageUri(picUrl, ImageLoader.getInstance().getMemoryCache()).isEmpty();
			}
		});

		tap("a.txt");
		// A tapped text file is copied into the temporary folder, and the viewer is asked to open
		// that local copy.
		final File temp = new File(ResourceManager.TEMP_PATH, "a.txt");
		until(new Callable<Boolean>() {
			public Boolean call() {
				Intent it = shadowOf(home).peekNextStartedActivity();
				return it != null && Intent.ACTION_VIEW.equals(it.getAction());
			}
		});
		assertEquals(temp.getPath(), shadowOf(home).getNextStartedActivity().getData().getPath());
		assertEquals("hello smb", AppHost.read(temp));

		tap("pic.png");
		until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(home).peekNextStartedActivity() != null;
			}
		});
		Intent viewer = shadowOf(home).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		List<OFile> pics = (List<OFile>) viewer.getSerializableExtra("data");
		// The viewer receives the whole picture list together with the index of the tapped
		// picture.
		assertEquals(picUrl, pics.get(viewer.getIntExtra("id", -1)).path);

		// a video plays from the web server's smb= address, which streams the share's file
		tap("movie.mp4");
		Intent video = shadowOf(home).getNextStartedActivity();
		assertEquals("video/mp4", video.getType());
		assertTrue(video.getDataString(), video.getDataString().startsWith("http://127.0.0.1:8000/smb="));
		InputStream in = new URL(video.getDataString()).openStream();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads until the stream ends, and the copy must equal the generated bytes exactly.
		for (int n; (n = in.read(buf)) > 0;)
			got.write(buf, 0, n);
		in.close();
		assertArrayEquals(movie, got.toByteArray());
	}

	@Test
	public void logInThenPasteCopyRenameDeleteAndCreateFolders() throws Exception {
		File share = start(false);
		AppHost.write(new File(share, "a.txt"), "aaa");
		File local = AppHost.write(new File(ResourceManager.SD_ROOT, "up.txt"), "uploaded");
		// Naming the server directly skips the scan, and the list shows filesrv instead of the
		// address.
		SmbServerScan.serverMaps.put("filesrv", SambaServer.HOST);
		openScreen();
		Context app = RuntimeEnvironment.getApplication();

		// guests are refused, so the log-in dialog asks; a wrong password is reported
		tap("filesrv");
		AlertDialog login = dialogAfter(null);
		((EditText) login.findViewById(R.id.AccountEditText)).setText(SambaServer.USER);
		((EditText) login.findViewById(R.id.PasswordEidtText)).setText("wrong");
		UiDrive.button(DialogInterface.BUTTON_POSITIVE);
		AlertDialog failed = dialogAfter(login);
		// The failure is reported in a new dialog, and the next tap opens the login dialog again
		// after it.
		assertEquals(app.getString(R.string.login_failed), shadowOf(failed).getMessage().toString());
		tap("filesrv");
		login = dialogAfter(failed);
		((EditText) login.findViewById(R.id.AccountEditText)).setText(SambaServer.USER);
		((EditText) login.findViewById(R.id.PasswordEidtText)).setText(SambaServer.PASSWORD);
		UiDrive.button(DialogInterface.BUTTON_POSITIVE);
		tap(SambaServer.SHARE);
		// A successful login stores "user:password" under the server's name.
		assertEquals(SambaServer.USER + ":" + SambaServer.PASSWORD,
				app.getSharedPreferences("SMBPRE", 0).getString("filesrv", null));
		// back to the servers: the saved credentials log in without the dialog
		screen.onBackPressed();
		shown(SambaServer.SHARE);
		// The two back presses climb from the share's files to the share list, and then to the
		// server list.
		screen.onBackPressed();
		AppHost.idle(100);
		// Filled before the share is reopened, so the paste bar shows on its listing.
		ResourceManager.copy_list.add(new OFile(local)); // what the local file manager's copy leaves
		tap("filesrv");
		tap(SambaServer.SHARE);
		shown("a.txt");
		// No new dialog opened, so the saved credentials were used.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == login);

		// paste uploads the local file
		assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.pastinfo_layout).getVisibility());
		screen.getView().findViewById(R.id.pasteLayout).performClick();
		shown("up.txt");
		assertEquals("uploaded", AppHost.read(new File(share, "up.txt")));

		// new folder, copy a.txt into it
		screen.topmenu_control(304);
		AlertDialog create = dialogAfter(login);
		((EditText) create.findViewById(R.id.name_txt)).setText("made");
		UiDrive.button(DialogInterface.BUTTON_POSITIVE);
		longTap("a.txt");
		menu(101);
		tap("made");
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Once a.txt has left the list, the empty new folder is showing, and the paste
				// goes into it.
				return position("a.txt") < 0; // the new folder is listed, empty
			}
		});
		screen.getView().findViewById(R.id.pasteLayout).performClick();
		shown("a.txt");
		assertEquals("aaa", AppHost.read(new File(share, "made/a.txt")));

		// rename onto a name that exists fails and says so; a new name works
		AppHost.write(new File(share, "made/taken.txt"), "t");
		longTap("a.txt");
		menu(104);
		AlertDialog rename = dialogAfter(create);
		((EditText) rename.findViewById(R.id.name_txt)).setText("taken.txt");
		UiDrive.button(DialogInterface.BUTTON_POSITIVE);
		AlertDialog renameFailed = dialogAfter(rename);
		assertEquals(app.getString(R.string.rename_failed), shadowOf(renameFailed).getMessage().toString());
		assertEquals("t", AppHost.read(new File(share, "made/taken.txt")));
		// a.txt stays selected after the failure
		assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.grid_dir_menu).getVisibility());
		// No new long tap is needed, because the menu stayed open with a.txt still selected.
		menu(104);
		rename = dialogAfter(renameFailed);
		((EditText) rename.findViewById(R.id.name_txt)).setText("b.txt");
		UiDrive.button(DialogInterface.BUTTON_POSITIVE);
		shown("b.txt");
		assertTrue(new File(share, "made/b.txt").exists());

		// delete it
		longTap("b.txt");
		menu(103);
		dialogAfter(rename);
		UiDrive.button(DialogInterface.BUTTON_POSITIVE);
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Waiting for taken.txt as well rules out a list that is only empty while it
				// reloads.
				return position("b.txt") < 0 && position("taken.txt") >= 0;
			}
		});
		assertFalse(new File(share, "made/b.txt").exists());
	}
}
