package unnamed;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalroto.wallpaper.service.VideoWallpaperService;

import java.io.IOException;

/**
 * The wallpaper setting: the stored path of the clip that the app's live wallpaper plays, or
 * "value_camera" for the camera preview, or "" when it is off.
 */
public class SettingsUtils {
    public static final String KEY_WALLPAPER_PATH = "key_wallpaper_path";
    private static final String TAG = "SettingsUtils";

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String getWallpaperPath(Context context) {
        return getPreferences(context).getString(KEY_WALLPAPER_PATH, "");
    }

    public static void setWallpaperPath(Context context, String path) {
        getPreferences(context).edit().putString(KEY_WALLPAPER_PATH, path).apply();
    }

    public static void enableCameraWallpaper(Context context) {
        setWallpaperPath(context, "value_camera");
        applyWallpaper(context);
    }

    /**
     * Clears the stored path and takes the app's live wallpaper off, if it is the current one.
     */
    public static void disableWallpaper(Context context) {
        setWallpaperPath(context, "");
        WallpaperManager manager = WallpaperManager.getInstance(context);
        WallpaperInfo info = manager.getWallpaperInfo();
        if (info != null && context.getPackageName().equals(info.getPackageName())) {
            try {
                manager.clear();
            } catch (IOException e) {
                Logger.error(TAG, "clear wallpaper", e);
            }
        }
    }

    /**
     * Opens the system's live wallpaper chooser on the app's own wallpaper service.
     */
    public static void applyWallpaper(Context context) {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(context, VideoWallpaperService.class));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
