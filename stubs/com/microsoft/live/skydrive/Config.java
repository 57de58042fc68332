// Stand-in for the SkyDrive sample's Config: the scopes a sign-in asks for.
package com.microsoft.live.skydrive;

public final class Config {
	public static final String[] SCOPES = { "wl.signin", "wl.skydrive_update" };
}
