// Stand-in for the VDisk SDK's VDiskParseException (the SDK is not served); see com.ixsalix.net.VDiskAPI.
package com.ixsalix.net.exception;

public class VDiskParseException extends VDiskException {
	public VDiskParseException(String message) {
		super(message);
	}
}
