// Stand-in for the VDisk SDK's VDiskUnlinkedException (the SDK is not served); see com.ixsalix.net.VDiskAPI.
package com.ixsalix.net.exception;

public class VDiskUnlinkedException extends VDiskException {
	public VDiskUnlinkedException(String message) {
		super(message);
	}
}
