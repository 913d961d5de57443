/*
 * Keeps the signed-in user as Gson JSON and the token as a plain string in the private "user"
 * preferences. login writes both from a sign-in reply, and isLoggedIn checks only the token.
 * logout empties the whole file, so the user and the token always go together.
 */
package app.picture;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evvania.app.TsApplication;
import com.evvania.app.entity.User;
import com.evvania.app.entity.UserInfo;
import com.google.gson.Gson;

/**
 * The signed-in user and the token, kept in SharedPreferences.
 */
public class UserManager {
    public static final String PREFS = "user";

    public static SharedPreferences prefs() {
        return TsApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * null when nobody is signed in.
     */
    public static User getUser() {
        String json = prefs().getString("user", null);
        return json == null ? null : new Gson().fromJson(json, User.class);
    }

    public static void saveUser(User user) {
        prefs().edit().putString("user", new Gson().toJson(user)).apply();
    }

    public static String getToken() {
        // The default is empty rather than null, so isLoggedIn can use TextUtils.isEmpty, and a
        // missing token and an empty one both count as signed out.
        return prefs().getString("token", "");
    }

    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(getToken());
    }

    public static void login(UserInfo info) {
        saveUser(new User(info.getUMobile(), info.getUPhoto(), info.getUNickname(), info.getUSex(), info.getUBirthday()));
        prefs().edit().putString("token", info.getUToken()).apply();
    }

    public static void logout() {
        prefs().edit().clear().apply();
    }
}
