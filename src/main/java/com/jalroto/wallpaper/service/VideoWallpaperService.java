package com.jalroto.wallpaper.service;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import unnamed.CameraUtil;
import unnamed.Logger;
import unnamed.SettingsUtils;

/**
 * The app's live wallpaper: while visible it plays the stored clip muted and looping, or shows the
 * camera preview when the stored path is "value_camera", and nothing when the path is empty.
 */
public class VideoWallpaperService extends WallpaperService {
    private static final String TAG = "VideoWallpaperService";

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    class VideoEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
        MediaPlayer player;
        Camera camera;
        private boolean visible;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            SettingsUtils.getPreferences(VideoWallpaperService.this)
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                play();
            } else {
                stop();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            stop();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            SettingsUtils.getPreferences(VideoWallpaperService.this)
                    .unregisterOnSharedPreferenceChangeListener(this);
            stop();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            if (SettingsUtils.KEY_WALLPAPER_PATH.equals(key) && visible) {
                stop();
                play();
            }
        }

        private void play() {
            if (player != null || camera != null) {
                return;
            }
            String path = SettingsUtils.getWallpaperPath(VideoWallpaperService.this);
            try {
                if ("value_camera".equals(path)) {
                    camera = CameraUtil.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                    if (camera != null) {
                        camera.setPreviewDisplay(getSurfaceHolder());
                        camera.startPreview();
                    }
                } else if (!TextUtils.isEmpty(path)) {
                    player = new MediaPlayer();
                    player.setSurface(getSurfaceHolder().getSurface());
                    player.setDataSource(path);
                    player.setLooping(true);
                    player.setVolume(0f, 0f);
                    player.prepare();
                    player.start();
                }
            } catch (Exception e) {
                Logger.error(TAG, "play " + path, e);
                stop();
            }
        }

        private void stop() {
            if (player != null) {
                player.release();
                player = null;
            }
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }
}
