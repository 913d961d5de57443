/*
 * Describes one picture with its ids, view count, status, step images and shape data, and makes it
 * Parcelable so it can travel between Android components. The Parcel constructor and writeToParcel
 * must handle the same thirteen fields in the same order with matching types. @Data supplies
 * accessors, equality and toString.
 */
package com.evvania.app.entity;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

@Data
public class Picture implements Parcelable {
    /*主键*/
    public String pId;
    /*分享码*/
    public String pShareId;
    /*查看次数*/
    public int pViews;
    /*title*/
    public String pTitle;
    /*状态*/
    public int puStatus;
    /*步骤 id，第几步*/
    public String puId;
    /*第几步对应的图片*/
    public String pPng;
    /*原来的图片*/
    public String pInitPng;
    /*形状的id*/
    public int puPaths;
    /*改变之后的形状id*/
    public String pPaths;
    /*平移的参数请注意*/
    public String progress;
    /*步骤*/
    public String pSteps;
    /*编辑的时间*/
    public String puEditTime;


    public Picture(Parcel in) {
        pId = in.readString();
        pShareId = in.readString();
        // pViews, puStatus and puPaths are ints, so they use readInt here and writeInt below;
        // reading one as a string would misalign every field after it.
        pViews = in.readInt();
        pTitle = in.readString();
        puStatus = in.readInt();
        puId = in.readString();
        pPng = in.readString();
        pInitPng = in.readString();
        puPaths = in.readInt();
        pPaths = in.readString();
        progress = in.readString();
        pSteps = in.readString();
        puEditTime = in.readString();
    }

    /**
     * Android finds this public static final field by the name CREATOR to rebuild Picture objects
     * and arrays from a Parcel, so its name and modifiers must stay as they are.
     */
    public static final Creator<Picture> CREATOR = new Creator<Picture>() {
        @Override
        public Picture createFromParcel(Parcel in) {
            return new Picture(in);
        }

        @Override
        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pId);
        dest.writeString(pShareId);
        dest.writeInt(pViews);
        dest.writeString(pTitle);
        dest.writeInt(puStatus);
        dest.writeString(puId);
        dest.writeString(pPng);
        dest.writeString(pInitPng);
        dest.writeInt(puPaths);
        dest.writeString(pPaths);
        dest.writeString(progress);
        dest.writeString(pSteps);
        dest.writeString(puEditTime);
    }
}
