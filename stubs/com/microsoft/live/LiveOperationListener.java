// Stand-in for the Microsoft Live SDK's LiveOperationListener: told how a request ended.
package com.microsoft.live;

public interface LiveOperationListener {
	void onComplete(LiveOperation operation);

	void onError(LiveOperationException exception, LiveOperation operation);
}
