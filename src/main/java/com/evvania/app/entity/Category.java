/*
 * Category with id, name and image; the String constructor sets only the name.
 */
package com.evvania.app.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>type: 分类
 */
@NoArgsConstructor
@Data
public class Category {
    public String cId;
    public String cName;
    public String cImage;

    public Category(String title) {
        setCName(title);
    }
}
