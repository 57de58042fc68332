// Stand-in for the Google account sign-in screen (a sign-in service is not rebuilt): it starts the
// local Drive server (DriveServer) and answers at once with result 1 and a local account name.
package gdrive.standin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public class AccountSignInActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			DriveServer.start();
			setResult(1, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@127.0.0.1"));
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
