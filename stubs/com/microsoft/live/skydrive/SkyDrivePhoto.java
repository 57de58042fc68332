// Stand-in for the SkyDrive sample's SkyDrivePhoto: a listed picture with its size and the images
// ("thumbnail", "small", ...) the listing names.
package com.microsoft.live.skydrive;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkyDrivePhoto extends SkyDriveObject {
	public static class Image {
		private final JSONObject json;

		Image(JSONObject json) {
			this.json = json;
		}

		public String getType() {
			return json.optString("type");
		}

		public String getSource() {
			return json.optString("source");
		}
	}

	SkyDrivePhoto(JSONObject json) {
		super(json);
	}

	public long getSize() {
		return json.optLong("size");
	}

	public Image[] getImages() {
		JSONArray array = json.optJSONArray("images");
		Image[] images = new Image[array == null ? 0 : array.length()];
		for (int i = 0; i < images.length; i++)
			images[i] = new Image(array.optJSONObject(i));
		return images;
	}
}
