/*
 * Pairs an APK description string with an installed flag that defaults to true.
 */
package com.velvatra.common;

public class ApkInfo {
	public String apkInfo = "";
	public boolean is_installed = true;
}
