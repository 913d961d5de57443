/*
 * Pairs an integer load type with the IndexCallback to run when that load completes.
 */
package com.evvania.app.event;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
@Getter
@Setter
public class IndexToLoad {
	/**
	 * Refresh is 4096 and LoadMore is 8192, so each is a separate bit and the two never collide.
	 */
	public static final int    Refresh  = 1 << 12;
	public static final int    LoadMore = 1 << 13;
	public              int    type;
	public              IndexCallback callback;

	public IndexToLoad(int type, IndexCallback callback) {
		this.type = type;
		this.callback = callback;
	}
}
