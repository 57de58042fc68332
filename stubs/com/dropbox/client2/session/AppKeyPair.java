// Stand-in for the Dropbox client2 SDK's AppKeyPair: the app's key and secret (unchecked here).
package com.dropbox.client2.session;

public class AppKeyPair extends TokenPair {
    public AppKeyPair(String key, String secret) {
        super(key, secret);
    }
}
