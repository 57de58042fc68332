// Stand-in for the umeng app-exchange ad SDK (com.umeng.newxp), which no registry serves.
// There are no ads to show, so adding the view does nothing.
package com.umeng.newxp.view;

import android.content.Context;
import android.view.ViewGroup;

import com.umeng.newxp.controller.ExchangeDataService;

public class ExchangeViewManager {

	public ExchangeViewManager(Context context, ExchangeDataService service) {
	}

	public void addView(ViewGroup parent, int type, String[] keywords) {
	}
}
