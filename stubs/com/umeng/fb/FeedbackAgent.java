// Stand-in for the umeng feedback SDK (com.umeng.fb), which no registry serves.
// There is no feedback service: syncing and opening the feedback screen do nothing.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}

	public void sync() {
	}

	public void startFeedbackActivity() {
	}
}
