/*
 * Plain data holder for one upgrade record, with every field a String except the int vForce.
 */
package com.evvania.app.entity;

import lombok.Data;

/**
 * 软件升级 JavaBean
 */
@Data
public class Upgrade {

	public String vId;
	public String vOs;
	public String vTitle;
	public String vNo;
	public String vVersion;
	public String vMd5;
	public String vUrl;
	public int vForce;
	public String vDesc;
}
