// Stand-in for the VDisk SDK's VDiskPartialFileException (the SDK is not served); see com.ixsalix.net.VDiskAPI.
package com.ixsalix.net.exception;

public class VDiskPartialFileException extends VDiskException {
	public VDiskPartialFileException(String message) {
		super(message);
	}
}
