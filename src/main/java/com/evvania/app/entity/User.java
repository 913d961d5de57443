package com.evvania.app.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * User entity.
 */
@Data
@AllArgsConstructor
public class User implements Serializable {

	// 电话
	public String phone;
	// 头像
	public String photo;
	// 昵称
	public String nickname;
	// 性别
	public String sex;
	// 生日
	public String birthday;

}
