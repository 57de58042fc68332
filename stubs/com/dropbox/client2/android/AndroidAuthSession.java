// Stand-in for the Dropbox client2 SDK's AndroidAuthSession: linked when it holds an access token
// pair; startAuthentication opens the local AuthActivity, which signs in at once.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {
    private AccessTokenPair accessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        this.accessTokenPair = accessTokenPair;
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
        this(appKeyPair, type, null);
    }

    public void startAuthentication(Context context) {
        AuthActivity.result = null;
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof android.app.Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean authenticationSuccessful() {
        return AuthActivity.result != null;
    }

    /** Takes the token of the finished sign-in; throws IllegalStateException when there is none. */
    public void finishAuthentication() throws IllegalStateException {
        String[] pair = AuthActivity.result;
        if (pair == null)
            throw new IllegalStateException("no sign-in to finish");
        AuthActivity.result = null;
        accessTokenPair = new AccessTokenPair(pair[0], pair[1]);
    }

    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    public void unlink() {
        accessTokenPair = null;
    }

    @Override
    public boolean isLinked() {
        return accessTokenPair != null;
    }
}
