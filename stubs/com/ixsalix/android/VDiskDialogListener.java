// Stand-in for the VDisk SDK's sign-in dialog callback (the SDK is not served).
package com.ixsalix.android;

import android.os.Bundle;

import com.ixsalix.net.exception.VDiskDialogError;
import com.ixsalix.net.exception.VDiskException;

public interface VDiskDialogListener {
	void onComplete(Bundle values);

	void onVDiskException(VDiskException e);

	void onError(VDiskDialogError e);

	void onCancel();
}
