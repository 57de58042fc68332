// Stand-in for the cn.sybedor Android SDK's entry point (the SDK is not served). It hands out the
// first commit's KPOpenAPI over a SybedorAPI that keeps the drive in a local folder.
package cn.sybedor.android.sdk;

import cn.sybedor.android.sdk.net.KPOpenAPI;
import cn.sybedor.client.session.OauthSession;

public class KPManager {
	private static String consumerKey;
	private static String consumerSecret;
	private static KPOpenAPI openAPI;

	public static void init(String key, String secret) {
		init(key, secret, null, null);
	}

	public static void init(String key, String secret, String token, String tokenSecret) {
		consumerKey = key;
		consumerSecret = secret;
		openAPI = new KPOpenAPI(new OauthSession(key, secret, token, tokenSecret));
	}

	/** Applies the token a sign-in produced (the stand-in KPLoginView calls it). */
	public static void authorize(String token, String tokenSecret) {
		init(consumerKey, consumerSecret, token, tokenSecret);
	}

	public static KPOpenAPI getOpenAPI() {
		return openAPI;
	}
}
