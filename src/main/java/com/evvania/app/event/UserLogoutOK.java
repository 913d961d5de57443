/*
 * Type with no fields, so the equals generated by @Data treats any two instances as equal.
 */
package com.evvania.app.event;

import lombok.Data;

@Data
public class UserLogoutOK {
}
