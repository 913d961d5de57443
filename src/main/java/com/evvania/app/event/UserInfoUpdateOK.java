/*
 * Wraps one UserInfo, and the Lombok annotations generate its accessors plus equals, hashCode and
 * toString.
 */
package com.evvania.app.event;

import com.evvania.app.entity.UserInfo;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Data
public class UserInfoUpdateOK {
	public UserInfo info;

	public UserInfoUpdateOK(UserInfo info) {
		this.info = info;
	}
}
