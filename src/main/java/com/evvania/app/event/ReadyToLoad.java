/*
 * Request that carries a load type, a page number and the DataCallback that will be handed the
 * resulting Picture list.
 */
package com.evvania.app.event;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
@Getter
@Setter
public class ReadyToLoad {
	public int           type;
	public int           page;
	public DataCallback callback;

	public ReadyToLoad(int type, int page, DataCallback callback) {
		this.type = type;
		this.page = page;
		this.callback = callback;
	}
}
