// Stand-in for the VDisk SDK's transfer progress callback (the SDK is not served).
package com.ixsalix.net;

public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);
}
