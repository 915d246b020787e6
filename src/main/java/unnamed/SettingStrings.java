/*
 * Resolves the six setting string resources through the given Context and returns the localized
 * text of each. Nothing is cached, so every call reads the resources again and follows the current
 * locale.
 */
package unnamed;

import android.content.Context;

import com.jalroto.wallpaper.R;

public class SettingStrings {

    /**
     * Any Context works, since only its Resources are used.
     */
    public static String getFeedbackLabel(Context context) {
        return context.getResources().getString(R.string.key_setting_feedback);
    }

    public static String getRatingLabel(Context context) {
       return context.getResources().getString(R.string.key_setting_rating);
    }

    public static String getAboutLabel(Context context) {
       return context.getResources().getString(R.string.key_setting_about);
    }

    public static String getVersionLabel(Context context) {
        return context.getResources().getString(R.string.key_setting_version);
    }

    public static String getLocationLabel(Context context) {
        return context.getResources().getString(R.string.key_setting_location);
    }

    public static String getPrivacyPolicyLabel(Context context) {
        return context.getResources().getString(R.string.key_setting_privacy_policy);
    }

}
