/*
 * Runs MediaTaskRunner's audio, full and mux tasks end to end in Robolectric, with
 * FakeMediaExtractor and RecordingMuxer taking the platform classes' place and MediaHost listing
 * AAC codecs that copy PCM through unchanged. Each test registers sources under the Uri strings it
 * passes, starts one task and blocks on Progress until onComplete or onError. Checks read
 * RecordingMuxer's tracks and its (track index, time) samples, and the output file, whose bytes
 * are the written samples back to back, so PCM can be read back as little-endian shorts.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Trim, join and mix, run through MediaTaskRunner as the app starts them, on host stand-ins for
 * the extractor, the codecs (PCM passed through) and the muxer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeMediaExtractor.class, RecordingMuxer.class})
public class MediaPipelineTest {
    private File output;

    @Before
    public void setUp() throws Exception {
        // A fresh temporary output file per test.
        output = File.createTempFile("out", ".mp4");
        // Both registries are static, so sources and recorded muxers from earlier tests are
        // cleared first.
        FakeMediaExtractor.reset();
        RecordingMuxer.reset();
        // With pass-through codecs the output PCM is exactly what the task mixed, so values can be
        // checked to the sample.
        MediaHost.addPassThroughAudioCodecs();
    }

    /** Records what a task reports and waits for its end. */
    static class Progress implements MediaTaskRunner.TaskListener {
        final List<Integer> progress = new ArrayList<>();
        final List<Exception> errors = new ArrayList<>();
        int completions;
        /**
         * Count 1: whichever comes first, completion or error, releases await.
         */
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public synchronized void onProgress(int value) {
            progress.add(value);
        }

        @Override
        public synchronized void onComplete() {
            completions++;
            done.countDown();
        }

        @Override
        public synchronized void onError(Exception e) {
            errors.add(e);
            done.countDown();
        }

        Progress await() throws InterruptedException {
            // The bound turns a task that hangs into a failed test.
            assertTrue(done.await(30, TimeUnit.SECONDS));
            // The short pause lets a late callback, such as a second completion or an error after
            // completion, be recorded before the counts are checked.
            Thread.sleep(100);
            return this;
        }
    }

    // A new runner per task, with the listener set before anything starts.
    static MediaTaskRunner runner(Progress progress) {
        MediaTaskRunner runner = new MediaTaskRunner(RuntimeEnvironment.getApplication());
        runner.setListener(progress);
        return runner;
    }

    static byte[] bytes(int value, int length) {
        byte[] data = new byte[length];
        java.util.Arrays.fill(data, (byte) value);
        return data;
    }

    static short[] shorts(File file) throws Exception {
        // Little-endian to match the PCM that MediaHost.pcm writes; an odd trailing byte is
        // dropped by the halving.
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        short[] values = new short[data.remaining() / 2];
        data.asShortBuffer().get(values);
        return values;
    }

    @Test
    public void audioTaskCopiesOnlyTheRangeFromTheSyncSampleOnRebasedToZero() throws Exception {
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        FakeMediaExtractor.Track videoTrack = new FakeMediaExtractor.Track(video);
        FakeMediaExtractor.Track audioTrack = new FakeMediaExtractor.Track(
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2));
        for (int i = 0; i < 10; i++) {
            // Video every 100 ms with sync samples at 0, 300, 600 and 900 ms (every third); audio
            // 10 ms after each video sample, all sync.
            videoTrack.sample(i * 100_000L, i % 3 == 0, bytes(i, 8));
            audioTrack.sample(i * 100_000L + 10_000, true, bytes(100 + i, 4));
        }
        FakeMediaExtractor.addSource("file:///clips/a.mp4", videoTrack, audioTrack);

        Progress progress = new Progress();
        assertTrue(runner(progress).startAudioTask(Uri.parse("file:///clips/a.mp4"), output.getPath(), 320, 720));
        progress.await();

        // 320 ms snaps to the sync frame at 300 ms; samples from there up to 720 ms, from 0
        RecordingMuxer muxer = RecordingMuxer.last();
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, muxer.tracks.get(0).getString(MediaFormat.KEY_MIME));
        StringBuilder written = new StringBuilder();
        for (long[] sample : muxer.samples) {
            // Muxer track 0 is the audio track, as the MIME check above shows, so 0 prints a and
            // anything else v.
            written.append(sample[0] == 0 ? "a" : "v").append(sample[1] / 1000).append(' ');
        }
        // From 300 ms every time drops by 300 ms; 700 and 710 ms are still within 720 ms, 800 ms
        // is not, giving five samples per track.
        assertEquals("v0 a10 v100 a110 v200 a210 v300 a310 v400 a410 ", written.toString());
        byte[] file = Files.readAllBytes(output.toPath());
        // The first bytes are video sample 3 (eight 3s), then audio sample 3 (four 103s); five
        // such 12-byte pairs make 60 bytes.
        assertArrayEquals(bytes(3, 8), java.util.Arrays.copyOfRange(file, 0, 8));
        assertArrayEquals(bytes(103, 4), java.util.Arrays.copyOfRange(file, 8, 12));
        assertEquals(5 * 12, file.length);
        assertTrue(muxer.stopped);

        assertEquals(1, progress.completions);
        assertTrue(progress.errors.isEmpty());
        // The last report is 100 and every report is higher than the one before.
        assertEquals(100, (int) progress.progress.get(progress.progress.size() - 1));
        for (int i = 1; i < progress.progress.size(); i++) {
            assertTrue(progress.progress.get(i) > progress.progress.get(i - 1));
        }
    }

    @Test
    public void anUnreadableSourceEndsInAnError() throws Exception {
        Progress progress = new Progress();
        // startAudioTask still returns true; the unregistered source makes the extractor's open
        // throw, which arrives as exactly one onError and no completion.
        assertTrue(runner(progress).startAudioTask(Uri.parse("file:///clips/missing.mp4"), output.getPath(), 0, 1000));
        progress.await();
        assertEquals(1, progress.errors.size());
        assertEquals(0, progress.completions);
    }

    /** The output's frames as runs: "left,right x count". */
    private String runs() throws Exception {
        // Values alternate left and right, so each pair is one stereo frame.
        short[] values = shorts(output);
        StringBuilder runs = new StringBuilder();
        int count = 0;
        for (int i = 0; i < values.length; i += 2) {
            count++;
            // A run ends at the last pair or when the next pair differs; the first test
            // short-circuits, so indices past the end are never read. Example: 600,1000 600,1000
            // 1000,2000 gives "600,1000 x2 1000,2000 x1 ".
            if (i + 2 >= values.length || values[i + 2] != values[i] || values[i + 3] != values[i + 1]) {
                runs.append(values[i]).append(',').append(values[i + 1]).append(" x").append(count).append(' ');
                count = 0;
            }
        }
        return runs.toString();
    }

    private static void assertTimesRiseBlockByBlock(RecordingMuxer muxer) {
        // One output track only, and every sample lies on track 0.
        assertEquals(1, muxer.tracks.size());
        for (int i = 1; i < muxer.samples.size(); i++) {
            assertEquals(0, muxer.samples.get(i)[0]);
            // Consecutive samples 23 220 µs apart, about 1024 frames at 44 100 Hz (1024 / 44 100
            // s).
            assertEquals(23220, muxer.samples.get(i)[1] - muxer.samples.get(i - 1)[1]);
        }
    }

    @Test
    public void fullTaskMixesTheResampledMusicAtItsVolumeIntoTheTrimmedMain() throws Exception {
        // 20 stereo blocks at 44 100 Hz, about 464 ms of main audio, more than the 0 to 400 ms
        // range.
        FakeMediaExtractor.addSource("file:///main.mp4", MediaHost.pcm(44100, 2, 20, (short) 1000, (short) 2000));
        // mono at half the rate: it becomes stereo with a silent right channel, at 44100 Hz
        FakeMediaExtractor.addSource("content://music/1", MediaHost.pcm(22050, 1, 8, (short) 400));
        Progress progress = new Progress();
        // Volumes 1.0 for the main audio and 0.5 for the music; the music's 8 blocks at 22 050 Hz
        // last about 371 ms, so it ends inside the range.
        assertTrue(runner(progress).startFullTask(Uri.parse("file:///main.mp4"), null, null,
                Uri.parse("content://music/1"), output.getPath(), 0, 400, 1.0, 0.5));
        progress.await();

        assertTrue(progress.errors.isEmpty());
        // (1000 + 400 * 0.5) / 2 and (2000 + 0) / 2 while the music lasts, then the main alone
        assertTrue(runs(), runs().matches("600,1000 x\\d+ 1000,2000 x\\d+ "));
        RecordingMuxer muxer = RecordingMuxer.last();
        assertTimesRiseBlockByBlock(muxer);
        // the main part ends at 400 ms
        long last = muxer.samples.get(muxer.samples.size() - 1)[1];
        // With blocks 23 220 µs apart the last one starts after 350 ms and before the 400 ms end.
        assertTrue(last < 400_000 && last > 350_000);
        assertEquals(1, progress.completions);
    }

    @Test
    public void musicShorterThanTheRangeAtAnotherRateEndsWithAShortLastBlockAndStillCompletes() throws Exception {
        // 48 kHz main, 44.1 kHz music of about 0.19 s: its last resampled block is a short remainder
        FakeMediaExtractor.addSource("file:///main.mp4", MediaHost.pcm(48000, 2, 20, (short) 1000, (short) 2000));
        // 8 blocks at 44 100 Hz are 8192 frames; at 48 kHz that is about 8917 frames, not a whole
        // number of 1024-frame blocks.
        FakeMediaExtractor.addSource("content://music/2", MediaHost.pcm(44100, 2, 8, (short) 400, (short) 400));
        Progress progress = new Progress();
        assertTrue(runner(progress).startFullTask(Uri.parse("file:///main.mp4"), null, null,
                Uri.parse("content://music/2"), output.getPath(), 0, 400, 1.0, 1.0));
        progress.await();

        // Passing the errors as the message shows them if the list isn't empty.
        assertTrue(progress.errors.toString(), progress.errors.isEmpty());
        assertEquals(1, progress.completions);
        long last = RecordingMuxer.last().samples.get(RecordingMuxer.last().samples.size() - 1)[1];
        assertTrue(last < 400_000 && last > 350_000);
    }

    /** Joins the given head, 200 ms of a 20-block main, and an audio tail; waits for the end. */
    private Progress join(FakeMediaExtractor.Track... head) throws Exception {
        // The head comes from the caller; the main is 20 blocks of 1000,2000 and the tail 5 blocks
        // of 300,300, so the three parts differ in the output.
        FakeMediaExtractor.addSource("file:///head.mp4", head);
        FakeMediaExtractor.addSource("file:///main.mp4", MediaHost.pcm(44100, 2, 20, (short) 1000, (short) 2000));
        FakeMediaExtractor.addSource("file:///tail.mp4", MediaHost.pcm(44100, 2, 5, (short) 300, (short) 300));
        Progress progress = new Progress();
        // Arguments go main, head, tail, and the main is cut to 100 to 300 ms.
        assertTrue(runner(progress).startMuxTask(Uri.parse("file:///main.mp4"), Uri.parse("file:///head.mp4"),
                Uri.parse("file:///tail.mp4"), output.getPath(), 100, 300));
        return progress.await();
    }

    @Test
    public void muxTaskPutsTheHeadBeforeAndTheTailAfterTheTrimmedMain() throws Exception {
        // A 5-block head of 100,100 frames, audio only.
        Progress progress = join(MediaHost.pcm(44100, 2, 5, (short) 100, (short) 100));

        assertTrue(progress.errors.isEmpty());
        String runs = runs();
        // Exactly three runs in this order: nothing is mixed, lost or reordered across the joins.
        assertTrue(runs, runs.matches("100,100 x\\d+ 1000,2000 x(\\d+) 300,300 x\\d+ "));
        // 200 ms of the main's 476 ms: no more than ten blocks
        int mainFrames = Integer.parseInt(runs.replaceAll(".*1000,2000 x(\\d+).*", "$1").trim());
        // Ten blocks are 10 240 frames, about 232 ms at 44 100 Hz.
        assertTrue(mainFrames <= 10 * 1024);
        assertTimesRiseBlockByBlock(RecordingMuxer.last());
    }

    @Test
    public void muxTaskEndsWhenOnlyTheHeadHasVideo() throws Exception {
        // A video decoder that writes nothing and a listed AVC encoder let the head's video track
        // be set up.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> { }));
        MediaHost.addCodec("avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        // Two 8-byte video samples: a sync one at 0 and a non-sync one at 40 ms.
        FakeMediaExtractor.Track video = new FakeMediaExtractor.Track(
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240))
                .sample(0, true, new byte[8]).sample(40_000, false, new byte[8]);
        // The head carries this video plus audio, while the main and the tail have audio only.
        join(video, MediaHost.pcm(44100, 2, 5, (short) 100, (short) 100));

        // the tail's audio follows the main part's, and nothing waits on a tail video
        assertTrue(runs(), runs().matches("100,100 x\\d+ 1000,2000 x\\d+ 300,300 x\\d+ "));
    }
}
