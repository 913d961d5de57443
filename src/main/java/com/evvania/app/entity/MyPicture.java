/*
 * Pairs a list of Picture entries with a Total record, with Lombok accessors.
 */
package com.evvania.app.entity;

import java.util.ArrayList;

import lombok.Data;

@Data
public class MyPicture {
    public ArrayList<Picture> list;

    //记录
    public Total total;
}
