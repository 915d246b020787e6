/*
 * Drives one live-wallpaper engine of VideoWallpaperService by calling its callbacks directly.
 * setUp creates the service, asks it for an engine and calls onCreate with the engine's own
 * surface holder. Each test then changes the stored path through SettingsUtils and reads the
 * engine's player and camera fields to see which source is active. Path changes take effect on the
 * engine only after the main looper idles, so every change goes through setPath. The last test
 * uses a WallpaperManager shadow that counts clear() calls, to check when disabling takes this
 * wallpaper off.
 */
package com.jalroto.wallpaper.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.shadows.util.DataSource;

import unnamed.SettingsUtils;

/**
 * The live wallpaper, driven through its engine's callbacks as the system calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoWallpaperServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Engine under test; the tests read its package-visible player and camera fields directly.
     */
    private VideoWallpaperService.VideoEngine engine;

    @Before
    public void setUp() {
        // Registers both paths with the media player shadow as 5000 ms clips with no preparation
        // delay, so a player can be prepared on them although no such files exist.
        for (String clip : new String[]{"/clips/a.mp4", "/clips/b.mp4"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        VideoWallpaperService service = Robolectric.setupService(VideoWallpaperService.class);
        engine = (VideoWallpaperService.VideoEngine) service.onCreateEngine();
        // The engine's onCreate runs with its own holder here; the visibility and path callbacks
        // in the tests come after it.
        engine.onCreate(engine.getSurfaceHolder());
    }

    /**
     * Stores the path, then idles the main looper so the engine's reaction to the change has run
     * before the caller asserts.
     */
    private static void setPath(String path) {
        SettingsUtils.setWallpaperPath(RuntimeEnvironment.getApplication(), path);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsTheStoredClipMutedAndLoopingWhileVisible() {
        setPath("/clips/a.mp4");
        engine.onVisibilityChanged(true);
        MediaPlayer player = engine.player;
        // The shadow is taken now because the engine clears its player field when it is hidden.
        ShadowMediaPlayer shadow = shadowOf(player);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        assertEquals(DataSource.toDataSource("/clips/a.mp4"), shadow.getDataSource());
        assertTrue(player.isLooping());
        // Zero volume on both channels means the clip plays muted.
        assertEquals(0f, shadow.getLeftVolume(), 0f);
        assertEquals(0f, shadow.getRightVolume(), 0f);

        // Hiding the engine releases the player: its shadow ends in END and the field becomes
        // null.
        engine.onVisibilityChanged(false);
        assertNull(engine.player);
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
    }

    @Test
    public void showsTheCameraPreviewForTheCameraSetting() {
        // "value_camera" is the stored value that selects the camera preview instead of a clip
        // path.
        setPath("value_camera");
        engine.onVisibilityChanged(true);
        assertTrue(shadowOf(engine.camera).isPreviewing());
        // The camera draws into the wallpaper's own surface holder.
        assertSame(engine.getSurfaceHolder(), shadowOf(engine.camera).getPreviewDisplay());
        assertNull(engine.player);

        // onDestroy releases the camera and nulls the field.
        engine.onDestroy();
        assertNull(engine.camera);
    }

    @Test
    public void followsAChangeOfThePath() {
        setPath("/clips/a.mp4");
        engine.onVisibilityChanged(true);

        // While the engine is visible, a new path swaps the player's data source without another
        // visibility call.
        setPath("/clips/b.mp4");
        assertEquals(DataSource.toDataSource("/clips/b.mp4"), shadowOf(engine.player).getDataSource());

        setPath("value_camera");
        assertNull(engine.player);
        assertTrue(shadowOf(engine.camera).isPreviewing());

        // An empty path leaves neither a player nor a camera.
        setPath("");
        assertNull(engine.player);
        assertNull(engine.camera);
    }

    @Test
    @Config(shadows = ClearRecordingWallpaperManager.class)
    public void settingsOpenTheChooserOnThisServiceAndDisableTakesItOff() throws Exception {
        // Enabling stores value_camera and starts the live-wallpaper chooser for this service's
        // component.
        SettingsUtils.enableCameraWallpaper(app);
        assertEquals("value_camera", SettingsUtils.getWallpaperPath(app));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        ComponentName service = new ComponentName(app, VideoWallpaperService.class);
        assertEquals(service, chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // another wallpaper is current: it stays
        ClearRecordingWallpaperManager.clears = 0;
        // In both cases below the stored path becomes empty; only whether clear() is called
        // depends on the current wallpaper component.
        SettingsUtils.disableWallpaper(app);
        assertEquals("", SettingsUtils.getWallpaperPath(app));
        assertEquals(0, ClearRecordingWallpaperManager.clears);

        // the user picked this one in the chooser: it is taken off
        SettingsUtils.setWallpaperPath(app, "value_camera");
        // The permission is granted before setWallpaperComponent so that the call can make this
        // service the current wallpaper.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(app).setWallpaperComponent(service);
        SettingsUtils.disableWallpaper(app);
        assertEquals("", SettingsUtils.getWallpaperPath(app));
        assertEquals(1, ClearRecordingWallpaperManager.clears);
    }

    /**
     * Host stand-in: the system's wallpaper service is not here, so clear() only counts.
     */
    @Implements(WallpaperManager.class)
    public static class ClearRecordingWallpaperManager extends ShadowWallpaperManager {
        /**
         * Static so the test can read it without the shadow instance; it is set to 0 before the
         * counted calls.
         */
        static int clears;

        @Implementation
        protected void clear() {
            // Only counts the call, so the number of clears can be asserted.
            clears++;
        }
    }
}
