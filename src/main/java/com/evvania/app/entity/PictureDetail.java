/*
 * Lombok data holder for a Picture and its list of Step entries; the generated equals consults
 * canEqual.
 */
package com.evvania.app.entity;

import java.util.List;

import lombok.Data;

@Data
public class PictureDetail {

    public Picture picture;
    public List<Step> steps;

    public boolean canEqual(Object o) {
        return o instanceof PictureDetail;
    }

}
