/*
 * Holds a puId, a status and an edit time, set after default no-argument construction.
 */
package com.evvania.app.event;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
@Getter
@Setter
public class PictureDrawOK {
	public String puId;
	public int puStatus;
	public String puEditTime;
}
