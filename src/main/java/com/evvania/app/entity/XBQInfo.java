/*
 * Plain data holder of six String fields, whose getters, setters, equals, hashCode and toString
 * come from Lombok @Data.
 */
package com.evvania.app.entity;

import lombok.Data;

@Data
public class XBQInfo {
    public String id;
    public String nickname;
    public String icon;
    public String gender;
    public String birthday;
    public String bindingTime;
}
