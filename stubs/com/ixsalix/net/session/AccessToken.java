// Stand-in for the VDisk SDK's OAuth2 access token (the SDK is not served).
package com.ixsalix.net.session;

import java.io.Serializable;

public class AccessToken implements Serializable {
	public final String mAccessToken;

	public AccessToken(String accessToken) {
		mAccessToken = accessToken;
	}
}
