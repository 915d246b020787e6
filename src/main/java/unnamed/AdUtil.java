package unnamed;

import android.app.Activity;

public class AdUtil {

    /**
     * The system's status bar height in pixels, or 0 when the system names none.
     */
    public static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
