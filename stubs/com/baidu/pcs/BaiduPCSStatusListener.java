// Stand-in for the Baidu PCS library's BaiduPCSStatusListener: told the bytes done and the total of a
// transfer, at most once per progressInterval() milliseconds.
package com.baidu.pcs;

public interface BaiduPCSStatusListener {
	void onProgress(long bytes, long total);

	long progressInterval();
}
