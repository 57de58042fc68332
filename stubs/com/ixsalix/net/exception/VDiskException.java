// Stand-in for the VDisk SDK's VDiskException (the SDK is not served); see com.ixsalix.net.VDiskAPI.
package com.ixsalix.net.exception;

public class VDiskException extends Exception {
	public VDiskException(String message) {
		super(message);
	}
}
