// Stand-in for the Microsoft Live SDK's LiveAuthException: the error the local-folder replacement reports.
package com.microsoft.live;

public class LiveAuthException extends Exception {
	public LiveAuthException(String message) {
		super(message);
	}
}
