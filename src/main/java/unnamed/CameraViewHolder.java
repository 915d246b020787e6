/*
 * List row for the camera wallpaper: bind shows an on or off icon by comparing the stored
 * wallpaper path with the "value_camera" marker, and clicking the icon switches the camera
 * wallpaper off or on through SettingsUtils.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import com.jalroto.commonutil.widget.ImageViewAspectRatio;
import com.jalroto.commonutil.widget.ViewFinder;
import com.jalroto.wallpaper.R;
import com.jalroto.wallpaper.ui.model.VideoInfo;

/**
 * @description： 相机壁纸 item
 */

public class CameraViewHolder extends ClickableViewHolder {
	private static final String TAG = "CameraViewHolder";

	// 相机预览视图
	private ImageViewAspectRatio cameraPreview;
	// 壁纸设置视图
	private ImageView settingView;

	public CameraViewHolder(View view) {
		super(view);

		cameraPreview = (ImageViewAspectRatio) ViewFinder.findView(view, R.id.item_live_camera);
		settingView = (ImageView) ViewFinder.findView(view, R.id.item_wallpaper_setting);
	}

	public void bind(final VideoInfo info) {
		// Null rows reach here because the adapter maps a null entry to the camera layout.
		if (info == null) {
			return;
		}

		if ("value_camera".equals(SettingsUtils.getWallpaperPath(settingView.getContext()))) {
			settingView.setImageResource(R.mipmap.ic_wallpaper_open_mini);
		} else {
			settingView.setImageResource(R.mipmap.ic_wallpaper_close_mini);
		}

		settingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored path is read again at click time rather than taken from bind, so a
				// wallpaper changed since binding is seen. Turning off clears the path to an empty
				// string. Turning on leaves the icon as it is until the next bind reads the stored
				// path.
				if ("value_camera".equals(SettingsUtils.getWallpaperPath(v.getContext()))) {
					SettingsUtils.disableWallpaper(v.getContext());
					settingView.setImageResource(R.mipmap.ic_wallpaper_close_mini);
					SettingsUtils.setWallpaperPath(v.getContext(), "");
				} else {
					SettingsUtils.enableCameraWallpaper(v.getContext());
				}
			}
		});
	}
}
