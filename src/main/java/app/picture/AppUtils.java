package app.picture;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evvania.app.TsApplication;
import com.evvania.app.entity.ConfigKey;
import com.google.gson.Gson;

import java.io.File;
import java.util.Random;

/**
 * The app's own settings: the music switch, the picture folder, the cached upload key and the
 * version.
 */
public class AppUtils {
    public static final String PREFS = "app";
    public static final Random random = new Random();

    public static SharedPreferences prefs() {
        return TsApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isMusicEnabled() {
        return prefs().getBoolean("music", false);
    }

    public static void setMusicEnabled(boolean enabled) {
        prefs().edit().putBoolean("music", enabled).apply();
    }

    /**
     * The folder pictures are written to, made when missing.
     */
    public static File getSaveDir(Context context) {
        File dir = new File(context.getFilesDir(), "pictures");
        dir.mkdirs();
        return dir;
    }

    public static ConfigKey getUploadKey() {
        String json = prefs().getString("upload_key", null);
        return json == null ? null : new Gson().fromJson(json, ConfigKey.class);
    }

    public static void saveUploadKey(ConfigKey key) {
        prefs().edit().putString("upload_key", new Gson().toJson(key)).apply();
    }

    /**
     * 0 to size - 1.
     */
    public static int randomIndex(int size) {
        return random.nextInt(size);
    }

    /**
     * {version name, version code}, or null when the package can't be read.
     */
    public static String[] getVersionInfo() {
        TsApplication app = TsApplication.getInstance();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            return new String[]{info.versionName, String.valueOf(info.versionCode)};
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
