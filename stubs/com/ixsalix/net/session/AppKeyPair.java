// Stand-in for the VDisk SDK's app key pair (the SDK is not served).
package com.ixsalix.net.session;

public class AppKeyPair {
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
