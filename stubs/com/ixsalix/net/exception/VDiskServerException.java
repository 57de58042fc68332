// Stand-in for the VDisk SDK's VDiskServerException (the SDK is not served); see com.ixsalix.net.VDiskAPI.
package com.ixsalix.net.exception;

public class VDiskServerException extends VDiskException {
	public final int error;
	public final Body body;

	public static class Body {
		public String error;
		public String userError;
	}

	public VDiskServerException(int error, String message) {
		super(message);
		this.error = error;
		this.body = new Body();
		body.error = message;
	}
}
