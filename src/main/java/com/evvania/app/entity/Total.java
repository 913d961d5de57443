/*
 * Lombok data holder for two int values, doing and finish.
 */
package com.evvania.app.entity;

import lombok.Data;

@Data
public class Total {

    public int doing;
    public int finish;

    public boolean canEqual(Object o) {
        return o instanceof Total;
    }

}
