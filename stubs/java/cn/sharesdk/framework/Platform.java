// Stand-in for ShareSDK's Platform (a sign-in and share service that can't be had here). showUser
// signs in with the account that stubs/resources/sharesdk.properties gives for the platform
// (<name>.userId, .userName, .gender m/f, .icon) and answers at once; share keeps its params.
package cn.sharesdk.framework;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

public class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int SHARE_WEBPAGE = 4;

    public final String name;
    public PlatformDb db = new PlatformDb();
    public PlatformActionListener listener;
    public ShareParams shared;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public boolean isAuthValid() {
        return db.userId != null;
    }

    public void removeAccount(boolean clear) {
        db = new PlatformDb();
    }

    /**
     * This does nothing here, unlike ShareSDK, where SSOSetting(true) stops sign-in through the
     * platform's installed client.
     */
    public void SSOSetting(boolean disable) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Here this answers at once on the caller's thread and ignores account, unlike ShareSDK, which
     * signs in through the platform and calls the listener later from its own thread.
     */
    public void showUser(String account) {
        Properties accounts = new Properties();
        try (InputStream in = Platform.class.getResourceAsStream("/sharesdk.properties")) {
            if (in != null) {
                accounts.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            listener.onError(this, ACTION_USER_INFOR, e);
            return;
        }
        String userId = accounts.getProperty(name + ".userId");
        if (userId == null) {
            listener.onError(this, ACTION_USER_INFOR, new IllegalStateException("no account for " + name));
            return;
        }
        db.userId = userId;
        db.userName = accounts.getProperty(name + ".userName");
        db.userGender = accounts.getProperty(name + ".gender");
        db.userIcon = accounts.getProperty(name + ".icon");
        HashMap<String, Object> res = new HashMap<>();
        res.put("nickname", db.userName);
        res.put("gender", "m".equals(db.userGender) ? "1" : "2");
        res.put("figureurl_qq_2", db.userIcon);
        res.put("sex", "m".equals(db.userGender) ? 1 : 2);
        listener.onComplete(this, ACTION_USER_INFOR, res);
    }

    public void share(ShareParams params) {
        shared = params;
        listener.onComplete(this, SHARE_WEBPAGE, new HashMap<>());
    }

    public static class ShareParams {
        public String title;
        public String text;
        public int shareType;
        public String titleUrl;
        public Bitmap imageData;
        public String url;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
