/*
 * Lombok data holder with an int rId and String fields rImage, rImageX, rUrl and rEndTime.
 */
package com.evvania.app.entity;

import lombok.Data;

@Data
public class Splash {

    public int rId;
    public String rImage;
    public String rImageX;
    public String rUrl;
    public String rEndTime;

    public boolean canEqual(Object o) {
        return o instanceof Splash;
    }

}
