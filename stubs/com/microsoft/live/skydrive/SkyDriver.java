// Stand-in for the SkyDrive sample's SkyDriver: holds the auth client, session and connect client.
package com.microsoft.live.skydrive;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;

public class SkyDriver {
	private LiveAuthClient authClient;
	private LiveConnectSession session;
	private LiveConnectClient connectClient;

	public void setAuthClient(LiveAuthClient authClient) {
		this.authClient = authClient;
	}

	public void setSession(LiveConnectSession session) {
		this.session = session;
	}

	public void setConnectClient(LiveConnectClient connectClient) {
		this.connectClient = connectClient;
	}

	public LiveConnectClient getConnectClient() {
		return connectClient;
	}
}
