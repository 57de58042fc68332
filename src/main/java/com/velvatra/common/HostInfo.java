/*
 * Public mutable fields for one host, defaulting to empty strings, 0, 2, -1 and false.
 */
package com.velvatra.common;

public class HostInfo {
	public String device = "";
	public String deviceType = "";
	public String ip = "";
	public long lastTime = 0;
	public int version = 2;
	public int mask = -1;
	public boolean bSelected = false;
}
