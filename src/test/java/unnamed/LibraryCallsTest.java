/*
 * Calls the app's self-contained helpers as a caller would, with Robolectric supplying the
 * application context, package manager, toasts, dialogs, log and media metadata. Each test builds
 * its own activity or input and compares what the helper returns or leaves behind with fixed
 * values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.jalroto.wallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The public calls that work on their own, called as a caller would.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void videoUtilsFormatsDurationsAndBuildsPickIntents() {
        // 65 999 ms gives 01:05, so the seconds are cut off, not rounded up to 06.
        assertEquals("01:05", VideoUtils.formatDuration(65_999));
        // 3 725 000 ms is 1 h 2 min 5 s; unlike the first case it gets an hour field.
        assertEquals("01:02:05", VideoUtils.formatDuration(3_725_000));

        Intent video = VideoUtils.createVideoPickIntent();
        assertEquals(Intent.ACTION_GET_CONTENT, video.getAction());
        assertEquals("video/mp4", video.getType());
        Intent audio = VideoUtils.createAudioPickIntent();
        assertEquals(Intent.ACTION_GET_CONTENT, audio.getAction());
        assertEquals("audio/mpeg3", audio.getType());
    }

    @Test
    public void openVideoPlayerStartsAPlayerOrToastsWhenNoneTakesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File clip = new File(StorageUtil.getAppDirectory(), "clip.mp4");
        // With activity checking on, starting an intent that nothing resolves throws, so the first
        // call below takes the toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        VideoUtils.openVideoPlayer(activity, Uri.fromFile(clip));
        assertEquals(context.getString(R.string.video_player_not_found), ShadowToast.getTextOfLatestToast());

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip), "video/*");
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "some.player";
        player.activityInfo.name = "some.player.PlayerActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, player);
        VideoUtils.openVideoPlayer(activity, Uri.fromFile(clip));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.fromFile(clip), started.getData());
        assertEquals("video/*", started.getType());
    }

    @Test
    public void getVideoDurationReadsTheMetadata() {
        Uri clip = Uri.fromFile(new File("/clips/a.mp4"));
        // The metadata is keyed by a data source built from the same context and Uri, so the
        // retriever opened on that Uri finds the value and returns it as 125000.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, clip),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        assertEquals(125000, VideoUtils.getVideoDuration(context, clip));
        // A null Uri gives 0.
        assertEquals(0, VideoUtils.getVideoDuration(context, null));
    }

    @Test
    public void noEmailDialogShowsTitleMessageAndOk() {
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Set before the dialog is built, so the dialog takes its theme from the activity.
        activity.setTheme(R.style.AppTheme);
        EmailErrorDialog.showNoEmailDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.email_no_email_title),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(context.getString(R.string.email_no_email),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(context.getString(R.string.email_ok),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void settingKeysAndVersion() {
        // Each getter returns the preference key string.
        assertEquals("key_setting_feedback", SettingStrings.getFeedbackLabel(context));
        assertEquals("key_setting_rating", SettingStrings.getRatingLabel(context));
        assertEquals("key_setting_about", SettingStrings.getAboutLabel(context));
        assertEquals("key_setting_version", SettingStrings.getVersionLabel(context));
        assertEquals("key_setting_location", SettingStrings.getLocationLabel(context));
        assertEquals("key_setting_privacy_policy", SettingStrings.getPrivacyPolicyLabel(context));
        assertEquals("1.0.4", AppVersion.getVersionName());
    }

    @Test
    public void fileNamesAndTheAppFolder() {
        // The space is dropped, AO goes in front, then an underscore, 14 digits and .mp4.
        assertTrue(VideoFileNames.buildFileName("my clip").matches("AOmyclip_\\d{14}\\.mp4"));
        // Slash, colon, asterisk, question mark, quote, angle brackets, bar, space and backslash
        // are all removed; the dot stays.
        assertEquals("abc.mp4", VideoFileNames.sanitizeFileName("a/b:c*?\"<>| \\.mp4"));
        // The match ignores case, and the extension may be given with or without its dot.
        assertTrue(VideoFileNames.hasExtension(new File("a.MP4"), "mp4"));
        assertTrue(VideoFileNames.hasExtension(new File("dir/a.mp4"), ".mp4"));
        // A name that is only the extension, with no dot, does not count, and a null file is
        // false.
        assertFalse(VideoFileNames.hasExtension(new File("mp4"), "mp4"));
        assertFalse(VideoFileNames.hasExtension(new File("a.mp3"), "mp4"));
        assertFalse(VideoFileNames.hasExtension(null, "mp4"));

        File folder = new File(StorageUtil.getAppDirectory());
        // getAppDirectory leaves the folder existing on disk.
        assertTrue(folder.isDirectory());
        assertEquals("AoWallpaper", folder.getName());
        File output = new File(StorageUtil.createOutputPath("beach day"));
        assertEquals(folder, output.getParentFile());
        assertTrue(output.getName().startsWith("AObeachday_"));
        // createOutputPath creates the file, empty, not only its path.
        assertTrue(output.isFile());
        assertEquals(0, output.length());
    }

    @Test
    public void baseFragmentReportsItsPageOnResumeAndPause() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(new PageFragment(), "page").commitNow();
        // setup resumed the activity, so the committed fragment has been resumed; pausing the
        // activity pauses it too.
        controller.pause();

        List<String> pageEvents = new ArrayList<>();
        // Only log lines containing Page count, so other messages under the tag don't upset the
        // order check.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            if (item.msg.contains("Page")) {
                pageEvents.add(item.msg);
            }
        }
        // Exactly one start and then one end, both named by getPageName.
        assertEquals("[onPageStart settings, onPageEnd settings]", pageEvents.toString());
    }

    /**
     * Public and static so the fragment manager can create it again; it only supplies the page
     * name.
     */
    public static class PageFragment extends BaseFragment {
        @Override
        protected String getPageName() {
            return "settings";
        }
    }

    @Test
    public void byteBufferInputStreamReadsSkipsMarksAndResets() throws Exception {
        // Six bytes, the last 0xFF, to check that a read gives 255 and not the end marker -1.
        ByteBuffer source = ByteBuffer.wrap(new byte[]{1, 2, 3, 4, 5, (byte) 0xFF});
        ByteBufferInputStream in = new ByteBufferInputStream(source);
        assertEquals(1, in.read());
        byte[] two = new byte[2];
        assertEquals(2, in.read(two, 0, 2));
        assertEquals(3, two[1]);
        // After reading 1, 2 and 3, the bytes 4, 5 and 0xFF remain.
        assertEquals(3, in.available());
        // the mark stays where reading is, whatever the read limit
        in.mark(8192);
        // Only the 3 remaining bytes can be skipped.
        assertEquals(3, in.skip(10));
        assertEquals(0, in.available());
        // at the end both reads say so
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(two, 0, 2));
        // Back to the mark, just before 4.
        in.reset();
        assertEquals(4, in.read());
        in.skip(1);
        assertEquals(0xFF, in.read());
        // The wrapped buffer's own position is left at 0 by all the reading.
        assertEquals(0, source.position());

        // With no buffer, read() reports the end with -1 but the array read returns 0.
        ByteBufferInputStream empty = new ByteBufferInputStream(null);
        assertEquals(-1, empty.read());
        assertEquals(0, empty.read(two, 0, 2));
    }
}
