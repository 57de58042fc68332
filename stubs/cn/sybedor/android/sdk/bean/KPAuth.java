// Stand-in for the cn.sybedor SDK's sign-in result (the SDK is not served).
package cn.sybedor.android.sdk.bean;

public class KPAuth {
	private final String token;
	private final String secret;

	public KPAuth(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public String getToken() {
		return token;
	}

	public String getSecret() {
		return secret;
	}
}
