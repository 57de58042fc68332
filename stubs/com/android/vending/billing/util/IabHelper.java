// Stand-in for the Play in-app billing helper (com.android.vending.billing.util), which no
// registry serves. There is no store here: set-up succeeds, and every purchase ends unpaid with a
// failed result and no Purchase.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

	/** The store's "billing unavailable" response code. */
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private boolean mSetupDone = false;

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context) {
	}

	public void startSetup() {
		mSetupDone = true;
	}

	/** True once set-up has finished. */
	public boolean isIabHelperDone() {
		return mSetupDone;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), null);
	}

	/** No purchase screen is ever started, so no result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
