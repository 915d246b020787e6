/*
 * Robolectric tests of the media pipeline's rules, each building its input in memory and checking
 * what the code under test hands back. FakeMediaExtractor shadows MediaExtractor, so open() reads
 * whatever tracks a test registered with addSource for that path; that registry is static, and
 * setUp clears it before every test. Decoder tests call prepare, set output parameters and a
 * listener, then call decodeFrame until end of stream and collect buffers in the listener. The
 * mixer, helper and approximation tests call their targets directly and compare the results
 * against hand-worked numbers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the media pipeline rests on: decoder output conversion and blocks, encoder silence,
 * mixer timing, track and format choices, and the Bessel approximation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeMediaExtractor.class)
public class MediaRulesTest {

    @Before
    public void setUp() {
        // The fake's source registry is static, so it is cleared here; otherwise paths registered
        // by one test would still resolve in the next.
        FakeMediaExtractor.reset();
        MediaHost.addPassThroughAudioCodecs();
    }

    /**
     * Opens a path through the shadowed extractor; the path must have been registered with
     * FakeMediaExtractor.addSource earlier in the same test.
     */
    private static MediaExtractor open(String source) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(source);
        return extractor;
    }

    @Test
    public void decoderConvertsMonoToStereoAndCutsOutputIntoBlocks() throws Exception {
        // 3 samples of 1500 mono frames, counting up
        FakeMediaExtractor.Track track = new FakeMediaExtractor.Track(
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1));
        // The value counts up across all three samples, so every mono frame holds its own index
        // and the checks below can tell whether frames were lost or reordered at block edges.
        short value = 0;
        for (int s = 0; s < 3; s++) {
            // 3000 bytes hold 1500 little-endian 16-bit mono frames.
            ByteBuffer sample = ByteBuffer.allocate(3000).order(ByteOrder.LITTLE_ENDIAN);
            while (sample.hasRemaining()) {
                sample.putShort(value++);
            }
            // Times use integer division: sample 1 starts at 1500 × 1000000 / 44100 = 34013 us,
            // and sample 2 at 68027 us.
            track.sample(s * 1500L * 1_000_000 / 44100, true, sample.array());
        }
        FakeMediaExtractor.addSource("/pcm.mp4", track);

        AudioDecoder decoder = new AudioDecoder(open("/pcm.mp4"));
        assertTrue(decoder.prepare());
        // Asks for 2 channels at 16 bits from a 1-channel source, which is the mono-to-stereo
        // conversion under test.
        decoder.setOutputParams(44100, 2, 16);
        final List<short[]> blocks = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        decoder.setListener(new BaseDecoder.OutputListener() {
            @Override
            public void onDecodedBuffer(BaseDecoder d, ByteBuffer buffer, MediaCodec.BufferInfo info) {
                // info.size counts bytes, so half of it is the number of 16-bit values.
                short[] block = new short[info.size / 2];
                // A duplicate is read so that the position of the buffer the decoder passed in
                // stays where it was.
                buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(block);
                blocks.add(block);
                times.add(info.presentationTimeUs);
            }
        });
        // At most 10 calls, so a decoder that never reports end of stream fails the checks instead
        // of hanging the test.
        for (int i = 0; i < 10 && !decoder.isEndOfStream(); i++) {
            decoder.decodeFrame(false);
        }
        // the first two samples come out (the codec keeps the last): 3000 frames as 1024, 1024, 952
        assertEquals(3, blocks.size());
        // Each block is stamped 1024 frames later than the one before, rounded to whole
        // microseconds: 1024 × 1000000 / 44100 is about 23219.95, giving 23220, then 46440 and
        // 69660. The last stamp holds even though that block has only 952 frames.
        assertEquals(java.util.Arrays.asList(23220L, 46440L, 69660L), times);
        int frame = 0;
        for (short[] block : blocks) {
            for (int i = 0; i < block.length; i += 2) {
                // The left channel carries the mono value and the right channel is zero, so the
                // single input channel goes to the left only.
                assertEquals(frame++, block[i]);
                assertEquals(0, block[i + 1]);
            }
        }
        // 3000 frames in order means every frame of the first two samples came out exactly once
        // across the three blocks.
        assertEquals(3000, frame);
        decoder.release();
    }

    @Test
    public void decoderKeepsTheInputLayoutForZeroAndEndsOnTheLastSampleWhenFlushing() throws Exception {
        FakeMediaExtractor.addSource("/stereo.mp4", MediaHost.pcm(44100, 2, 3, (short) 5, (short) 7));
        AudioDecoder decoder = new AudioDecoder(open("/stereo.mp4"));
        assertTrue(decoder.prepare());
        // a channel count and bit width of 0 keep the input's: blocks of 1024 stereo 16-bit frames
        decoder.setOutputParams(44100, 0, 0);
        final List<Integer> sizes = new ArrayList<>();
        // The size check fails the test if the decoder delivers ten or more buffers.
        decoder.setListener((d, buffer, info) -> {
            sizes.add(info.size);
            assertTrue(sizes.size() < 10);
        });
        for (int i = 0; i < 10 && !decoder.isEndOfStream(); i++) {
            // Passing true flushes, unlike the first test's false, so this loop is expected to
            // reach end of stream.
            decoder.decodeFrame(true);
        }
        assertTrue(decoder.isEndOfStream());
        // 4096 bytes is 1024 frames × 2 channels × 2 bytes: two full blocks.
        assertEquals(java.util.Arrays.asList(4096, 4096), sizes);
        decoder.release();
    }

    @Test
    public void encoderQueuesSilenceBlockByBlockUpToTheTime() {
        AudioEncoder encoder = new AudioEncoder(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2));
        // Called before prepare it returns false, so a caller looping on its result does nothing.
        assertFalse(encoder.encodeSilenceUntil(100_000));
        assertTrue(encoder.prepare());
        final List<Long> times = new ArrayList<>();
        encoder.setListener(new BaseEncoder.EncoderListener() {
            @Override
            public void onEncoderFormat(BaseEncoder e, MediaFormat format) {
            }

            @Override
            public void onEncodedBuffer(BaseEncoder e, ByteBuffer buffer, MediaCodec.BufferInfo info) {
                // 4096 bytes is one block of 1024 stereo 16-bit frames, and every byte of it must
                // be zero.
                assertEquals(4096, info.size);
                for (int i = 0; i < info.size; i++) {
                    assertEquals(0, buffer.get(info.offset + i));
                }
                times.add(info.presentationTimeUs);
            }
        });
        int calls = 0;
        // The loop runs until encodeSilenceUntil returns false, by which time all four buffers
        // have reached the listener.
        while (encoder.encodeSilenceUntil(100_000)) {
            calls++;
        }
        // 1024 frames at 44100 Hz step 22528 us (whole microseconds per frame, times 1024)
        assertEquals(java.util.Arrays.asList(22528L, 45056L, 67584L, 90112L), times);
        // The next stamp would be 112640 us, past 100000, so output stops at four buffers; calls
        // may outnumber buffers, so only a lower bound is checked.
        assertTrue(calls >= 4);
        encoder.release();
    }

    /**
     * Four 16-bit values of one level make 8 bytes, flipped so they are read from the start; at()
     * gives the matching size of 8.
     */
    private ByteBuffer samples(int value) {
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 4; i++) {
            buffer.putShort((short) value);
        }
        buffer.flip();
        return buffer;
    }

    /**
     * Buffer info for a whole 8-byte sample at the given time, with no flags.
     */
    private static MediaCodec.BufferInfo at(long timeUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 8, timeUs, 0);
        return info;
    }

    @Test
    public void mixerAveragesMatchingSamplesAndDropsOrKeepsTheOthersByTime() {
        AudioMixer mixer = new AudioMixer();
        mixer.enqueue(0, samples(1000), at(100_000));
        // nothing yet: the second stream may still bring a match
        assertNull(mixer.mix(false));
        mixer.enqueue(1, samples(-9), at(50_000));       // older: dropped
        mixer.enqueue(1, samples(200), at(100_050));     // within 100 us: mixed
        // This sample is more than 100 us after 100000, so it is neither mixed nor dropped and
        // stays queued.
        mixer.enqueue(1, samples(500), at(123_220));
        AudioMixer.Sample mixed = mixer.mix(false);
        // Matching samples are averaged: (1000 + 200) / 2 = 600, checked at the last of the four
        // values.
        assertEquals(600, mixed.getBuffer().asShortBuffer().get(3));
        // The mixed sample takes stream 0's time.
        assertEquals(100_000, mixed.getInfo().presentationTimeUs);
        assertTrue(mixer.isEmpty(0));

        // a first-stream sample 100 us or more ahead of the second goes out unmixed
        mixer.enqueue(0, samples(1000), at(110_000));
        // 110000 is 13220 us before stream 1's waiting 123220 sample, so stream 0's sample goes
        // out alone at its own level.
        assertEquals(1000, mixer.mix(false).getBuffer().asShortBuffer().get(0));
        // The 123220 sample stays queued on stream 1.
        assertFalse(mixer.isEmpty(1));

        // with the second stream finished and empty, first-stream samples go out as they are
        mixer.enqueue(0, samples(700), at(200_000));
        // The 123220 sample is more than 100 us older than 200000, so by the rule seen at 50000 it
        // is dropped and stream 1 is empty; with true passed, the 700 sample goes out unmixed.
        assertEquals(700, mixer.mix(true).getBuffer().asShortBuffer().get(0));
        for (int i = 0; i < 5; i++) {
            mixer.enqueue(1, samples(1), at(i));
        }
        // Five queued samples are enough to fill stream 1's queue.
        assertTrue(mixer.isFull(1));
        // A stream index of 2 is refused: enqueue returns false instead of queuing.
        assertFalse(mixer.enqueue(2, samples(1), at(0)));
    }

    @Test
    public void tracksAreFoundByKindAndTheBestIsChosenByChannelsThenRate() throws Exception {
        MediaFormat mono = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1);
        MediaFormat stereo = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 22050, 2);
        MediaFormat stereoToo = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 22050, 2);
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360);
        video.setLong("durationUs", 5_000_000);
        // Track indices follow this order: video 0, mono 1, stereo 2, and the second stereo 3.
        FakeMediaExtractor.addSource("/tracks.mp4", new FakeMediaExtractor.Track(video),
                new FakeMediaExtractor.Track(mono), new FakeMediaExtractor.Track(stereo),
                new FakeMediaExtractor.Track(stereoToo));
        MediaExtractor extractor = open("/tracks.mp4");

        // Without choosing, the first audio track is returned. With choosing, stereo beats mono
        // despite mono's 48000 Hz, and of the two equal stereo tracks the earlier index 2 wins.
        assertEquals(1, MediaCodecHelper.findAudioTrack(extractor, false));
        assertEquals(2, MediaCodecHelper.findAudioTrack(extractor, true));
        assertEquals(0, MediaCodecHelper.findVideoTrack(extractor, true));
        // The duration comes from the video track's durationUs key.
        assertEquals(5_000_000, MediaCodecHelper.getVideoDurationUs(extractor));

        FakeMediaExtractor.addSource("/audio.mp4", new FakeMediaExtractor.Track(mono));
        MediaExtractor audioOnly = open("/audio.mp4");
        // A source with no video track gives -1 here and a duration of 0 below.
        assertEquals(-1, MediaCodecHelper.selectVideoTrack(audioOnly));
        assertEquals(0, MediaCodecHelper.getVideoDurationUs(audioOnly));

        // A null format orders below any format, from either side.
        assertEquals(-1, MediaCodecHelper.compareFormats(null, mono));
        assertEquals(1, MediaCodecHelper.compareFormats(mono, null));
        // Channels count before rate: 2 channels at 22050 Hz beat 1 channel at 48000 Hz.
        assertEquals(1, MediaCodecHelper.compareFormats(stereo, mono));
        assertEquals(0, MediaCodecHelper.compareFormats(stereo, stereoToo));
        // Video formats are ordered as well: 640 × 360 orders below 640 × 720.
        assertEquals(-1, MediaCodecHelper.compareFormats(video,
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 720)));
    }

    @Test
    public void formatsAreCopiedKeyByKey() {
        MediaFormat source = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        source.setInteger(MediaFormat.KEY_ROTATION, 0);
        source.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        MediaFormat target = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1, 1);
        // Width, height and frame rate are written into target from source.
        MediaCodecHelper.copyVideoParams(target, source);
        // rotation 0: the size as it is
        assertEquals(1920, target.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(1080, target.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(30, target.getInteger(MediaFormat.KEY_FRAME_RATE));
        // rotation 90, which the decoder turns the frames by: width and height are crossed
        source.setInteger(MediaFormat.KEY_ROTATION, 90);
        MediaCodecHelper.copyVideoParams(target, source);
        assertEquals(1080, target.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(1920, target.getInteger(MediaFormat.KEY_HEIGHT));
        // no rotation key, as an unrotated clip has: taken as rotation 0
        MediaCodecHelper.copyVideoParams(target, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720));
        assertEquals(1280, target.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(720, target.getInteger(MediaFormat.KEY_HEIGHT));

        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
        audio.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
        // The copy keeps the source's sample rate and bit rate.
        MediaFormat copy = MediaCodecHelper.copyAudioFormat(audio);
        assertEquals(48000, copy.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(96000, copy.getInteger(MediaFormat.KEY_BIT_RATE));
        MediaFormat noRate = new MediaFormat();
        noRate.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        // A format without a sample rate gives null rather than a copy.
        assertNull(MediaCodecHelper.copyAudioFormat(noRate));
        MediaFormat dst = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        // Copying params from a format without a sample rate leaves dst's 44100 in place.
        MediaCodecHelper.copyAudioParams(dst, noRate);
        assertEquals(44100, dst.getInteger(MediaFormat.KEY_SAMPLE_RATE));
    }

    @Test
    public void codecsAreFoundAndMadeFromTheCodecList() {
        // The third argument marks an encoder, so only an HEVC decoder and an AVC encoder are
        // registered here.
        MediaHost.addCodec("hevc.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC, false);
        MediaHost.addCodec("OMX.TI.DUCATI1.VIDEO.H264E", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        // Looking for an HEVC encoder finds none, since only a decoder was added.
        assertNull(MediaCodecHelper.findCodecInfo(MediaFormat.MIMETYPE_VIDEO_HEVC, true));
        // The MIME type is matched regardless of case.
        assertEquals("hevc.decoder", MediaCodecHelper.findCodecInfo("VIDEO/HEVC", false).getName());
        // With no HEVC encoder registered, createCodec gives null.
        assertNull(MediaCodecHelper.createCodec(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1080, 720), true));

        // this encoder takes widths in multiples of 16 only
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1080, 720);
        MediaCodec codec = MediaCodecHelper.createCodec(format, true);
        assertEquals("OMX.TI.DUCATI1.VIDEO.H264E", codec.getName());
        // 1080 is not a multiple of 16, so the width is rounded down to 1072 (67 × 16) and written
        // back into the format passed in.
        assertEquals(1072, format.getInteger(MediaFormat.KEY_WIDTH));
        codec.release();
    }

    /** I0 by its power series. */
    private static double besselI0(double x) {
        // Sums (x/2)^(2k)/(k!)^2. Each term is the last one times (x/2)^2/k^2, so no factorial is
        // ever formed.
        double sum = 1;
        double term = 1;
        // 200 terms are ample for the tested x: at x = 60 the terms peak near k = 30 and then
        // shrink quickly.
        for (int k = 1; k < 200; k++) {
            term *= (x / 2) * (x / 2) / ((double) k * k);
            sum += term;
        }
        return sum;
    }

    @Test
    public void piecewiseApproximationMatchesBesselI0InEachRange() {
        // I0 is even, so negative x must give the same as positive; the points also include close
        // pairs such as 8.4 and 8.6, and 12.4 and 12.5.
        for (double x : new double[]{0, 1.5, -6, 8.4, 8.6, 10.25, -12.4, 12.5, 20, 60}) {
            // Compared as a ratio with tolerance 1e-7, because I0 grows past 1e24 by x = 60, where
            // an absolute tolerance would mean nothing.
            assertEquals("x = " + x, 1.0, PiecewiseApproximation.evaluate(x) / besselI0(x), 1e-7);
        }
    }

    @Test
    public void videoCodecsRenderThroughTheirSurfaces() throws Exception {
        final android.view.Surface[] decoderSurface = new android.view.Surface[1];
        // Registers a shadow AVC decoder whose configure hook records the Surface it is given, so
        // the test can check it afterwards.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        decoderSurface[0] = surface;
                    }
                }));
        // The AVC encoder that VideoEncoder creates.
        MediaHost.addCodec("avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true);

        // the encoder draws into its input surface through EGL
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        // COLOR_FormatSurface makes the encoder take its input through a surface rather than
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        VideoEncoder encoder = new VideoEncoder(format);
        assertTrue(encoder.prepare());
        // After prepare, an EGL context is current on this thread, and the decoder's surface is
        // made in it.
        assertTrue(android.opengl.EGL14.eglGetCurrentContext() != android.opengl.EGL14.EGL_NO_CONTEXT);

        // the decoder renders into an OutputSurface made in that context
        FakeMediaExtractor.addSource("/video.mp4", new FakeMediaExtractor.Track(format)
                .sample(0, true, new byte[8]).sample(40_000, false, new byte[8]));
        VideoDecoder decoder = new VideoDecoder(open("/video.mp4"));
        assertTrue(decoder.prepare());
        // prepare must have configured the decoder with a live Surface.
        assertTrue(decoderSurface[0] != null && decoderSurface[0].isValid());
        decoder.release();
        // (the host's MediaCodec gives the encoder no real input surface to release)
    }

    @Test
    public void theLastVideoSampleEndsTheStreamOnce() throws Exception {
        // A decoder whose process step does nothing, since only the stream's bookkeeping is under
        // test.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> { }));
        FakeMediaExtractor.addSource("/two.mp4", new FakeMediaExtractor.Track(
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240))
                .sample(0, true, new byte[8]).sample(40_000, false, new byte[8]));
        VideoDecoder decoder = new VideoDecoder(open("/two.mp4"));
        assertTrue(decoder.prepare());
        // Three flushing calls for two samples: the stream must end by then, and the call after
        // the end must not throw.
        for (int call = 0; call < 3; call++) {
            decoder.decodeFrame(true);
        }
        assertTrue(decoder.isEndOfStream());
        decoder.release();
    }
}
