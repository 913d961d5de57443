/*
 * Holds one entry's id, image, enlarged image, URL and end time as strings, and makes it
 * Parcelable so Android can pass it between components. Lombok generates accessors, equality and
 * both a no-argument and an all-field constructor.
 */
package com.evvania.app.entity;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Flash implements Parcelable {
    /*真正的id*/
    public String rId;
    /*图片*/
    public String rImage;
    /*被放大的图片*/
    public String rImageX;

    public String rUrl;
    /*结束时间*/
    public String rEndTime;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * shifts every later value into the wrong field.
     */
    public Flash(Parcel in) {
        rId = in.readString();
        rImage = in.readString();
        rImageX = in.readString();
        rUrl = in.readString();
        rEndTime = in.readString();
    }

    public static final Creator<Flash> CREATOR = new Creator<Flash>() {
        @Override
        public Flash createFromParcel(Parcel in) {
            return new Flash(in);
        }

        @Override
        public Flash[] newArray(int size) {
            return new Flash[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rId);
        dest.writeString(rImage);
        dest.writeString(rImageX);
        dest.writeString(rUrl);
        dest.writeString(rEndTime);
    }
}
