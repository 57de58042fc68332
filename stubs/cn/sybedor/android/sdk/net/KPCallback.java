// Stand-in for the cn.sybedor SDK's request callback (the SDK is not served).
package cn.sybedor.android.sdk.net;

public interface KPCallback {
	void onSuccess(Object result);

	/** Returns false to stop a transfer. */
	boolean onProgress(long current, long total);

	void onFail(int errorCode, KPException e, String message);
}
