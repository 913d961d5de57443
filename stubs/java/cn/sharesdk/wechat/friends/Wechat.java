// Stand-in for the ShareSDK platform Wechat (a sign-in and share service that can't be had here).
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
