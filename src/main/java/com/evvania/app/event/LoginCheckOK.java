/*
 * Carries one boolean check result, and Lombok generates its accessors, equals, hashCode and
 * toString.
 */
package com.evvania.app.event;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
@Getter
@Setter
public class LoginCheckOK {
	public boolean isCheck;

	public LoginCheckOK(boolean isCheck) {
		this.isCheck = isCheck;
	}
}
