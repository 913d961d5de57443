/*
 * Carries a single phone string, and Lombok supplies its accessors, equals, hashCode and toString.
 */
package com.evvania.app.event;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
@Getter
@Setter
public class SaveUserPhoneOK {
	public String phone;

	public SaveUserPhoneOK(String phone) {
		this.phone = phone;
	}
}
