/*
 * Holds one account record as public String fields, including password and token, with accessors
 * generated by Lombok @Data.
 */
package com.evvania.app.entity;

import lombok.Data;

@Data
public class UserInfo {
    public String uId;
    public String uMobile;
    public String uPassword;
    public String uNickname;
    //性别
    public String uSex;
    public String uPhoto;
    public String uToken;
    public String uBirthday;
    public String uAddTime;
}
