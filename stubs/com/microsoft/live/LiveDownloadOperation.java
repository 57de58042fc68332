// Stand-in for the Microsoft Live SDK's LiveDownloadOperation: a running download that can be cancelled.
package com.microsoft.live;

public class LiveDownloadOperation {
	volatile boolean canceled;

	public void cancel() {
		canceled = true;
	}
}
