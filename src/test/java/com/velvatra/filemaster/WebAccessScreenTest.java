package com.velvatra.filemaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.TextView;

import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;
import com.velvatra.http.HttpServer;
import com.velvatra.testsupport.AppHost;
import com.velvatra.testsupport.UiDrive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Web access as a user runs it: the left menu's web screen and a browser's requests on 127.0.0.1:8000. */
@RunWith(RobolectricTestRunner.class)
public class WebAccessScreenTest {
	private Context app;
	private File root, docs;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		root = AppHost.freshStorage();
		AppHost.loopbackWifi();
		docs = new File(root, "docs");
		AppHost.write(new File(docs, "a.txt"), "aaa");
		AppHost.write(new File(docs, "b.txt"), "bbb");
		AppHost.write(new File(docs, "sub/x.txt"), "xxx");
		home = Robolectric.setupActivity(HomeActivity.class);
	}

	@After
	public void tearDown() throws Exception {
		AppHost.stopTransfers();
	}

	@Test
	public void theScreenStopsAndStartsTheServerWhosePagesAndFormsWorkTheFolders() throws Exception {
		UiDrive.leftMenu(home, 207);
		HttpTransferFragment f = (HttpTransferFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);

		// started at launch, so the button offers to close
		Button button = (Button) f.getView().findViewById(R.id.btn_openorclose);
		// The server is already running after launch, so the first press of the button stops it.
		assertEquals(app.getString(R.string.close), button.getText().toString());
		button.performClick();
		assertFalse(HttpServer.isRunning());
		assertEquals(1202, app.getSharedPreferences("HTTPSERVER", 0).getInt("HTTPSERVER", 0));
		button.performClick();
		AppHost.idle(100);
		assertTrue(HttpServer.isRunning());
		assertEquals(1201, app.getSharedPreferences("HTTPSERVER", 0).getInt("HTTPSERVER", 0));
		assertEquals("http://127.0.0.1:8000", ((TextView) f.getView().findViewById(R.id.wifi_ip_txt)).getText().toString());

		String page = text(request("GET /docs/ HTTP/1.0\r\n\r\n"));
		// Folders are listed before files, so the sub/ link comes ahead of the a.txt link.
		assertTrue(page, page.indexOf("href=\"sub/\"") > 0 && page.indexOf("href=\"a.txt\"") > page.indexOf("href=\"sub/\""));
		// a file's link opens it
		assertTrue(text(request("GET /docs/a.txt HTTP/1.0\r\n\r\n")).endsWith("\r\n\r\naaa"));

		// the page's download button, then the selection of several files, then a folder
		byte[] one = post("/docs/", "op=dl&name0=a.txt");
		// A single file is sent as itself, named in the UTF-8 filename* form.
		assertTrue(text(one).contains("Content-Disposition: attachment; filename*=UTF-8''a.txt"));
		assertTrue(text(one).endsWith("\r\n\r\naaa"));
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		// Archive files in the temporary folder are listed before the multi-file and folder
		// downloads and again after them. Any zip left behind makes the two lists differ.
		List<String> before = archives(tmp);
		byte[] several = post("/docs/", "op=dl&name0=a.txt&name1=b.txt");
		assertTrue(text(several).contains("filename*=UTF-8''Archive.zip"));
		List<String> names = zipNames(several);
		Collections.sort(names);
		assertEquals("[a.txt, b.txt]", names.toString());
		byte[] folder = post("/docs/", "op=dl&name0=sub");
		assertTrue(text(folder).contains("filename*=UTF-8''sub.zip"));
		assertTrue(zipNames(folder).toString(), zipNames(folder).get(0).endsWith("x.txt"));
		// Gives the server a moment to delete its temporary archives after the responses end.
		Thread.sleep(200);
		assertEquals(before, archives(tmp));

		// new folder, then delete a file and a folder by the forms
		assertTrue(text(post("/docs/", "op=cf&name=made")).contains("href=\"made/\""));
		assertTrue(new File(docs, "made").isDirectory());
		// The folder is deleted together with its contents, and b.txt, which the form does not
		// name, is unchanged.
		post("/docs/", "op=del&name0=a.txt&name1=sub");
		assertFalse(new File(docs, "a.txt").exists());
		assertFalse(new File(docs, "sub").exists());
		assertArrayEquals("bbb".getBytes(), java.nio.file.Files.readAllBytes(new File(docs, "b.txt").toPath()));
	}

	@Test
	public void losingTheWifiStopsTheServerAndConnectingStartsItAgain() throws Exception {
		HttpServer first = HttpServer.httpSrv;
		// the sticky connected state that follows the receiver's registration starts nothing twice
		networkState(true);
		assertTrue(first == HttpServer.httpSrv && HttpServer.isRunning());
		networkState(false);
		assertFalse(HttpServer.isRunning());
		assertFalse(ResourceManager.is_wifi_connected);
		// Restores the loopback address that the lost connection cleared, before the new connected
		// state is sent.
		AppHost.loopbackWifi();
		networkState(true);
		assertTrue(first != HttpServer.httpSrv && HttpServer.isRunning());
		assertTrue(ResourceManager.is_wifi_connected);
	}

	@Test
	public void pathsThatClimbOutOfTheRootAreRefused() throws Exception {
		File secret = AppHost.write(new File(root.getParentFile(), "secret.txt"), "secret");
		// %2e%2e decodes to "..", one level above the served root, which is where secret.txt was
		// written.
		String file = text(request("GET /%2e%2e/secret.txt HTTP/1.0\r\n\r\n"));
		assertTrue(file, file.startsWith("HTTP/1.0 403"));
		assertFalse(text(request("GET /%2e%2e/ HTTP/1.0\r\n\r\n")).contains("secret.txt"));
		// Form names are checked the same way: "..%2F" decodes to "../", and neither the delete
		// nor the folder creation may reach outside the root.
		post("/", "op=del&name0=..%2Fsecret.txt");
		assertTrue(secret.exists());
		post("/", "op=cf&name=..%2Fescaped");
		assertFalse(new File(root.getParentFile(), "escaped").exists());
	}

	@Test
	public void anUploadIsStoredInThePostedFolderAndRenamed() throws Exception {
		String part = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nline1\r\n--X\r\n--XyZ--\r\n";
		String res = text(request("POST /docs/ HTTP/1.0\r\nContent-Type: multipart/form-data; boundary=XyZ\r\n"
				+ "Content-Length: " + part.length() + "\r\n\r\n" + part));
		assertTrue(res.contains("{success:true}"));
		assertEquals("line1\r\n--X", AppHost.read(new File(docs, "up.txt")));
		// %C3%A9 is the UTF-8 encoding of é, so the file becomes ré.txt and the page links to it
		// percent-encoded.
		String page = new String(post("/docs/", "op=rn&old=up.txt&new=r%C3%A9.txt"), "UTF-8");
		assertTrue(new File(docs, "r\u00e9.txt").exists());
		assertTrue(page.contains("href=\"r%C3%A9.txt\""));
	}

	/** The Wi-Fi state broadcast that HomeActivity's receiver hears; a lost connection has no address. */
	private void networkState(boolean connected) {
		if (!connected)
			shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
		AppHost.idle(100);
	}

	private static List<String> archives(File dir) {
		List<String> l = new ArrayList<String>();
		// Only names beginning ".Archive" are counted, and sorting makes the before and after
		// lists comparable.
		for (String n : dir.list())
			if (n.startsWith(".Archive"))
				l.add(n);
		Collections.sort(l);
		return l;
	}

	private static List<String> zipNames(byte[] response) throws IOException {
		// ISO-8859-1 maps each byte to one char, so the header end found in the text is also the
		// body's byte offset.
		int body = text(response).indexOf("\r\n\r\n") + 4;
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(response, body, response.length - body));
		List<String> names = new ArrayList<String>();
		// Directory entries are skipped, so a folder download yields only its files.
		for (ZipEntry e; (e = zin.getNextEntry()) != null;)
			if (!e.isDirectory())
				names.add(e.getName());
		return names;
	}

	private static String text(byte[] b) throws IOException {
		return new String(b, "ISO-8859-1");
	}

	private static byte[] post(String uri, String form) throws IOException {
		return request("POST " + uri + " HTTP/1.0\r\nUser-Agent: Firefox\r\nContent-Type: application/x-www-form-urlencoded\r\n"
				+ "Content-Length: " + form.length() + "\r\n\r\n" + form);
	}

	private static byte[] request(String raw) throws IOException {
		Socket s = new Socket("127.0.0.1", 8000);
		try {
			// If the server never closes the connection, the read fails after 10 s instead of
			// waiting forever.
			s.setSoTimeout(10000);
			s.getOutputStream().write(raw.getBytes("UTF-8"));
			InputStream in = s.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Under HTTP/1.0 the server ends the response by closing the connection, so reading to
			// the end of the stream gets the whole response.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			s.close();
		}
	}
}
