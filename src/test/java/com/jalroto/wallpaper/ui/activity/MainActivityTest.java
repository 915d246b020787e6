/*
 * Exercises MainActivity end to end under Robolectric. Each test writes zero-filled files of
 * chosen sizes and ages into StorageUtil's app folder and primes Robolectric's media shadows with
 * durations, errors or tracks. It then launches the activity with its permissions granted, except
 * in the permission test, and reads rows from the RecyclerView after forcing a full layout. setUp
 * nulls three static instances by reflection and runs AsyncTasks inline, so each test starts
 * without earlier state and loads finish before the looper idles. In every test the camera row is
 * position 0 and clips follow it, newest first.
 */
package com.jalroto.wallpaper.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalroto.wallpaper.R;
import com.jalroto.wallpaper.service.VideoWallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import unnamed.BaseActivity;
import unnamed.FrameRetrieverShadow;
import unnamed.KeyValueStore;
import unnamed.MediaHost;
import unnamed.PathKeyUtil;
import unnamed.SettingsUtils;
import unnamed.SpDatabaseHelper;
import unnamed.StorageUtil;
import unnamed.VideoInfoLoader;
import unnamed.VideoListAdapter;
import unnamed.VideoViewHolder;

/**
 * What the main screen does, run from MainActivity as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * StorageUtil's app folder; files written here are the clips the list loads.
     */
    private File folder;

    @Before
    public void setUp() {
        // The list and the durations load in AsyncTasks: run them as they are started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Nulling these static instance fields makes each singleton rebuild for this test, so
        // nothing an earlier test stored or cached carries over.
        ReflectionHelpers.setStaticField(SpDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(KeyValueStore.class, "instance", null);
        ReflectionHelpers.setStaticField(VideoInfoLoader.class, "instance", null);
        folder = new File(StorageUtil.getAppDirectory());
    }

    /**
     * Writes a file of the given number of zero bytes and backdates its modification time by
     * ageSeconds, which controls the list order. For example, age 3600 sorts below age 60. mkdirs
     * lets a name with a subfolder, such as sub/new.mp4, be created.
     */
    private File clip(String name, int bytes, long ageSeconds) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        file.setLastModified(System.currentTimeMillis() - ageSeconds * 1000);
        return file;
    }

    /**
     * Kept so a test can pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Permissions are granted before setup, so the activity goes straight to loading the list.
     * Idling then lets the posted load results reach the adapter.
     */
    private MainActivity launch() {
        shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays out the list by hand at 720 by 4000 px, tall enough for every row in these
     * tests to get a view holder. It is called before each lookup so that adapter changes are laid
     * out first.
     */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.video_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list;
    }

    private static View row(Activity activity, int position) {
        // Throws a NullPointerException if no holder is laid out at that position.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the resource id the icon's drawable was created from, so the on and off icons are
     * compared by resource.
     */
    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsCameraThenClipsNewestFirstWithTheirDetails() throws Exception {
        // OLD.MP4 has an upper-case extension, notes.txt is not a clip, and empty.mp4 has zero
        // bytes. Only the first and sub/new.mp4 become rows.
        File old = clip("OLD.MP4", 2000, 3600);
        File newer = clip("sub/new.mp4", 3000, 60);
        File empty = clip("empty.mp4", 0, 10);
        clip("notes.txt", 10, 10);
        // 125000 ms is 125 s, which is 2 min 5 s, so the duration shows as 02:05.
        ShadowMediaMetadataRetriever.addMetadata(newer.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        // Opening the old clip throws, so no duration can be read for it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(old.getAbsolutePath()),
                new IllegalArgumentException("unreadable"));
        // The newer clip is the stored wallpaper, so its row alone shows the "on" icon.
        SettingsUtils.setWallpaperPath(app, newer.getAbsolutePath());

        MainActivity activity = launch();

        // 3 rows: the camera row plus the two clips; empty.mp4 has been deleted, as asserted
        // further down.
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertNotNull(row(activity, 0).findViewById(R.id.item_live_camera));
        assertEquals(R.mipmap.ic_wallpaper_close_mini, icon(row(activity, 0), R.id.item_wallpaper_setting));
        // Row 1 is the clip that is 60 s old, ahead of the one that is 3600 s old.
        View first = row(activity, 1);
        assertEquals("02:05", text(first, R.id.item_wallpaper_duration));
        assertEquals(DateUtils.formatDateTime(app, newer.lastModified(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR),
                text(first, R.id.item_wallpaper_time));
        assertEquals(Formatter.formatFileSize(app, 3000), text(first, R.id.item_wallpaper_size));
        assertEquals(R.mipmap.ic_wallpaper_open_mini, icon(first, R.id.item_wallpaper_setting));
        assertEquals(Formatter.formatFileSize(app, 2000), text(row(activity, 2), R.id.item_wallpaper_size));
        // a clip the retriever can't open shows no duration, not the one read before it
        assertEquals("00:00", text(row(activity, 2), R.id.item_wallpaper_duration));
        // An unreadable clip leaves no stored duration under its key.
        assertEquals(null, KeyValueStore.getInstance(app).getValue(PathKeyUtil.toKey(old.getAbsolutePath())));
        assertEquals(R.mipmap.ic_wallpaper_close_mini, icon(row(activity, 2), R.id.item_wallpaper_setting));
        assertFalse(empty.exists());

        // the duration is kept, and a later bind reads it back without the clip's metadata
        assertEquals("125000", KeyValueStore.getInstance(app).getValue(PathKeyUtil.toKey(newer.getAbsolutePath())));
        // Clearing both the metadata shadow and the in-memory info cache means the rebind can only
        // get 02:05 from the KeyValueStore entry under PathKeyUtil.toKey(path).
        ShadowMediaMetadataRetriever.reset();
        VideoInfoLoader.infoCache.clear();
        list(activity).getAdapter().notifyItemChanged(1);
        idle();
        assertEquals("02:05", text(row(activity, 1), R.id.item_wallpaper_duration));
        // Unlike the zero-byte file, a clip that cannot be read is kept.
        assertTrue(old.exists());
        // the upper-case clip is a clip row, and a resume over the list does not throw
        controller.pause().resume();
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = FrameRetrieverShadow.class)
    public void clipRowShowsAFrameTakenAtATimeChosenBySize() throws Exception {
        // The recorded times are static and accumulate, so they are cleared first.
        FrameRetrieverShadow.requestedTimesUs.clear();
        // For this 5 MiB file, the test expects exactly one frame request, at 2 000 000 us (2 s).
        clip("big.mp4", 5 * 1024 * 1024, 10);
        MainActivity activity = launch();

        ImageView thumbnail = row(activity, 1).findViewById(R.id.item_video);
        // The frame is loaded off the main thread, so this polls up to 100 times at 50 ms, about 5
        // s, idling the looper each time to deliver the result.
        for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(thumbnail.getDrawable());
        assertEquals(Arrays.asList(2_000_000L), FrameRetrieverShadow.requestedTimesUs);
    }

    @Test
    public void wallpaperIconTurnsAClipOrTheCameraOnAndOff() throws Exception {
        File clip = clip("a.mp4", 100, 10);
        File other = clip("b.mp4", 100, 100);
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);

        // Row 1 is a.mp4, the newer of the two. Tapping its icon stores the path and opens the
        // chooser for this app's wallpaper service.
        row(activity, 1).findViewById(R.id.item_wallpaper_setting).performClick();
        assertEquals(clip.getAbsolutePath(), SettingsUtils.getWallpaperPath(activity));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(activity, VideoWallpaperService.class),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // back from the chooser, onResume shows the clip as on
        controller.pause().resume();
        idle();
        assertEquals(R.mipmap.ic_wallpaper_open_mini, icon(row(activity, 1), R.id.item_wallpaper_setting));

        // switched to the other clip: back from the chooser, only that one shows as on
        row(activity, 2).findViewById(R.id.item_wallpaper_setting).performClick();
        // Tapping another clip's icon replaces the stored path; the icons update once onResume
        // runs.
        assertEquals(other.getAbsolutePath(), SettingsUtils.getWallpaperPath(activity));
        controller.pause().resume();
        idle();
        assertEquals(R.mipmap.ic_wallpaper_close_mini, icon(row(activity, 1), R.id.item_wallpaper_setting));
        assertEquals(R.mipmap.ic_wallpaper_open_mini, icon(row(activity, 2), R.id.item_wallpaper_setting));
        // Tapping the icon of the current clip turns the wallpaper off: the path becomes empty and
        // the icon switches at once, without a resume.
        row(activity, 2).findViewById(R.id.item_wallpaper_setting).performClick();
        assertEquals("", SettingsUtils.getWallpaperPath(activity));
        assertEquals(R.mipmap.ic_wallpaper_close_mini, icon(row(activity, 2), R.id.item_wallpaper_setting));

        // The camera row toggles in the same way, storing value_camera and opening the chooser.
        row(activity, 0).findViewById(R.id.item_wallpaper_setting).performClick();
        assertEquals("value_camera", SettingsUtils.getWallpaperPath(activity));
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, shadow.getNextStartedActivity().getAction());
        controller.pause().resume();
        idle();
        assertEquals(R.mipmap.ic_wallpaper_open_mini, icon(row(activity, 0), R.id.item_wallpaper_setting));
        row(activity, 0).findViewById(R.id.item_wallpaper_setting).performClick();
        assertEquals("", SettingsUtils.getWallpaperPath(activity));
        assertEquals(R.mipmap.ic_wallpaper_close_mini, icon(row(activity, 0), R.id.item_wallpaper_setting));

        // a clip row whose holder has no listener yet: a tap on its icon changes nothing
        View lone = LayoutInflater.from(activity).inflate(R.layout.item_video, null);
        // A holder built outside the adapter has no click listener, so binding it and tapping its
        // icon leaves the stored path untouched.
        VideoViewHolder holder = new VideoViewHolder(lone);
        holder.bind(((VideoListAdapter) list(activity).getAdapter()).videos.get(1));
        lone.findViewById(R.id.item_wallpaper_setting).performClick();
        assertEquals("", SettingsUtils.getWallpaperPath(activity));
    }

    @Test
    public void deleteAsksThenRemovesExactlyThatClip() throws Exception {
        // The older clip sorts to row 2, and it is also the stored wallpaper.
        File older = clip("older.mp4", 100, 100);
        File newer = clip("newer.mp4", 100, 10);
        SettingsUtils.setWallpaperPath(app, older.getAbsolutePath());
        MainActivity activity = launch();

        // Delete only asks first; the file stays until the dialog's positive button is pressed.
        row(activity, 2).findViewById(R.id.item_wallpaper_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.delete_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancelling keeps the file and all three rows.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(older.exists());
        assertEquals(3, list(activity).getAdapter().getItemCount());

        row(activity, 2).findViewById(R.id.item_wallpaper_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming removes just the older clip: the newer one still exists and moves to position
        // 1 of the two rows.
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals(newer.getAbsolutePath(), ((VideoListAdapter) list(activity).getAdapter()).videos.get(1).getPath());
        // it was the wallpaper: the wallpaper is off now
        assertEquals("", SettingsUtils.getWallpaperPath(activity));
    }

    @Test
    public void tappingAClipOpensTheEditorOnlyWhenItHasAVideoTrack() throws Exception {
        // The playable clip is older, so it is row 2, and broken.mp4 is row 1.
        File playable = clip("playable.mp4", 100, 100);
        clip("broken.mp4", 100, 10);
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        // Only the playable file gets an AVC video track in the extractor shadow, and an AVC
        // encoder is registered with MediaHost.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, Uri.fromFile(playable), null), video, new byte[16]);
        MediaHost.addCodec("avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        MainActivity activity = launch();

        // A clip without a video track shows a toast and starts nothing.
        row(activity, 1).performClick();
        assertEquals(app.getString(R.string.could_not_edit_this_video), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        row(activity, 2).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VideoEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(playable), editor.intent.getData());
        // The editor is started for result with request code 359, the same code the add flow below
        // expects.
        assertEquals(359, editor.requestCode);
    }

    @Test
    public void addPicksAClipOpensItAndReloadsWhenTheEditorSaved() throws Exception {
        MainActivity activity = launch();
        // An empty folder leaves only the camera row.
        assertEquals(1, list(activity).getAdapter().getItemCount());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_add));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("video/mp4", pick.intent.getType());

        // The picked content Uri is passed to the editor as its data, unchanged.
        Uri picked = Uri.parse("content://media/external/video/media/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VideoEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(picked, editor.intent.getData());
        assertEquals(359, editor.requestCode);

        // The file is written before the editor's OK result, so the reload it triggers finds a
        // second row.
        clip("saved.mp4", 100, 0);
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(2, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void missingPermissionsAreAskedForAndAPermanentDenialOffersTheSettings() {
        // Only CAMERA is flagged for a rationale, and no permission is granted, so the explanatory
        // dialog comes first.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        // the rationale comes first, and its OK asks for all three
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permissions_waring_info),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 135 and asks for every entry of PERMISSIONS, in the same order.
        assertEquals(135, request.requestCode);
        assertEquals(Arrays.asList(BaseActivity.PERMISSIONS), Arrays.asList(request.requestedPermissions));

        // storage denied for good: no rationale any more
        activity.onRequestPermissionsResult(135, BaseActivity.PERMISSIONS, new int[]{
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        idle();
        // Denials reported without a rationale flag lead to a second, different dialog, whose OK
        // leads to the app's settings.
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(settings != rationale && settings.isShowing());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Other started intents are skipped until the settings one. If none is found,
        // getNextStartedActivity returns null and the loop condition throws a
        // NullPointerException.
        Intent appSettings = shadowOf(activity).getNextStartedActivity();
        while (!android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(appSettings.getAction())) {
            appSettings = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        // The data Uri package:<name> opens this app's details page.
        assertEquals("package:" + app.getPackageName(), appSettings.getDataString());
    }
}
