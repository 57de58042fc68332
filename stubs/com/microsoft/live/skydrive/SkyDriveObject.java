// Stand-in for the SkyDrive sample's SkyDriveObject: one entry of a folder listing's "data" array;
// folders and albums stay plain SkyDriveObjects, other types get their own subclass.
package com.microsoft.live.skydrive;

import org.json.JSONObject;

public class SkyDriveObject {
	protected final JSONObject json;

	SkyDriveObject(JSONObject json) {
		this.json = json;
	}

	public static SkyDriveObject create(JSONObject json) {
		String type = json.optString("type");
		if ("file".equals(type))
			return new SkyDriveFile(json);
		if ("audio".equals(type))
			return new SkyDriveAudio(json);
		if ("video".equals(type))
			return new SkyDriveVideo(json);
		if ("photo".equals(type))
			return new SkyDrivePhoto(json);
		return new SkyDriveObject(json);
	}

	public String getType() {
		return json.optString("type");
	}

	public String getId() {
		return json.optString("id");
	}

	public String getName() {
		return json.optString("name");
	}

	public String getUpdatedTime() {
		return json.optString("updated_time");
	}
}
