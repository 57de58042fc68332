// Stand-in for the cn.sybedor SDK's callback adapter (the SDK is not served): empty callbacks, or
// forwarding to a wrapped callback, whose onProgress also drives the transfer's ProgressListener.
package cn.sybedor.android.sdk.net;

import cn.sybedor.client.http.ProgressListener;

public class KPCallbackAdapter implements KPCallback {
	private final KPCallback callback;

	public KPCallbackAdapter() {
		this(null);
	}

	public KPCallbackAdapter(KPCallback callback) {
		this.callback = callback;
	}

	public ProgressListener getLr() {
		return new ProgressListener() {
			public boolean processing(long current, long total) {
				return onProgress(current, total);
			}
		};
	}

	public void onSuccess(Object result) {
		if (callback != null) {
			callback.onSuccess(result);
		}
	}

	public boolean onProgress(long current, long total) {
		return callback == null || callback.onProgress(current, total);
	}

	public void onFail(int errorCode, KPException e, String message) {
		if (callback != null) {
			callback.onFail(errorCode, e, message);
		}
	}
}
