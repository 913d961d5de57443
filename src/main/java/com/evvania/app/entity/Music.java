/*
 * Lombok data holder for three strings: mId, mName and mUrl.
 */
package com.evvania.app.entity;

import lombok.Data;

@Data
public class Music {
    public String mId;
    public String mName;
    public String mUrl;
}
