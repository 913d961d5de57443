/*
 * Masks an 11-character phone string by keeping its first three and last four characters, so
 * "abcdefghijk" becomes "abc****hijk". Any other length, an empty string or null is returned
 * unchanged.
 */
package app.picture.util;

import android.text.TextUtils;

public class PhoneUtils {
    public static String maskPhone(String phone) {
        if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
            return phone.substring(0, 3) + "****" + phone.substring(7, 11);
        }
        return phone;
    }
}
