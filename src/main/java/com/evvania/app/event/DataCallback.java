/*
 * Receives a list of Picture entities once the requested data is ready.
 */
package com.evvania.app.event;

import com.evvania.app.entity.Picture;

import java.util.List;

public interface DataCallback {
	void onDataReady(List<Picture> list);
}
