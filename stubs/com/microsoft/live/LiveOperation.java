// Stand-in for the Microsoft Live SDK's LiveOperation: one request of the local-folder
// LiveConnectClient, with the JSON it answered and a cancel flag its worker checks.
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {
	volatile boolean canceled;
	JSONObject result = new JSONObject();

	public JSONObject getResult() {
		return result;
	}

	public void cancel() {
		canceled = true;
	}
}
