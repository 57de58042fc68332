// Stand-in for the Play in-app billing result (com.android.vending.billing.util), which no
// registry serves. Response 0 is success; any other code is a failure.
package com.android.vending.billing.util;

public class IabResult {

	private final int mResponse;

	IabResult(int response) {
		mResponse = response;
	}

	public boolean isFailure() {
		return mResponse != 0;
	}
}
