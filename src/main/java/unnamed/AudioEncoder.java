/*
 * Feeds PCM buffers to an encoding MediaCodec and passes format changes and encoded buffers to the
 * listener. Each encode call queues one input buffer and polls for at most one output buffer.
 * Output with a timestamp not greater than the last one, and config data, are released without
 * delivery. encodeSilenceUntil fills timing gaps with one zeroed 1024-frame block per call.
 * prepare must run before encode, and release ends the codec.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Audio encoder helper.
 */
public class AudioEncoder extends BaseEncoder {

    /**
     * The format is used by prepare to create the encoder, and its channel count and sample rate
     * are read by the getters and by encodeSilenceUntil.
     */
    public AudioEncoder(MediaFormat format) {
        this.format = format;
    }

    public boolean encode(ByteBuffer buf, MediaCodec.BufferInfo bufInfo) {
        if (buf == null || codec == null || endOfStream || bufInfo.size < 0)
            return false;
        boolean encode = true;

        // With no input buffer free after 10 ms, nothing is queued or polled and false is
        // returned, so the caller's data is not consumed.
        int inputBufIndex = codec.dequeueInputBuffer(10000);
        if (inputBufIndex > -1) {
            ByteBuffer inputBuf = getInputBuffer(inputBufIndex);
            if (inputBuf != null) {
                // copy the data range given by bufInfo
                ByteBuffer range = buf.duplicate(); // protect against position shifting
                range.position(bufInfo.offset);
                range.limit(bufInfo.offset + bufInfo.size);
                // bufInfo.size must fit in the codec's input buffer, or put throws
                // BufferOverflowException.
                inputBuf.position(0); // because of the put() call
                inputBuf.put(range);
                inputBuf.position(0);
                codec.queueInputBuffer(inputBufIndex, 0, bufInfo.size, bufInfo.presentationTimeUs, bufInfo.flags);

                // Output is polled only after an input was queued, so at most one encoded buffer
                // comes out per call.
                int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
                switch (outputBufIndex) {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        if (listener != null)
                            listener.onEncoderFormat(this, codec.getOutputFormat());
                        break;

                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;

                    default:
                        if (outputBufIndex >= 0) {
                            // only accept increasing timestamps and skip codec config data
                            if ((lastPresentationTimeUs == 0L || lastPresentationTimeUs < bufferInfo.presentationTimeUs)
                                    && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                                if (listener != null) {
                                    ByteBuffer outputBuf = getOutputBuffer(outputBufIndex);
                                    listener.onEncodedBuffer(this, outputBuf, bufferInfo);
                                }
                            } else {
                                encode = false;
                            }
                            codec.releaseOutputBuffer(outputBufIndex, false);
                            // Returns true when the output is accepted, even with no listener set.
                            return encode;
                        }
                        break;
                }
            }
        }

        return false;
    }

    public boolean prepare() {
        if (codec != null)
            return false;
        endOfStream = false;
        boolean success = false;
        if (format != null) {
            codec = MediaCodecHelper.createCodec(format, true);
            if (codec != null) {
                codec.start();
                success = true;
            }
        }

        return success;
    }

    /**
     * Encodes one block at lastPresentationTimeUs plus one block duration, if ptsUs lies beyond
     * it, and returns true whether or not encode accepted it; callers loop to fill longer gaps. At
     * 44100 Hz the step is (1000000/44100)*1024 = 22*1024 = 22528 µs, because of integer division.
     */
    public boolean encodeSilenceUntil(long ptsUs) {
        if (format == null || codec == null)
            return false;
        int bufSize = 1024 * 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        long silencePtsUs = lastPresentationTimeUs + (1000000 / format.getInteger(MediaFormat.KEY_SAMPLE_RATE)) * 1024;
        if (ptsUs > silencePtsUs) {
            // allocate returns zero-filled bytes, which are silence for signed 16-bit PCM.
            ByteBuffer buf = ByteBuffer.allocate(bufSize);
            MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
            bufInfo.set(0, bufSize, silencePtsUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            encode(buf, bufInfo);
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when there is no format or the key is absent.
     */
    public int getChannelCount() {
        if (format != null && format.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
            return format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        return 0;
    }

    public int getSampleRate() {
        if (format != null && format.containsKey(MediaFormat.KEY_SAMPLE_RATE))
            return format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        return 0;
    }

    public int getSampleSize() {
        // Matches the 2 bytes per sample used by encodeSilenceUntil.
        return 16; // fixed value
    }
}
