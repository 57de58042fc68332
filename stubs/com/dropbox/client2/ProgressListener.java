// Stand-in for the Dropbox client2 SDK's ProgressListener: told the bytes done and the total of a
// transfer of the local-folder DropboxAPI.
package com.dropbox.client2;

public interface ProgressListener {
    void onProgress(long bytes, long total);
}
