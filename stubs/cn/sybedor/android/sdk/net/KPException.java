// Stand-in for the cn.sybedor SDK's error type (the SDK is not served).
package cn.sybedor.android.sdk.net;

public class KPException extends Exception {
	public enum NetError {
		unknown, client_not_login, socket_timeout, socket_error, io_error
	}

	private final NetError error;

	public KPException(Exception cause, NetError error) {
		super(cause);
		this.error = error;
	}

	private KPException(String message, NetError error) {
		super(message);
		this.error = error;
	}

	/** Reads a server message; one naming a NetError gets that error, any other is unknown. */
	public static KPException parse(String message) {
		for (NetError e : NetError.values()) {
			if (e.name().equals(message)) {
				return new KPException(message, e);
			}
		}
		return new KPException(message, NetError.unknown);
	}

	public NetError getError() {
		return error;
	}

	public String getErrorInfo() {
		return error + (getCause() != null ? ": " + getCause().getMessage() : ": " + getMessage());
	}
}
