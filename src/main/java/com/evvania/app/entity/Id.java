/*
 * Lombok data holder pairing ppId and status with dX, dY and a list of point strings.
 */
package com.evvania.app.entity;

import java.util.List;

import lombok.Data;

@Data
public class Id {
    public String ppId;
    public int status;
    public String dX;
    public String dY;
    public List<String> point;
}
