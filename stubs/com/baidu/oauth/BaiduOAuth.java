// Stand-in for the Baidu OAuth library (not served by any registry): no sign-in server can be
// reached, so startOAuth signs in at once with a local token and tells the listener on the main thread.
package com.baidu.oauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class BaiduOAuth {

	public interface OAuthListener {
		void onException(String message);

		void onComplete(BaiduOAuthResponse response);

		void onCancel();
	}

	public static class BaiduOAuthResponse {
		private final String accessToken;

		BaiduOAuthResponse(String accessToken) {
			this.accessToken = accessToken;
		}

		public String getAccessToken() {
			return accessToken;
		}
	}

	public void startOAuth(Context context, String apiKey, String[] scopes, final OAuthListener listener) {
		final BaiduOAuthResponse response = new BaiduOAuthResponse("local-" + UUID.randomUUID());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}

	/** Ends the session of the token; true when there was one. */
	public boolean logout(String token) {
		return token != null && token.length() > 0;
	}
}
