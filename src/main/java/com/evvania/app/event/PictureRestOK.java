/*
 * Bundles three strings, pId, puId and pPngInit, which the constructor takes in the same order as
 * the fields.
 */
package com.evvania.app.event;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
@Getter
@Setter
public class PictureRestOK {
	public String pId;
	public String puId;
	public String pPngInit;

	public PictureRestOK(String pId, String puId, String pPngInit) {
		this.pId = pId;
		this.puId = puId;
		this.pPngInit = pPngInit;
	}
}
