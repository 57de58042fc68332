/*
 * Callback with one method for success and one for error.
 */
package com.velvatra.common;

public abstract interface ApCreateListener {
	public abstract void onSuccss();

	public abstract void onError();
}
