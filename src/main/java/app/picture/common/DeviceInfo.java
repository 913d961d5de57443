package app.picture.common;

import android.provider.Settings;

import com.evvania.app.R;
import com.evvania.app.TsApplication;

/**
 * What every request tells the server about the device.
 */
public class DeviceInfo {

    /**
     * No push service is wired in, so the device id stands for the push id.
     */
    public static String getPushId() {
        return getDeviceId();
    }

    public static String getDeviceId() {
        String id = Settings.Secure.getString(TsApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getOs() {
        return "android";
    }

    public static String getChannel() {
        return TsApplication.getInstance().getString(R.string.channel);
    }
}
