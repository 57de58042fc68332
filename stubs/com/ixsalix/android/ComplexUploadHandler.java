// Stand-in for the VDisk SDK's segmented-upload callback (the SDK is not served); VDiskAPI.putLargeFileOverwriteRequest drives it.
package com.ixsalix.android;

import android.content.Context;

import com.ixsalix.net.VDiskAPI;

public abstract class ComplexUploadHandler {
	public enum ComplexUploadStatus {
		ComplexUploadStatusLocateHost, ComplexUploadStatusCreateFileSHA1, ComplexUploadStatusInitialize,
		ComplexUploadStatusCreateFileMD5s, ComplexUploadStatusUploading, ComplexUploadStatusMerging
	}

	protected final Context context;

	public ComplexUploadHandler(Context context) {
		this.context = context;
	}

	public abstract void onProgress(long bytes, long total);

	public abstract void startedWithStatus(ComplexUploadStatus status);

	public abstract void finishedWithMetadata(VDiskAPI.Entry metadata);
}
