/*
 * Lombok data holder for one step: several String fields, a list of Id objects and an ok flag.
 */
package com.evvania.app.entity;

import java.util.List;

import lombok.Data;

@Data
public class Step {

    public String psId;
    public String sNo;
    public String color;
    public String progress;
    public List<Id> ids;
    public boolean ok;

    public boolean canEqual(Object o) {
        return o instanceof Step;
    }

}
