package com.velvatra.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.velvatra.common.ResourceManager;
import com.velvatra.filemaster.WifiWorkReceiver;
import com.velvatra.testsupport.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;

/** The PC web access (HTTP server on port 8000) as HomeActivity's Wi-Fi receiver starts it. */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File root;
	private int discoveryStarts = 0;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		root = tmp.newFolder("root");
		new File(root, "docs").mkdir();
		AppHost.write(new File(root, "b.txt"), "hello");
		AppHost.write(tmp.newFile("secret.txt"), "secret");
		ResourceManager.ExternalStoragepaths.clear();
		ResourceManager.ExternalStoragepaths.add(root.getAbsolutePath());
		ResourceManager.asset = app.getAssets();
		HttpServer.context = app;

		// the Wi-Fi address is loopback, so nothing but 127.0.0.1 is used
		AppHost.loopbackWifi();
		ResourceManager.localName = "Test";
		ResourceManager.wifiTrans = new WifiFileTrans() {
			@Override
			public void recvBroadcast() {
				discoveryStarts++;
			}
		};

		WifiWorkReceiver receiver = new WifiWorkReceiver();
		IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		app.registerReceiver(receiver, filter);
		networkState(NetworkInfo.State.CONNECTED);
	}

	@After
	public void tearDown() {
		HttpServer.stopHttp();
		ResourceManager.is_wifi_connected = false;
		ResourceManager.ExternalStoragepaths.clear();
	}

	@Test
	public void wifiConnectStartsServerThatListsTheRootAndDisconnectStopsIt() throws Exception {
		assertTrue(HttpServer.isRunning());
		assertTrue(ResourceManager.is_wifi_connected);
		assertEquals(1, discoveryStarts);
		// a repeated connected state (the sticky broadcast after registering) starts nothing twice
		HttpServer first = HttpServer.httpSrv;
		networkState(NetworkInfo.State.CONNECTED);
		assertEquals(1, discoveryStarts);
		assertTrue(first == HttpServer.httpSrv && HttpServer.isRunning());

		String page = request("GET / HTTP/1.0\r\nUser-Agent: Firefox\r\n\r\n");
		assertTrue(page, page.startsWith("HTTP/1.0 200 OK"));
		assertTrue(page.contains("<title>File Master</title>"));
		assertTrue(page.contains("function downfile("));
		// folders first, then files; each row links its entry
		int docs = page.indexOf("href=\"docs/\"");
		int file = page.indexOf("href=\"b.txt\" target=\"_blank\"");
		assertTrue(page, docs > 0 && file > docs);
		assertTrue(page.contains("multiple=\"multiple\""));
		assertTrue(page.trim().endsWith("</html>"));

		String body = request("GET /b.txt HTTP/1.0\r\n\r\n");
		assertTrue(body.startsWith("HTTP/1.0 200 OK"));
		assertTrue(body.endsWith("\r\n\r\nhello"));

		networkState(NetworkInfo.State.DISCONNECTED);
		assertFalse(HttpServer.isRunning());
		assertFalse(ResourceManager.is_wifi_connected);
	}

	@Test
	public void pathsThatClimbOutOfTheRootAreRefused() throws Exception {
		String file = request("GET /%2e%2e/secret.txt HTTP/1.0\r\n\r\n");
		assertTrue(file, file.startsWith("HTTP/1.0 403"));
		assertFalse(file.contains("secret\r") || file.endsWith("secret"));

		String list = request("GET /%2e%2e/ HTTP/1.0\r\n\r\n");
		assertFalse(list.contains("secret.txt"));

		String form = "op=del&name0=..%2Fsecret.txt";
		request("POST / HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
				+ form.length() + "\r\n\r\n" + form);
		assertTrue(new File(tmp.getRoot(), "secret.txt").exists());

		String mk = "op=cf&name=..%2Fescaped";
		request("POST / HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
				+ mk.length() + "\r\n\r\n" + mk);
		assertFalse(new File(tmp.getRoot(), "escaped").exists());
	}

	@Test
	public void uploadIsStoredInThePostedFolderAndFormsChangeFiles() throws Exception {
		String part = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nline1\r\n--X\r\n--XyZ--\r\n";
		String res = request("POST /docs/ HTTP/1.0\r\nContent-Type: multipart/form-data; boundary=XyZ\r\n"
				+ "Content-Length: " + part.length() + "\r\n\r\n" + part);
		assertTrue(res.contains("{success:true}"));
		assertEquals("line1\r\n--X", AppHost.read(new File(root, "docs/up.txt")));

		String rn = "op=rn&old=up.txt&new=r%C3%A9.txt";
		String page = request("POST /docs/ HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
				+ "Content-Length: " + rn.getBytes("UTF-8").length + "\r\n\r\n" + rn);
		assertTrue(new File(root, "docs/r\u00e9.txt").exists());
		assertTrue(page.contains("href=\"r%C3%A9.txt\""));
	}

	private void networkState(NetworkInfo.State state) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(
				state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
						: NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state);
		if (state != NetworkInfo.State.CONNECTED) {
			shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
		}
		Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ni);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String request(String raw) throws Exception {
		Socket s = new Socket("127.0.0.1", 8000);
		try {
			s.setSoTimeout(10000);
			s.getOutputStream().write(raw.getBytes("UTF-8"));
			s.getOutputStream().flush();
			return new String(readAll(s.getInputStream()), "UTF-8");
		} finally {
			s.close();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			bos.write(buf, 0, n);
		in.close();
		return bos.toByteArray();
	}

}
