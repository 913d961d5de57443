/*
 * Lombok data holder carrying the two string ids pId and puId.
 */
package com.evvania.app.entity;

import lombok.Data;

@Data
public class Payload {
    public String pId;
    public String puId;
}
