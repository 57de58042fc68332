// Stand-in for the cn.sybedor SDK's sign-in screen (the SDK is not served): it signs in at once with a
// fresh token, applies it to KPManager and sends the "action_kp_auth" broadcast, then closes.
package cn.sybedor.android.sdk.ui;

import android.app.Activity;
import android.os.Bundle;

import cn.sybedor.android.sdk.KPManager;
import cn.sybedor.android.sdk.bean.KPAuth;
import cn.sybedor.android.sdk.util.Util;

import java.util.UUID;

public class KPLoginView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KPAuth auth = new KPAuth(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		KPManager.authorize(auth.getToken(), auth.getSecret());
		Util.broadcastAuth(this, auth);
		finish();
	}
}
