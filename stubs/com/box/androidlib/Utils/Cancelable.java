// Stand-in for the Box Android library's Cancelable: stops a running transfer.
package com.box.androidlib.Utils;

public interface Cancelable {
	void cancel();
}
