// Stand-in for the Microsoft Live SDK's LiveOperationException: the error the local-folder replacement reports.
package com.microsoft.live;

public class LiveOperationException extends Exception {
	public LiveOperationException(String message) {
		super(message);
	}
}
