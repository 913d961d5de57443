/*
 * Shows a share menu at the bottom of the screen and turns the chosen row into a ShareSDK platform
 * name: WeChat friends, WeChat Moments, Sina Weibo or QQ. shareTo then sends the ShareInfo title,
 * text, link and bitmap to that platform as a web page share.
 */
package app.picture.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.evvania.app.entity.ShareInfo;

import app.picture.share.SharePopupWindow;

import java.util.HashMap;

public class ShareUtils {
    public static void showShareDialog(Context context, View view, ShareInfo shareInfo) {
        // The menu reports the tapped row as an index from 0 to 3, and the switch maps each one to
        // a platform name.
        SharePopupWindow menuWindow = new SharePopupWindow(context, index -> {
            String platformName = null;
            // Any index other than 0 to 3 leaves platformName null, and it is still passed to
            // shareTo.
            switch (index) {
                case 0:
                    // "微信好友"
                    platformName = Wechat.NAME;
                    break;

                case 1:
                    platformName = WechatMoments.NAME; //"微信朋友圈"
                    break;

                case 2:
                    platformName = SinaWeibo.NAME;    // "新浪微博"
                    break;
                case 3:
                    platformName = QQ.NAME;
                    break;
            }
            shareTo(shareInfo, platformName);
        });

        // Anchored to the view's window, centred horizontally at the bottom with no offset.
        menuWindow.showAtLocation(view,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Shares as a web page, with the same URL for the title link and the page and the bitmap as
     * image data. The listener callbacks do nothing, so results are not reported.
     */
    public static void shareTo(ShareInfo shareInfo, String platformName) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(shareInfo.getTitle());  //分享标题
        sp.setText(shareInfo.getContent());   //分享文本
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitleUrl(shareInfo.getUrl());  // 标题的超链接
        sp.setImageData(shareInfo.getBitmap());
        sp.setUrl(shareInfo.getUrl());


        // ShareSDK looks up the platform by the name chosen in the menu.
        Platform platform = ShareSDK.getPlatform(platformName);
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
            }

            @Override
            public void onCancel(Platform platform, int action) {
            }
        });
// 执行图文分享
        platform.share(sp);
    }
}
