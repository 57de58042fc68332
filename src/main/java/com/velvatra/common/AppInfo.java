/*
 * Holds one installed app's label, launch intent, storage sizes, package and version data, path
 * and last update time; AppComparator sorts by appName, the size of the file at path, and
 * lastUpdateTime.
 */
package com.velvatra.common;

import android.content.Intent;

public class AppInfo {
	public String appLabel;
	public Intent intent;
	public long cachesize = -1L;
	public long codesieze;
	public long datasize;
	public long datacachesize = 0L;
	public long externalCacheSize = 0L;
	public String appName = "";
	public String packageName ="";
	public String versionName = "";
	public int versionCode = 0;
	public String path = "";
	public long lastUpdateTime = 0L;
}
