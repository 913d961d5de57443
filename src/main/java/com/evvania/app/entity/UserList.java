/*
 * Holds three XBQInfo values in fields WX, WB and QQ, each null until set.
 */
package com.evvania.app.entity;

import lombok.Data;

@Data
public class UserList {
    public XBQInfo WX;
    public XBQInfo WB;
    public XBQInfo QQ;
}
