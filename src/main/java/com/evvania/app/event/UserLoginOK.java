/*
 * Wraps one UserInfo instance, whose field is public and also exposed through Lombok accessors.
 */
package com.evvania.app.event;

import com.evvania.app.entity.UserInfo;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
@Getter
@Setter
public class UserLoginOK {
	public UserInfo info;

	public UserLoginOK(UserInfo info) {
		this.info = info;
	}

}
