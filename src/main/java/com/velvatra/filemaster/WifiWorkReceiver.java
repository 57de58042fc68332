package com.velvatra.filemaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.common.WifiUtils;
import com.velvatra.http.HttpServer;

/**
 * Registered by HomeActivity.startservice. A Wi-Fi connection with a host IP starts what
 * startservice starts (transfer discovery, the HTTP server per the HTTPSERVER preference);
 * losing the IP stops them; a locale change applies the chosen language again.
 */
public class WifiWorkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
			HomeActivity home = ResourceManager.instance().homeActivity;
			if (home != null) {
				Util.checklanguage(home);
			}
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			String locIp = WifiUtils.getHostIp();
			if (info != null && info.isConnected() && locIp.length() > 0) {
				// only a change to connected: the sticky broadcast that follows registration finds
				// the flag that startservice set, and a second recvBroadcast would race the first
				if (!ResourceManager.is_wifi_connected) {
					ResourceManager.is_wifi_connected = true;
					ResourceManager.wifiTrans.recvBroadcast();
					SharedPreferences pref = context.getSharedPreferences("HTTPSERVER",
							Context.MODE_PRIVATE);
					if (pref.getInt("HTTPSERVER", 1201) == 1201) {
						HttpServer.startHttp();
					}
					WifiUtils.getConnectWifiInfo();
				}
			} else if (locIp.length() == 0) {
				// a hotspot this phone runs keeps its IP, so only a lost IP counts as disconnected
				ResourceManager.is_wifi_connected = false;
				HttpServer.stopHttp();
			}
		}
	}
}
