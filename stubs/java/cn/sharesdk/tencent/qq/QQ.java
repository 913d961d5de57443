// Stand-in for the ShareSDK platform QQ (a sign-in and share service that can't be had here).
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
