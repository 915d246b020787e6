/*
 * Opens a Camera1 device by id, trying the default camera if that returns null.
 */
package unnamed;

import android.hardware.Camera;

public class CameraUtil {
	private final static String logTag = "CameraUtil";

	/**
	 * Camera1 打开Camera，返回Camera对象
	 */
	public static Camera openCamera(int id) {
		Camera camera = null;
		try {
			camera = Camera.open(id);
			if (camera == null) {
				camera = Camera.open();
			}
		} catch (Exception ee) {
			Logger.error(logTag, "openCamera ", ee);
		}
		// Null when opening throws; a throw from open(id) skips the fallback.
		return camera;
	}

}
