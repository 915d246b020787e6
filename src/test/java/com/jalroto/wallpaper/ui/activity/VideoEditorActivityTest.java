/*
 * Runs VideoEditorActivity for one file clip that Robolectric's media shadows describe as a 10 s,
 * 1280 by 720 video. The FakeMediaExtractor, RecordingMuxer and FrameRetrieverShadow shadows are
 * installed for the whole class. setUp resets those shadows, grants permissions and builds the
 * activity from VideoEditorActivity.createIntent, so every test starts with the editor on screen.
 * Tests drive the preview by calling its SurfaceTextureListener directly, move the range bar with
 * synthetic touches and save through the menu. They then check the muxer's recorded samples and
 * the bytes written to the app folder.
 */
package com.jalroto.wallpaper.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.jalroto.wallpaper.R;
import com.jalroto.wallpaper.widget.video.VideoRangeSeekBar;
import com.jalroto.wallpaper.widget.video.VideoTextureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import unnamed.BaseActivity;
import unnamed.FakeMediaExtractor;
import unnamed.FrameRetrieverShadow;
import unnamed.MediaHost;
import unnamed.RecordingMuxer;
import unnamed.StorageUtil;

/**
 * The editor, opened for a clip as the main screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeMediaExtractor.class, RecordingMuxer.class, FrameRetrieverShadow.class})
public class VideoEditorActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // No such file exists; the shadows serve its metadata and playback info under this Uri.
    private final Uri clip = Uri.parse("file:///clips/beach.mp4");
    private VideoEditorActivity activity;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FakeMediaExtractor.reset();
        RecordingMuxer.reset();
        shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS);
        // A single DataSource is built from the application and the Uri, so the retriever and
        // player lookups match the keys the activity uses.
        DataSource source = DataSource.toDataSource(app, clip);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        // The player's 10000 ms duration matches the retriever's duration metadata.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(10000, 0));
        MediaHost.addPassThroughAudioCodecs();
        // The frame request times are static, so they are cleared before each test.
        FrameRetrieverShadow.requestedTimesUs.clear();

        activity = Robolectric.buildActivity(VideoEditorActivity.class,
                VideoEditorActivity.createIntent(app, clip, 3)).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private VideoTextureView preview() {
        return activity.findViewById(R.id.editor_video);
    }

    private VideoRangeSeekBar rangeBar() {
        return activity.findViewById(R.id.editor_range);
    }

    // Expects exactly one file in the app folder, whose name starts with AObeach_, and returns it.
    private File savedClip() {
        File[] saved = new File(StorageUtil.getAppDirectory()).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("AObeach_"));
        return saved[0];
    }

    // Saving shows a ProgressDialog and finishes off the main thread. The loop polls up to 300
    // times at 20 ms, about 6 s, and stops once the activity finishes (success) or a toast appears
    // (failure).
    private void saveAndWait() throws InterruptedException {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_save));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        for (int i = 0; i < 300 && !activity.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    // Presses 2 px above the bar's bottom at x equal to the left handle image's width, which lands
    // on that handle, then moves to toX and releases. All three events share one time stamp.
    private void dragLeftHandle(float toX) {
        VideoRangeSeekBar bar = rangeBar();
        float y = bar.getHeight() - 2;
        long now = SystemClock.uptimeMillis();
        float handle = bar.getResources().getDrawable(R.mipmap.ic_editor_trimmer_left).getIntrinsicWidth();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, handle, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensWithALoopingPreviewAndTheClipsThumbnails() {
        // Robolectric gives the view no real surface, so the listener is called with a
        // SurfaceTexture by hand; this is what starts the preview.
        preview().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 320);
        idle();
        assertTrue(preview().isPlaying());
        // The player is read by reflection from the view's private field.
        MediaPlayer player = ReflectionHelpers.getField(preview(), "player");
        assertTrue(player.isLooping());
        assertEquals(DataSource.toDataSource(app, clip), shadowOf(player).getDataSource());

        // the first draw loads the thumbnails, spread over the clip; the next shows them
        VideoRangeSeekBar bar = rangeBar();
        Bitmap picture = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        // The first draw starts loading the thumbnails, idling delivers them, and the second draw
        // paints them.
        bar.draw(new Canvas(picture));
        idle();
        bar.draw(new Canvas(picture));
        assertTrue(FrameRetrieverShadow.requestedTimesUs.size() >= 3);
        // Frames are asked at evenly spaced times starting from 0: entry i is i times the second
        // entry, for example 0, step and 2 times step.
        long step = FrameRetrieverShadow.requestedTimesUs.get(1);
        assertTrue(step > 0);
        for (int i = 0; i < FrameRetrieverShadow.requestedTimesUs.size(); i++) {
            assertEquals(i * step, (long) FrameRetrieverShadow.requestedTimesUs.get(i));
        }
        // After the second draw, the centre of the strip, two thirds down the bar, is expected to
        // be blue.
        assertEquals(Color.BLUE, picture.getPixel(bar.getWidth() / 2, bar.getHeight() * 2 / 3));
    }

    @Test
    public void aClipLowerThanTheStripOrOneThatCantBeReadStillDrawsTheRangeBar() {
        // 160 by 90 px, lower than the 96 px thumbnails.
        Uri small = Uri.parse("file:///clips/small.mp4");
        DataSource source = DataSource.toDataSource(app, small);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "90");
        Uri unreadable = Uri.parse("file:///clips/unreadable.mp4");
        // Opening this Uri makes the retriever throw.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, unreadable),
                new IllegalArgumentException("unreadable"));

        for (Uri uri : new Uri[]{small, unreadable}) {
            FrameRetrieverShadow.requestedTimesUs.clear();
            // A fresh bar for each Uri, measured and laid out by hand at 720 by 150 px, is drawn
            // once so it loads its thumbnails.
            VideoRangeSeekBar bar = new VideoRangeSeekBar(activity);
            bar.setVideoUri(uri);
            // 150 px high: a strip of 100 px, thumbnails of 96 px, higher than the small clip
            bar.measure(android.view.View.MeasureSpec.makeMeasureSpec(720, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(150, android.view.View.MeasureSpec.EXACTLY));
            bar.layout(0, 0, 720, 150);
            bar.draw(new Canvas(Bitmap.createBitmap(720, 150, Bitmap.Config.ARGB_8888)));
            idle();
            // the small clip's frames are taken; none are asked of the one that can't be read
            assertEquals(uri == small, !FrameRetrieverShadow.requestedTimesUs.isEmpty());
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheRangeBarLiesWhollyInsideTheWindow() {
        // at[1] is the bar's top within the window. Its bottom must not pass the decor view's
        // height, and the message shows both numbers on failure.
        int[] at = new int[2];
        rangeBar().getLocationInWindow(at);
        assertTrue(rangeBar().getHeight() > 0);
        assertTrue(at[1] + " of " + activity.getWindow().getDecorView().getHeight(),
                at[1] + rangeBar().getHeight() <= activity.getWindow().getDecorView().getHeight());
    }

    @Test
    public void movingTheLeftHandleSeeksThePreview() {
        preview().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 320);
        idle();
        dragLeftHandle(rangeBar().getWidth() / 2f);

        float left = rangeBar().getProgressLeft();
        // The handle lands near the middle, not exactly at 0.5, so a band around it is accepted.
        assertTrue(left > 0.3f && left < 0.7f);
        // The preview seeks to the left fraction of the 10000 ms clip, truncated. For example, 0.5
        // gives 5000.
        assertEquals((int) (left * 10000), preview().getCurrentPosition());
    }

    @Test
    public void saveWithoutMusicWritesTheTrimmedClipIntoTheAppFolder() throws Exception {
        // 430 is the block count that the expected number of samples is computed from.
        FakeMediaExtractor.addSource(clip.toString(), MediaHost.pcm(44100, 2, 430, (short) 1000, (short) 2000));
        dragLeftHandle(rangeBar().getWidth() / 2f);
        // The start time in microseconds. For example, a fraction of 0.5 gives 5000 ms, which is 5
        // 000 000 us.
        long startUs = (long) (rangeBar().getProgressLeft() * 10000) * 1000;

        saveAndWait();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // copied as it is: the blocks from the start on, their times from 0
        RecordingMuxer muxer = RecordingMuxer.last();
        // 1024 frames at 44100 Hz: 1 024 000 000 / 44100 truncates to 23219 us per block.
        long blockUs = 1024L * 1_000_000 / 44100;
        // Rounds the start to the nearest block. For example, (5 000 000 + 11609) / 23219 is 215,
        // leaving 430 - 215 = 215 samples.
        long firstBlock = (startUs + blockUs / 2) / blockUs;
        assertEquals(430 - firstBlock, muxer.samples.size());
        assertEquals(0, muxer.samples.get(0)[1]);
        // Each block is 4096 bytes, 1024 stereo frames of 16-bit samples, and the saved file is
        // exactly the copied blocks.
        assertEquals(muxer.samples.size() * 4096, savedClip().length());
    }

    @Test
    public void saveWithMusicMixesThePickedMusicAtTheChosenVolume() throws Exception {
        // Clip and music have 40 blocks each, so the mix covers the whole clip.
        FakeMediaExtractor.addSource(clip.toString(), MediaHost.pcm(44100, 2, 40, (short) 1000, (short) 2000));
        Uri music = Uri.parse("content://media/external/audio/media/9");
        FakeMediaExtractor.addSource(music.toString(), MediaHost.pcm(44100, 2, 40, (short) 400, (short) 400));

        // The music menu item opens a popup; its add entry picks audio of type audio/mpeg3 for
        // result.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_music));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.popup_add_music).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("audio/mpeg3", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(music));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_music));
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_change_volume).performClick();
        AlertDialog volume = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar volumeBar = findSeekBar(volume.getWindow().getDecorView());
        // Progress 50 is the 0.5 volume factor used in the expected values below.
        volumeBar.setProgress(50);
        volume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        saveAndWait();

        assertTrue(activity.isFinishing());
        // The mix read the picked music through the extractor.
        assertTrue(FakeMediaExtractor.opened.contains(music.toString()));
        ByteBuffer saved = ByteBuffer.wrap(Files.readAllBytes(savedClip().toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // (1000 + 400 * 0.5) / 2 and (2000 + 400 * 0.5) / 2
        assertEquals(600, saved.getShort(0));
        assertEquals(1100, saved.getShort(2));
    }

    // Depth-first search that returns the first SeekBar under the view, or null if there is none.
    private static SeekBar findSeekBar(android.view.View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SeekBar found = findSeekBar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aFailedSaveShowsAToastAndStays() throws Exception {
        // No extractor source is added for the clip in this test, so saving fails: the save_failed
        // toast shows and the activity stays open.
        saveAndWait();
        assertEquals(app.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theUpArrowGoesBack() {
        // Up navigation returns true and finishes the editor.
        assertTrue(activity.onSupportNavigateUp());
        assertTrue(activity.isFinishing());
    }
}
