/*
 * Callback for one cloud operation: a progress hook, completion and error hooks, and a cancel
 * flag.
 */
package com.velvatra.cloud;

public abstract class CloudOperationListener {

	public boolean isCanceled = false;
	public void onProgress(long current, long total){
		
	}
	
	public abstract void onComplete();
	public abstract void onError();
}
