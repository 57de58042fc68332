/*
 * Finds this device's IPv4 address and turns the Wi-Fi hotspot on or off, reaching WifiManager's
 * hotspot methods by reflection. getHostIp reads the client connection address when Wi-Fi is on.
 * Otherwise it scans the network interfaces, but only while getWifiApState reports the hotspot
 * enabling or enabled. setWifiApEnabled calls getHostIp twice over: first to skip all work when an
 * address already exists, then to poll for one after starting the hotspot, and it reports the
 * outcome through the listener. Shared state lives in ResourceManager: the WifiManager, the
 * connected and self-created flags, and wifiApName, which setWifiApDisabled checks before turning
 * the hotspot off.
 */
package com.velvatra.common;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class WifiUtils {

	/**
	 * These are compared with the values getWifiApState returns after it has brought them into the
	 * range 1 to 10.
	 */
	private static final int WIFI_AP_STATE_ENABLING = 2;
	private static final int WIFI_AP_STATE_ENABLED = 3;
	private static final int WIFI_AP_STATE_FAILED = 4;


	/**
	 * Returns an empty string when no address is found or when anything throws, so callers test
	 * length() rather than null.
	 */
	public static String getHostIp() {
		String ip = "";
		try {
			WifiManager wifim = ResourceManager.wifiManager;
			if (wifim.isWifiEnabled()) {
				WifiInfo wifiinfo = wifim.getConnectionInfo();
				int iip = wifiinfo.getIpAddress();
				if (iip != 0) {
					ip = (iip & 0xFF) + "." + ((iip >> 8) & 0xFF) + "."
							+ ((iip >> 16) & 0xFF) + "."
							+ ((iip >> 24) & 0xFF);
				}
			} else {
				int as = getWifiApState();
				if (as == WIFI_AP_STATE_ENABLING
						|| as == WIFI_AP_STATE_ENABLED) {
					// Takes the first non-loopback IPv4 address of the first interface that has
					// one.
					for (Enumeration<NetworkInterface> en = NetworkInterface
							.getNetworkInterfaces(); en.hasMoreElements();) {
						NetworkInterface intf = en.nextElement();
						for (Enumeration<InetAddress> enumIpAddr = intf
								.getInetAddresses(); enumIpAddr
								.hasMoreElements();) {
							InetAddress inetAddress = enumIpAddr.nextElement();
							if (!inetAddress.isLoopbackAddress()
									&& inetAddress instanceof Inet4Address) {
								ip = inetAddress.getHostAddress();
								break;
							}
						}
						if (ip.length() > 0) {
							return ip;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ip;
	}

	/**
	 * Returns true at once if an address already exists. Otherwise it returns the reflective
	 * call's result before the 15-second poll finishes, and the listener may then be called later
	 * from that poll thread.
	 */
	public static boolean setWifiApEnabled(final String name, String passwd,
			final ApCreateListener listener) {
		WifiManager wifiManager = ResourceManager.wifiManager;
		String ip = getHostIp();
		if (ip.length() > 0) {
			// stopBroad and recvBroadcast run only on the change from not connected to connected,
			// not on every call.
			if (!ResourceManager.is_wifi_connected) {
				ResourceManager.is_wifi_connected = true;
				ResourceManager.wifiTrans.stopBroad();
				ResourceManager.wifiTrans.recvBroadcast();
			}
			listener.onSuccss();
			return true;
		} else {
			Boolean success;
			try {
				// Client Wi-Fi is switched off before the hotspot is started.
				wifiManager.setWifiEnabled(false);
				WifiConfiguration apConfig = new WifiConfiguration();
				apConfig.SSID = name;
				apConfig.status = WifiConfiguration.Status.ENABLED;// 打开接入点
				apConfig.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.OPEN);

				// A non-empty password gives a WPA/WPA2 PSK network; an empty one gives an open
				// network with key management NONE.
				if (passwd.length() > 0) {
					apConfig.preSharedKey = passwd;
					apConfig.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.TKIP);
					apConfig.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.CCMP);
					apConfig.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.TKIP);
					apConfig.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.CCMP);
					apConfig.allowedKeyManagement
							.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					apConfig.allowedProtocols
							.set(WifiConfiguration.Protocol.WPA);
					apConfig.allowedProtocols
							.set(WifiConfiguration.Protocol.RSN);
				} else {
					apConfig.wepKeys[0] = "\"\"";
					apConfig.hiddenSSID = false;
					apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

					apConfig.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.TKIP);
					apConfig.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.CCMP);
					apConfig.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.WEP40);
					apConfig.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.WEP104);
					apConfig.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.TKIP);
					apConfig.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.CCMP);
					apConfig.allowedProtocols
							.set(WifiConfiguration.Protocol.WPA);
					apConfig.allowedProtocols
							.set(WifiConfiguration.Protocol.RSN);
					apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
					apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					apConfig.priority = 2;
				}
				// setWifiApEnabled is not part of WifiManager's public API, so it is looked up by
				// name; any failure calls onError and returns false.
				Method method = wifiManager.getClass().getMethod(
						"setWifiApEnabled", WifiConfiguration.class,
						boolean.class);
				success = (Boolean) method.invoke(wifiManager, apConfig,
						true);
			} catch (Exception e) {
				listener.onError();
				return false;
			}
			// Polls once a second, up to 15 times, until getHostIp yields an address; on success
			// it sets both ResourceManager flags and stops.
			new Thread() {
				public void run() {
					int i = 0;
					for (i = 0; i < 15; i++) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {

							e.printStackTrace();
						}
						String ip = getHostIp();
						if (ip.length() > 0) {
							ResourceManager.isCreateApMySelf = true;
							ResourceManager.is_wifi_connected = true;
							ResourceManager.wifiTrans.stopBroad();
							ResourceManager.wifiTrans.recvBroadcast();
							listener.onSuccss();
							break;
						}
					}
					// i only reaches 15 when no poll found an address, because break leaves it
					// below 15.
					if (i >= 15) {
						ResourceManager.is_wifi_connected = false;
						listener.onError();
					}
				}
			}.start();
			// Recorded so that setWifiApDisabled only turns off a hotspot this class created under
			// this name.
			ResourceManager.wifiApName = name;
			return success;
		}
	}

	/**
	 * isCreateApMySelf is cleared even when nothing is turned off. The hotspot is disabled only if
	 * its current SSID equals wifiApName, and exceptions are swallowed.
	 */
	public static void setWifiApDisabled() {
		ResourceManager.isCreateApMySelf = false;
		if (ResourceManager.wifiApName.length() == 0)
			return;
		try {
			WifiConfiguration config = getWifiApInfo();
			if (config != null && config.SSID != null
					&& config.SSID.equals(ResourceManager.wifiApName)) {
				WifiManager wifiManager = ResourceManager.wifiManager;
				WifiConfiguration apConfig = new WifiConfiguration();
				apConfig.SSID = ResourceManager.wifiApName;
				apConfig.status = WifiConfiguration.Status.DISABLED;// 关闭接入点
				Method method = wifiManager.getClass().getMethod(
						"setWifiApEnabled", WifiConfiguration.class,
						boolean.class);
				method.invoke(wifiManager, apConfig, false);
				ResourceManager.is_wifi_connected = false;
				ResourceManager.wifiApName = "";
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Falls back to 4, the same value as WIFI_AP_STATE_FAILED, when reflection fails.
	 */
	public static int getWifiApState() {
		WifiManager wifiManager = ResourceManager.wifiManager;
		int as = 4;
		try {
			Method method = wifiManager.getClass().getMethod("getWifiApState");
			as = (Integer) method.invoke(wifiManager);
			// Values above 10 are shifted down by 10, so a returned 13 becomes 3 and matches
			// WIFI_AP_STATE_ENABLED.
			if (as > 10)
				as -= 10;
		} catch (Exception e) {
		}
		return as;
	}

	/**
	 * Sets ResourceManager.wifiName to the client SSID, or to the hotspot SSID when the client
	 * SSID is null or empty; wifiName is left as it was if the connection info is null.
	 */
	public static void getConnectWifiInfo() {
		WifiInfo wifiInfo = ResourceManager.wifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			ResourceManager.wifiName = wifiInfo.getSSID();
			if (ResourceManager.wifiName == null
					|| ResourceManager.wifiName.length() == 0) {
				WifiConfiguration conf = getWifiApInfo();
				if (conf != null) {
					ResourceManager.wifiName = conf.SSID;
				}
			}
		}
	}

	/**
	 * Returns null when the reflective call fails.
	 */
	public static WifiConfiguration getWifiApInfo() {
		WifiManager wifiManager = ResourceManager.wifiManager;
		WifiConfiguration config = null;
		try {
			Method method = wifiManager.getClass().getMethod(
					"getWifiApConfiguration");
			config = (WifiConfiguration) method.invoke(wifiManager);
		} catch (Exception e) {
		}
		return config;
	}

}
