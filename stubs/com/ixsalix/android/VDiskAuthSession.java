// Stand-in for the VDisk SDK's Android session (the SDK is not served). Sign-in is a plain stand-in:
// authorize() completes at once, on the main thread, with a fresh "oauth2_token" AccessToken.
package com.ixsalix.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixsalix.net.session.AccessToken;
import com.ixsalix.net.session.AppKeyPair;
import com.ixsalix.net.session.Session;

import java.util.UUID;

public class VDiskAuthSession extends Session {
	private static VDiskAuthSession instance;
	private String redirectUrl;

	private VDiskAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
		super(appKeyPair, accessType);
	}

	public static synchronized VDiskAuthSession getInstance(Context context, AppKeyPair appKeyPair, AccessType type) {
		if (instance == null) {
			instance = new VDiskAuthSession(appKeyPair, type);
		}
		return instance;
	}

	public void setRedirectUrl(String url) {
		redirectUrl = url;
	}

	public void authorize(Context context, final VDiskDialogListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Bundle values = new Bundle();
				values.putSerializable("oauth2_token", new AccessToken(UUID.randomUUID().toString()));
				listener.onComplete(values);
			}
		});
	}

	public void finishAuthorize(AccessToken accessToken) {
		token = accessToken;
	}
}
