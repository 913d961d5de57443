/*
 * Lombok data holder wrapping one ArrayList of Flash entries, null until set.
 */
package com.evvania.app.entity;

import java.util.ArrayList;

import lombok.Data;

@Data
public class Resource {

    public ArrayList<Flash> flash;

    public boolean canEqual(Object o) {
        return o instanceof Resource;
    }

}
