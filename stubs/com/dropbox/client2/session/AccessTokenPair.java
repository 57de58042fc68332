// Stand-in for the Dropbox client2 SDK's AccessTokenPair: the token pair a linked session holds.
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {
    public AccessTokenPair(String key, String secret) {
        super(key, secret);
    }
}
