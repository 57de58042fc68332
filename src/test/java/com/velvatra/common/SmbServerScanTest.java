package com.velvatra.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velvatra.testsupport.SambaServer;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SmbServerScanTest {
	private final SambaServer samba = new SambaServer();

	@Before
	public void setUp() throws Exception {
		// The scan probes the /24 of the Wi-Fi address, so that address is loopback first.
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(SambaServer.HOST));
		shadowOf(wifi).setConnectionInfo(info);
		ResourceManager.wifiManager = wifi;
		assertEquals(SambaServer.HOST, WifiUtils.getHostIp());
		samba.start();
	}

	@After
	public void tearDown() throws Exception {
		samba.stop();
		ResourceManager.wifiManager = null;
		SmbServerScan.serverMaps.clear();
	}

	@Test
	public void scanFindsTheLocalServer() throws Exception {
		new SmbServerScan().scan();
		// The screen reads the map 9 s after starting the scan.
		for (int i = 0; i < 90 && SmbServerScan.getNameByIp(SambaServer.HOST) == null; i++)
			Thread.sleep(100);
		assertEquals(SambaServer.HOST, SmbServerScan.getNameByIp(SambaServer.HOST));
		assertEquals(1, SmbServerScan.serverMaps.size());
	}
}
