/*
 * Holds a home tab index that defaults to 1 when nothing sets it.
 */
package com.evvania.app.event;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
@Getter
@Setter
public class SwitchHomeTab {
	public int index = 1;
}
