/*
 * Lombok data holder pairing a Picture with an int position, built only through its two-argument
 * constructor.
 */
package com.evvania.app.entity;

import lombok.Data;

@Data
public class PictureShowTag {
    public Picture picture;
    public int position;

    public PictureShowTag(Picture picture, int position) {
        this.picture = picture;
        this.position = position;
    }

    public boolean canEqual(Object o) {
        return o instanceof PictureShowTag;
    }
}
