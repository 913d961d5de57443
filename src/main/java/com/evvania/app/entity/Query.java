/*
 * Lombok data holder for a String cId and an int page.
 */
package com.evvania.app.entity;

import lombok.Data;

@Data
public class Query {

    public String cId;
    public int page;

    public boolean canEqual(Object o) {
        return o instanceof Query;
    }

}
