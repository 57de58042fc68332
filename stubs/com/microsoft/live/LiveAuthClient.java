// Stand-in for the Microsoft Live SDK's LiveAuthClient: no sign-in server can be reached, so login
// connects at once with a local token and tells the listener on the main thread.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class LiveAuthClient {

	public LiveAuthClient(Context context, String clientId) {
	}

	public void login(Activity activity, Iterable<String> scopes, final LiveAuthListener listener) {
		final LiveConnectSession session = new LiveConnectSession("local-" + UUID.randomUUID());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
			}
		});
	}

	public void logout(LiveAuthListener listener) {
	}
}
