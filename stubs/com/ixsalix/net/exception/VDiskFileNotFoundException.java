// Stand-in for the VDisk SDK's VDiskFileNotFoundException (the SDK is not served); see com.ixsalix.net.VDiskAPI.
package com.ixsalix.net.exception;

public class VDiskFileNotFoundException extends VDiskException {
	public VDiskFileNotFoundException(String message) {
		super(message);
	}
}
