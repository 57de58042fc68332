package com.velvatra.filemaster;

import static com.velvatra.testsupport.AppHost.until;
import static com.velvatra.testsupport.UiDrive.dialogAfter;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvatra.common.AppInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;
import com.velvatra.http.WifiFileTrans;
import com.velvatra.testsupport.AppHost;
import com.velvatra.testsupport.UiDrive;
import com.velvatra.testsupport.TransferPeer;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** Wi-Fi transfer as a user runs it: HomeActivity, the transfer screen and the task screen, with a peer on 127.0.0.2. */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferScreensTest {
	/**
	 * The peer's announced device name. Tests compare messages against String.format(template,
	 * PEER), so any place that used the name itself as a format would fail on the percent sign.
	 */
	private static final String PEER = "Peer 100%";
	private Context app;
	private File root;
	private HomeActivity home;
	private TransferPeer peer;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		root = AppHost.freshStorage();
		AppHost.loopbackWifi();
		// These lists are static, so whatever an earlier test left in them would otherwise leak
		// into this one.
		WifiFileTrans.wifiTransFiles.clear();
		WifiFileTrans.hostArray.clear();
		FileTransferFragment.selectFiles.clear();
		FileTransferFragment.selectApps.clear();
		// The last test relies on the task screen taking over offer dialogs while it shows, so no
		// earlier task screen may count as showing.
		FileTransferTaskFragment.isShowing = false;
		// Written before HomeActivity is set up, so the name is already stored when the activity
		// starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_LOCALNAME", "Phone").commit();
		home = Robolectric.setupActivity(HomeActivity.class);
		// The peer is created only after this wait, so its announcements and offers reach an app
		// that is already listening.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ResourceManager.wifiTrans.netIsOk();
			}
		});
		// Arguments are the peer's own address, the app's address, and the name the peer
		// announces.
		peer = new TransferPeer("127.0.0.2", "127.0.0.1", PEER);
	}

	@After
	public void tearDown() throws Exception {
		// Null when setUp failed before the peer was built.
		if (peer != null)
			peer.close();
		// Stops the app's transfer threads so the next test can bind the same ports.
		AppHost.stopTransfers();
		FileTransferFragment.selectFiles.clear();
		FileTransferFragment.selectApps.clear();
	}

	/** Opens a left-menu entry as the user does: the menu opens, the choice swaps the content. */
	private CommonFragment open(int item) {
		UiDrive.leftMenu(home, item);
		return (CommonFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The transfer screen lists the announcing peer; a tap selects it. */
	private FileTransferFragment pickPeer() throws Exception {
		// Menu item 206 must open the transfer screen; the cast fails the test if it opens
		// anything else.
		FileTransferFragment f = (FileTransferFragment) open(206);
		final ListView phones = (ListView) f.getView().findViewById(R.id.transferphones_list);
		// Exactly one row means the announcement reached the app and was listed once.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return phones.getAdapter().getCount() == 1;
			}
		});
		// Builds the row straight from the adapter so its label can be read without a layout pass.
		View row = phones.getAdapter().getView(0, null, phones);
		assertEquals(PEER, ((TextView) row.findViewById(R.id.lab_server)).getText().toString());
		assertEquals(View.GONE, f.getView().findViewById(R.id.nophones_layout).getVisibility());
		// The tap selects this peer as the target of the next send.
		phones.performItemClick(row, 0, 0);
		return f;
	}

	private FileTransferTaskActivity taskScreen(Intent started) {
		assertEquals(FileTransferTaskActivity.class.getName(), started.getComponent().getClassName());
		// setup() runs the full lifecycle, so the views can be found afterwards.
		return Robolectric.buildActivity(FileTransferTaskActivity.class, started).setup().get();
	}

	@Test
	public void chosenFilesAndAppsReachTheListedDeviceWhole() throws Exception {
		// The peer must listen before the send, or the app's file stream would have nothing to
		// connect to.
		peer.listen();
		peer.announce(2);
		FileTransferFragment f = pickPeer();
		File photo = AppHost.write(new File(root, "DCIM/a.jpg"), "jpeg bytes");
		File apk = AppHost.write(new File(root, "apps/game.apk"), "apk bytes");
		// Two getParentFile calls step from dir/sub/b.txt up to dir, so a whole folder is
		// selected.
		File dir = AppHost.write(new File(root, "dir/sub/b.txt"), "hello").getParentFile().getParentFile();
		// what the pickers (ChooseFilesActivity, ChooseAppsActivity) leave for the screen
		FileTransferFragment.selectFiles.add(photo);
		FileTransferFragment.selectFiles.add(dir);
		AppInfo game = new AppInfo();
		game.path = apk.getPath();
		FileTransferFragment.selectApps.add(game);
		f.getView().findViewById(R.id.sendto_layout).performClick();

		Intent task = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(FileTransferTaskActivity.class.getName(), task.getComponent().getClassName());
		// A positive mask identifies the offer; the peer answers on that mask to start the stream.
		int mask = peer.awaitOffer(5000);
		assertTrue(mask > 0);
		peer.accept(mask);
		Map<String, byte[]> got = peer.awaitReceived(15000);
		// Three entries: the photo and the apk by file name, and the folder's file by its path
		// below the folder (dir/sub/b.txt).
		assertEquals(3, got.size());
		assertArrayEquals("jpeg bytes".getBytes(), got.get("a.jpg"));
		assertArrayEquals("hello".getBytes(), got.get("dir/sub/b.txt"));
		assertArrayEquals("apk bytes".getBytes(), got.get("game.apk"));
	}

	@Test
	public void anOldPeerIsWarnedOfThenAnUpdatedOneGetsTheOfferWhichTheTaskScreenCancels() throws Exception {
		// Version 1 is older than the app's, so sending must stop at a warning.
		peer.announce(1);
		FileTransferFragment f = pickPeer();
		FileTransferFragment.selectFiles.add(AppHost.write(new File(root, "a.txt"), "abc"));
		View send = f.getView().findViewById(R.id.sendto_layout);
		send.performClick();
		assertEquals(String.format(app.getString(R.string.transfer_remote_version_old), PEER),
				shadowOf(dialogAfter(null)).getMessage().toString());
		// -1 means no offer reached the peer within one second.
		assertEquals(-1, peer.awaitOffer(1000));

		// the host's version only rises: after a current FIND the same row sends
		peer.announce(2);
		// The send is retried only once the listed host has taken the new version, or the warning
		// would simply repeat.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return WifiFileTrans.hostArray.get("127.0.0.2").version == 2;
			}
		});
		send.performClick();
		int mask = peer.awaitOffer(5000);
		assertTrue(mask > 0);
		// The task screen is built from the intent the send started, so its list shows this offer
		// as group 0.
		FileTransferTaskActivity tasks = taskScreen(shadowOf(home).getNextStartedActivityForResult().intent);
		ExpandableListView list = (ExpandableListView) tasks.findViewById(R.id.listview);
		View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
		assertEquals(String.format(app.getString(R.string.i_send_file_to), PEER),
				((TextView) group.findViewById(R.id.lab_message)).getText().toString());
		group.findViewById(R.id.btn_cancel).performClick();
		// Cancelling in the task screen sends CANCEL for this mask, removes the task, and leaves
		// the list with no groups.
		assertEquals("CANCEL", peer.awaitAnswer(mask, 5000));
		assertTrue(WifiFileTrans.wifiTransFiles.isEmpty());
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void anOfferIsDeclinedThenAcceptedIntoTheInboxAndOpenedFromTheTaskScreen() throws Exception {
		// No listen or announce is needed here, because the offer travels from the peer to the
		// app.
		int declined = peer.offer("a.txt");
		AlertDialog offer = dialogAfter(null);
		// The message is the peer's name followed by the formatted one-file question.
		assertEquals(PEER + String.format(app.getString(R.string.recieve_one_file_confirm), "a.txt"),
				shadowOf(offer).getMessage().toString());
		UiDrive.button(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("CANCEL", peer.awaitAnswer(declined, 5000));

		final int mask = peer.offer("b.txt");
		AlertDialog second = dialogAfter(offer);
		UiDrive.button(DialogInterface.BUTTON_POSITIVE);
		// ACKRCV is the app's acceptance; only after it does the peer stream the files.
		assertEquals("ACKRCV", peer.awaitAnswer(mask, 5000));
		FileTransferTaskActivity tasks = taskScreen(shadowOf(home).getNextStartedActivityForResult().intent);

		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		files.put("b.txt", "hello".getBytes());
		files.put("d/c.txt", "nested".getBytes());
		// Zero withheld bytes means both files are sent whole, including the nested d/c.txt.
		peer.sendFiles(mask, files, 0);
		final File got = new File(ResourceManager.DOWNLOAD_PATH, "b.txt");
		// Percent runs from 0 to 1, so this waits until the received task is complete.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return WifiFileTrans.wifiTransFiles.get(0).percent >= 1;
			}
		});
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(got.toPath()));
		assertEquals("nested", AppHost.read(new File(ResourceManager.DOWNLOAD_PATH, "d/c.txt")));
		ExpandableListView list = (ExpandableListView) tasks.findViewById(R.id.listview);
		View cell = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		// The same fraction is shown as text with one decimal and as a progress bar out of 100.
		assertEquals("100.0%", ((TextView) cell.findViewById(R.id.progressMessage)).getText().toString());
		assertEquals(100, ((ProgressBar) cell.findViewById(R.id.progressBar)).getProgress());
		// Position 1 is the first child: in the flat list, position 0 is the group header and the
		// expanded child follows it.
		list.performItemClick(cell, 1, 0);
		Intent view = shadowOf(tasks).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(got.getPath(), view.getData().getPath());

		// while the task screen shows, it asks about a new offer itself
		final int third = peer.offer("c.txt");
		AlertDialog asked = dialogAfter(null);
		// The dialog's base context is the task screen, not HomeActivity, which shows the task
		// screen asked about the offer itself.
		assertTrue(asked != second && ((ContextWrapper) asked.getContext()).getBaseContext() == tasks);
		UiDrive.button(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("CANCEL", peer.awaitAnswer(third, 5000));

		// the inbox button hands the download folder back to the folder view
		tasks.findViewById(R.id.inboxLayout).performClick();
		assertTrue(tasks.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tasks).getResultCode());
		assertEquals(ResourceManager.DOWNLOAD_PATH, shadowOf(tasks).getResultIntent().getStringExtra("JUMP_PATH"));
	}

	@Test
	public void creatingAHotspotReportsTheFailureTheHostGives() throws Exception {
		// the Wi-Fi drops; the transfer screen offers to create a hotspot
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// An empty WifiInfo, together with the cleared flag below, makes the app see no Wi-Fi
		// connection.
		shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance());
		ResourceManager.is_wifi_connected = false;
		open(206);
		AlertDialog noWifi = dialogAfter(null);
		assertEquals(app.getString(R.string.no_wifi_when_send_message), shadowOf(noWifi).getMessage().toString());
		// The positive button asks the app to create a hotspot.
		UiDrive.button(DialogInterface.BUTTON_POSITIVE);
		// SDK 35's WifiManager has no setWifiApEnabled: the code's own error branch answers
		// (at once: not after the 15 s wait for an address that follows a successful call)
		AppHost.idle(100);
		assertEquals(app.getString(R.string.create_ap_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
