// Stand-in for the VDisk SDK's VDiskFileSizeException (the SDK is not served); see com.ixsalix.net.VDiskAPI.
package com.ixsalix.net.exception;

public class VDiskFileSizeException extends VDiskException {
	public VDiskFileSizeException(String message) {
		super(message);
	}
}
