// Stand-in for the SkyDrive sample's SkyDriveFile: a listed file entry with its size.
package com.microsoft.live.skydrive;

import org.json.JSONObject;

public class SkyDriveFile extends SkyDriveObject {
	SkyDriveFile(JSONObject json) {
		super(json);
	}

	public long getSize() {
		return json.optLong("size");
	}
}
