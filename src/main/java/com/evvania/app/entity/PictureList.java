/*
 * Lombok data holder bundling an ArrayList of Picture objects with a Query.
 */
package com.evvania.app.entity;

import java.util.ArrayList;

import lombok.Data;

@Data
public class PictureList {

    public ArrayList<Picture> list;
    public Query query;

    public boolean canEqual(Object o) {
        return o instanceof PictureList;
    }

}
