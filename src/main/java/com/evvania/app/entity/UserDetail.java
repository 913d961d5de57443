/*
 * Bundles a UserInfo and a UserList into one object, with no-argument and all-argument
 * constructors.
 */
package com.evvania.app.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class UserDetail {
    public UserInfo info;
    public UserList list;
}
