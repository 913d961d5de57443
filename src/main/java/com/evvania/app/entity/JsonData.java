/*
 * Wraps a typed payload with an int code and a message; isSuccessful is true only when code equals
 * 1.
 */
package com.evvania.app.entity;

import lombok.Data;

@Data
public class JsonData<T> {
    public T data;
    public int code;
    public String message;

    public boolean isSuccessful() {
        return code == 1;
    }
}
