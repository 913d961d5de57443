/*
 * Groups a Splash banner list, a Category list and a Picture list into one Lombok data object.
 */
package com.evvania.app.entity;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class Home {
    /*banner轮播*/
    public List<Splash> banner;
    /*活动图标*/
    public List<Category> categories;
    /*下面的部分*/
    public ArrayList<Picture> pictures;
}
