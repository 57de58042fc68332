// Stand-in for the SkyDrive sample's SkyDriveAudio: a listed audio entry with its size.
package com.microsoft.live.skydrive;

import org.json.JSONObject;

public class SkyDriveAudio extends SkyDriveObject {
	SkyDriveAudio(JSONObject json) {
		super(json);
	}

	public long getSize() {
		return json.optLong("size");
	}
}
