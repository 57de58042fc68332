/*
 * Tests WifiFileTrans directly, with no screens: setUp makes a temporary inbox the download path,
 * installs a callback that records each task's finishTCP error id or a cancel in `finished`,
 * starts broadcast listening and waits for netIsOk before the peer is built. Helpers poll the
 * static hostArray and wifiTransFiles in up to 100 rounds of 50 ms. While waiting for a result
 * they also idle the main looper, because the app's handler delivers those results there. receive
 * and offerToPeer cover the two directions, and the tests check refused names, short streams,
 * version mismatch and a declined offer.
 */
package com.velvatra.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.velvatra.common.HostInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;
import com.velvatra.testsupport.TransferPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/** Wi-Fi transfer between the app (127.0.0.1) and a scripted peer (127.0.0.2), on loopback only. */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WifiFileTrans trans;
    private TransferPeer peer;
    /**
     * Stored for cancelTrans so that a cancel can be told apart from the -1 that finishTCP reports
     * for the failures tested here.
     */
    private static final int CANCELLED = 1;
    /** mask to errId of finishTCP, or CANCELLED, as the app's handler reports them. */
    private final Map<Integer, Integer> finished = new HashMap<Integer, Integer>();

    @Before
    public void setUp() throws Exception {
        // The Wi-Fi manager reports 127.0.0.1, so discovery broadcasts to 127.0.0.255 (loopback).
        AppHost.loopbackWifi();
        // A percent sign in the device name must not be read as a format.
        ResourceManager.localName = "Tester 100%";
        // The inbox is a folder under the temporary root, so the file check in
        // brokenStreamsFailTheTransfer can look one level up, just outside it.
        ResourceManager.DOWNLOAD_PATH = tmp.newFolder("inbox").getPath();
        ResourceManager.is_wifi_connected = true;
        trans = new WifiFileTrans();
        // A real activity gives the app a context in which it can show dialogs, such as the
        // version warning.
        trans.context = Robolectric.setupActivity(android.app.Activity.class);
        trans.addCallbackObject(new FileTransCallback() {
            public void progressBarTCP(int mask, Integer subid, float percent) {}
            public void startTCP(int mask, HashMap<Integer, FileInfo> files) {}
            public void finishTCP(int mask, int errId) {
                finished.put(mask, errId);
            }
            public void cancelTrans(int mask) {
                finished.put(mask, CANCELLED);
            }
            public void receiveNewFileTrans(WifiFileInfo info) {}
        });
        // Placed in the static field through which the rest of the app reaches the transfer
        // instance.
        ResourceManager.wifiTrans = trans;
        trans.recvBroadcast();
        // Waits at most 100 × 50 ms = 5 s for the listener to be ready.
        for (int i = 0; i < 100 && !trans.netIsOk(); i++) {
            Thread.sleep(50);
        }
        assertTrue(trans.netIsOk());
        peer = new TransferPeer("127.0.0.2", "127.0.0.1", "Peer");
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
        ResourceManager.is_wifi_connected = false;
        // The next test binds the same ports and lists; wait until the app's threads are gone.
        AppHost.stopTransfers();
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeded with the length, so every call for a given size returns the same bytes.
        new Random(n).nextBytes(b);
        return b;
    }

    /** The peer offers; returns the app's task for it once the app has listed it. */
    private WifiFileInfo offerFromPeer(String name) throws Exception {
        int mask = peer.offer(name);
        for (int i = 0; i < 100; i++) {
            // Iterates over a copy, because the app's threads may add to the shared list during
            // the loop.
            for (WifiFileInfo f : new ArrayList<WifiFileInfo>(WifiFileTrans.wifiTransFiles)) {
                if (f.mask == mask) {
                    return f;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("offer not listed");
    }

    /** Accepts the offer as HomeActivity's Accept button does, then the peer streams the files. */
    private int receive(WifiFileInfo offer, Map<String, byte[]> files, int withheldBytes) throws Exception {
        trans.recvFile(offer);
        assertEquals("ACKRCV", peer.awaitAnswer(offer.mask, 5000));
        peer.sendFiles(offer.mask, files, withheldBytes);
        for (int i = 0; i < 100 && !finished.containsKey(offer.mask); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If no result arrives within the 5 s wait, get returns null and unboxing it throws, which
        // fails the test.
        return finished.get(offer.mask);
    }

    @Test
    public void brokenStreamsFailTheTransfer() throws Exception {
        // A name that climbs out of the inbox is refused.
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        files.put("../outside.txt", "x".getBytes());
        assertEquals(-1, receive(offerFromPeer("outside.txt"), files, 0));
        assertFalse(new File(new File(ResourceManager.DOWNLOAD_PATH).getParentFile(), "outside.txt").exists());
        // A stream that ends before the announced size.
        files.clear();
        files.put("short.bin", bytes(1000));
        // The peer holds back the last 10 of the 1000 announced bytes, so the stream ends early
        // and the task fails with -1.
        assertEquals(-1, receive(offerFromPeer("short.bin"), files, 10));
    }

    @Test
    public void aPeerOfANewerVersionGetsTheWarningAndNoOffer() throws Exception {
        // Version 3 is newer than the app's, so the warning is about the local side being old.
        peer.announce(3);
        for (int i = 0; i < 100 && !WifiFileTrans.hostArray.containsKey("127.0.0.2"); i++) {
            Thread.sleep(50);
        }
        ArrayList<HostInfo> hosts = new ArrayList<HostInfo>(WifiFileTrans.hostArray.values());
        File a = tmp.newFile("a.bin");
        write(a, bytes(10));
        // sendFile only stages the files; no offer is made until a host is selected.
        assertTrue(trans.sendFile(Arrays.asList(a), false));
        assertFalse(trans.selectHost(hosts));
        // Runs the main looper so the dialog that selectHost posted is actually shown.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.transfer_local_version_old),
                shadowOf(dialog).getMessage().toString());
        assertEquals(-1, peer.awaitOffer(1000));
    }

    /** The peer announces itself; the app lists it and offers it the files. Returns the mask. */
    private int offerToPeer(File... files) throws Exception {
        // Version 2 is one the app accepts, so selectHost goes on to make the offer.
        peer.announce(2);
        for (int i = 0; i < 100 && !WifiFileTrans.hostArray.containsKey("127.0.0.2"); i++) {
            Thread.sleep(50);
        }
        assertEquals("Peer", WifiFileTrans.hostArray.get("127.0.0.2").device);
        assertTrue(trans.sendFile(Arrays.asList(files), false));
        assertTrue(trans.selectHost(new ArrayList<HostInfo>(WifiFileTrans.hostArray.values())));
        return peer.awaitOffer(5000);
    }

    @Test
    public void aPeerDecliningTheAppsOfferEndsTheTask() throws Exception {
        File a = tmp.newFile("a.bin");
        write(a, bytes(100));
        int mask = offerToPeer(a);
        // The peer's refusal must come back through cancelTrans and leave no task in the shared
        // list.
        peer.cancel(mask);
        for (int i = 0; i < 100 && !finished.containsKey(mask); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Integer.valueOf(CANCELLED), finished.get(mask));
        assertTrue(WifiFileTrans.wifiTransFiles.isEmpty());
    }

    private static void write(File f, byte[] b) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
    }
}
