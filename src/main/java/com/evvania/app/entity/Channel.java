/*
 * Pairs a category with its loaded pictures, a position index and a page counter starting at 1 for
 * paged loading.
 */
package com.evvania.app.entity;

import java.util.ArrayList;

/**
 * <p>type: 每个分类，包含分类本身和对应的作品
 */
public class Channel {
    public Category category;
    public ArrayList<Picture> pictures = null;
    public int index;

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Channel(Category category) {
        this.category = category;
    }

    public Channel(int index, Category category, ArrayList<Picture> pictures) {
        this.index = index;
        this.category = category;
        this.pictures = pictures;
    }

    public int page = 1;

    /**
     * Creates the list on first access, so callers never get null, even after the category-only
     * constructor.
     */
    public ArrayList<Picture> getPictures() {
        if (pictures == null) {
            pictures = new ArrayList<>();
        }
        return pictures;
    }
}
