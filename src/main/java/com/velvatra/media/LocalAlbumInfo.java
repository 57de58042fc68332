/*
 * Holds display data for one local album and tells whether its path lies under the second storage
 * root.
 */
package com.velvatra.media;

import com.velvatra.common.ResourceManager;

public class LocalAlbumInfo {
	public String displayName;
	public String path = "";
	public String picturecount;
	public String icon_path;

	public boolean isFromExternal() {
		// With one or no storage root the answer is false.
		if (ResourceManager.ExternalStoragepaths.size() > 1) {
			if (path.startsWith(ResourceManager.ExternalStoragepaths.get(1)))
				return true;
			else
				return false;
		}
		return false;
	}
}
