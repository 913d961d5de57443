/*
 * Holds the tk returned by userCapture, later passed to resetPassword.
 */
package com.evvania.app.entity;

import lombok.Data;

@Data
public class Capture {
    public String tk;
}
