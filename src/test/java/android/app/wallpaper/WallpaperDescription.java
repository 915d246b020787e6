package android.app.wallpaper;

/**
 * Robolectric's WallpaperManager shadow names this SDK 36 class; on SDK 35 it must exist for
 * WallpaperManager to load. Nothing uses it.
 */
public class WallpaperDescription {
}
