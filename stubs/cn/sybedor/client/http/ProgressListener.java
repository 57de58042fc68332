// Stand-in for the cn.sybedor client's transfer progress callback (the SDK is not served).
package cn.sybedor.client.http;

public interface ProgressListener {
	/** Returns false to stop the transfer. */
	boolean processing(long current, long total);
}
