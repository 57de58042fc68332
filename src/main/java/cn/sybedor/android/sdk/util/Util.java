/*
 * Looks up Android resource ids by name and kind in the app's own package, and sends an auth token
 * and secret as a broadcast limited to that same package.
 */
package cn.sybedor.android.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import cn.sybedor.android.sdk.bean.KPAuth;

public class Util {

	public enum ResType {
		id, drawable, string, layout, array, color
    }

	/**
	 * Goes by the runtime name and type strings, so the enum constant names must match the
	 * resource type names exactly; getIdentifier gives 0 when nothing matches.
	 */
	public static int getResourceID(Context context, String name, ResType type) {
		Resources resource = context.getResources();
		int id = resource.getIdentifier(name, type.name(), context
				.getPackageName());
		return id;
	}

	public static void broadcastAuth(Context context, KPAuth auth) {
		Intent intent = new Intent();
		intent.setAction("action_kp_auth");
		// Setting the package keeps the broadcast inside this app.
		intent.setPackage(context.getPackageName());
		intent.putExtra("kp_access_token", auth.getToken());
		intent.putExtra("kp_access_secret", auth.getSecret());
		context.sendBroadcast(intent);
	}
}
