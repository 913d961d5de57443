/*
 * Payload returned by the picture delete call in ApiService.
 */
package com.evvania.app.entity;

import lombok.Data;

@Data
public class Delete {
    public String puId;
    public String pId;
    public String pPngInit;
}
