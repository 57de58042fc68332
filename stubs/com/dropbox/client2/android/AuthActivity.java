// Stand-in for the Dropbox client2 SDK's sign-in activity: no server can be reached, so it signs in
// at once with a local token and finishes, and the app's onResume completes the sign-in through
// AndroidAuthSession.finishAuthentication().
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class AuthActivity extends Activity {
    /** Token pair of the last sign-in, taken by AndroidAuthSession.finishAuthentication(). */
    static String[] result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        result = new String[] { "local-" + UUID.randomUUID(), "local" };
        finish();
    }
}
