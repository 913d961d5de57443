// Stand-in for ShareSDK (a sign-in and share service that can't be had here): one Platform per
// supported name, signing in with the accounts of stubs/resources/sharesdk.properties.
package cn.sharesdk.framework;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.Arrays;
import java.util.HashMap;

public class ShareSDK {
    public static final HashMap<String, Platform> platforms = new HashMap<>();

    /**
     * null for a name no platform has.
     */
    public static synchronized Platform getPlatform(String name) {
        if (!Arrays.asList(Wechat.NAME, WechatMoments.NAME, QQ.NAME, SinaWeibo.NAME).contains(name)) {
            return null;
        }
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            platforms.put(name, platform);
        }
        return platform;
    }
}
