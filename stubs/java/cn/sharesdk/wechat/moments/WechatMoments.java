// Stand-in for the ShareSDK platform WechatMoments (a sign-in and share service that can't be had here).
package cn.sharesdk.wechat.moments;

public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
