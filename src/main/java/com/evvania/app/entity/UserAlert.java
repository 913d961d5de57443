package com.evvania.app.entity;

import lombok.Data;

/**
 * 用户警报 JavaBean
 */
@Data
public class UserAlert {

	// 是否提醒
	public int alert;
	/**
	 * Lombok names this field's accessors getPId and setPId.
	 */
	public String pId;
	// 用户唯一标识
	public String uId;

}
