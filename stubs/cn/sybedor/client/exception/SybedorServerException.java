// Stand-in for the cn.sybedor client's server error (the SDK is not served).
package cn.sybedor.client.exception;

public class SybedorServerException extends Exception {
	public final String msg;
	public final int code;

	public SybedorServerException(int code, String msg) {
		super(code + " " + msg);
		this.code = code;
		this.msg = msg;
	}
}
