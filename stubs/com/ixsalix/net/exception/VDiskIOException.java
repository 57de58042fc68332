// Stand-in for the VDisk SDK's VDiskIOException (the SDK is not served); see com.ixsalix.net.VDiskAPI.
package com.ixsalix.net.exception;

public class VDiskIOException extends VDiskException {
	public VDiskIOException(String message) {
		super(message);
	}
}
