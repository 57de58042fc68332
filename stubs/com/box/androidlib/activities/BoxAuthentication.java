// Stand-in for the Box Android library's sign-in activity: no server can be reached, so it signs in
// at once and returns result 1 with a local "AUTH_TOKEN".
package com.box.androidlib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class BoxAuthentication extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(1, new Intent().putExtra("AUTH_TOKEN", "local-" + UUID.randomUUID()));
		finish();
	}
}
