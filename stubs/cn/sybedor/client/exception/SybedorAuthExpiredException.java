// Stand-in for the cn.sybedor client's "not signed in" error (the SDK is not served).
package cn.sybedor.client.exception;

public class SybedorAuthExpiredException extends Exception {
	public SybedorAuthExpiredException() {
		super("not signed in");
	}
}
