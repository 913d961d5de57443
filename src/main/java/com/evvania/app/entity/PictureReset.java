/*
 * Lombok data holder with three String fields, pId, puId and pPngInit.
 */
package com.evvania.app.entity;

import lombok.Data;

@Data
public class PictureReset {

    public String pId;
    public String puId;
    public String pPngInit;

    public boolean canEqual(Object o) {
        return o instanceof PictureReset;
    }

}
