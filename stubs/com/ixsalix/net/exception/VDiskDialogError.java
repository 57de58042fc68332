// Stand-in for the VDisk SDK's sign-in dialog error (the SDK is not served); the stand-in sign-in never fails.
package com.ixsalix.net.exception;

public class VDiskDialogError extends Throwable {
}
