/*
 * Single no-argument method that signals some work has completed.
 */
package com.evvania.app.event;

public interface IndexCallback {
	void onComplete();
}
