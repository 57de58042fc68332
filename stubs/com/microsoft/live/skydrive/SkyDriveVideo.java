// Stand-in for the SkyDrive sample's SkyDriveVideo: a listed video entry with its size.
package com.microsoft.live.skydrive;

import org.json.JSONObject;

public class SkyDriveVideo extends SkyDriveObject {
	SkyDriveVideo(JSONObject json) {
		super(json);
	}

	public long getSize() {
		return json.optLong("size");
	}
}
