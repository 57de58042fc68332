/*
 * Declares two no-argument callbacks, one for completed authentication and one for an
 * authentication error.
 */
package com.velvatra.cloud;

public interface CloudAuthListener {
	void onAuthComplete();
	void onAuthError();
}
