/*
 * Storage credential set: the four annotated fields map capitalized JSON keys from config/keys,
 * while endPoint, bucket and bucketUrl use their own names; the seven-argument constructor fills
 * every field.
 */
package com.evvania.app.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Data;

@Data
public class ConfigKey implements Serializable {
    @SerializedName("AccessKeyId")
    public String accessKeyId;
    /**
     * The JSON secret maps to a field named secretKeyId.
     */
    @SerializedName("AccessKeySecret")
    public String secretKeyId;
    @SerializedName("SecurityToken")
    public String securityToken;
    @SerializedName("Expiration")
    public String expiration;

    public String endPoint;
    public String bucket;
    public String bucketUrl;
    public ConfigKey(String accessKeyId,String secretKeyId,String securityToken,String expiration,String endPoint,String bucket,String bucketUrl){
        this.accessKeyId=accessKeyId;
        this.secretKeyId=secretKeyId;
        this.securityToken=securityToken;
        this.expiration=expiration;
        this.endPoint=endPoint;
        this.bucket=bucket;
        this.bucketUrl=bucketUrl;
    }
}
