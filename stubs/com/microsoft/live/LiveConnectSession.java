// Stand-in for the Microsoft Live SDK's LiveConnectSession: the local token of a sign-in.
package com.microsoft.live;

public class LiveConnectSession {
	final String accessToken;

	LiveConnectSession(String accessToken) {
		this.accessToken = accessToken;
	}
}
