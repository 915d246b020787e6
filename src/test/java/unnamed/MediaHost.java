package unnamed;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Host set-up for the media tests: codec list entries the app's codec look-ups can find, codecs
 * that pass PCM through, and PCM sources.
 */
public class MediaHost {

    /** An AAC decoder and encoder ("aac.encoder") that hand their input on as it is. */
    public static void addPassThroughAudioCodecs() {
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(65536, 65536,
                (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        ShadowMediaCodec.addEncoder("aac.encoder", passThrough);
        addCodec("aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, true);
    }

    /** A 16-bit PCM track: blocks of 1024 frames, every frame the given channel values. */
    public static FakeMediaExtractor.Track pcm(int rate, int channels, int blocks, short... frame) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
        FakeMediaExtractor.Track track = new FakeMediaExtractor.Track(format);
        for (int b = 0; b < blocks; b++) {
            ByteBuffer block = ByteBuffer.allocate(1024 * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
            while (block.hasRemaining()) {
                block.putShort(frame[block.position() / 2 % channels]);
            }
            track.sample(b * 1024L * 1_000_000 / rate, true, block.array());
        }
        return track;
    }

    public static void addCodec(String name, String mime, boolean encoder) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(encoder);
        if (mime.startsWith("video/")) {
            capabilities.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name).setIsEncoder(encoder).setCapabilities(capabilities.build()).build());
    }
}
