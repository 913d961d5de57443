// Stand-in for the ShareSDK platform SinaWeibo (a sign-in and share service that can't be had here).
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
