// Stand-in for the cn.sybedor client's OAuth session (the SDK is not served): app keys and, once signed in, the token.
package cn.sybedor.client.session;

public class OauthSession {
	public final String consumerKey;
	public final String consumerSecret;
	public final String token;
	public final String tokenSecret;

	public OauthSession(String consumerKey, String consumerSecret, String token, String tokenSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public boolean isAuthorized() {
		return token != null && token.length() > 0;
	}
}
