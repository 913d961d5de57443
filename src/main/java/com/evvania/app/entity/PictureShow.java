/*
 * Lombok data holder tying a Picture to an int source and an int position.
 */
package com.evvania.app.entity;

import lombok.Data;

@Data
public class PictureShow {

    public PictureShow(int source, Picture picture, int position) {
        this.source = source;
        this.picture = picture;
        this.position = position;
    }

    /**
     * Leaves position at its default 0; because of these explicit constructors, Lombok adds no
     * no-arg constructor.
     */
    public PictureShow(int source, Picture picture) {
        this.source = source;
        this.picture = picture;
    }

    public int source;
    public Picture picture;
    public int position;

    public boolean canEqual(Object o) {
        return o instanceof PictureShow;
    }

}
