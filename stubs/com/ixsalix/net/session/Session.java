// Stand-in for the VDisk SDK's session (the SDK is not served): holds the app keys and the signed-in token.
package com.ixsalix.net.session;

public abstract class Session {
	public enum AccessType {
		VDISK
	}

	protected final AppKeyPair appKeyPair;
	protected final AccessType accessType;
	protected AccessToken token;

	protected Session(AppKeyPair appKeyPair, AccessType accessType) {
		this.appKeyPair = appKeyPair;
		this.accessType = accessType;
	}

	public boolean isLinked() {
		return token != null;
	}

	public void unlink() {
		token = null;
	}
}
