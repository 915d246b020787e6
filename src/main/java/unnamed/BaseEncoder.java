/*
 * Holds the codec state that encoders share: the codec, its format, a reused BufferInfo, the
 * end-of-stream flag and the last delivered timestamp. The buffer accessors pick the API by
 * platform level. Subclasses create and drive the codec from format, and release stops and frees
 * it.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * Base encoder implementation.
 */
public abstract class BaseEncoder {

    public interface EncoderListener {
        void onEncoderFormat(BaseEncoder encoder, MediaFormat format);

        void onEncodedBuffer(BaseEncoder encoder, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
    }

    protected EncoderListener listener = null;

    protected MediaCodec codec = null;
    protected MediaFormat format = null;
    protected MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    protected boolean endOfStream = false;
    /**
     * 0 means no output has been delivered; AudioEncoder accepts any timestamp while it is 0.
     */
    protected long lastPresentationTimeUs = 0L;

    public void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
        }
    }

    protected ByteBuffer getInputBuffer(int index) {
        ByteBuffer buffer = null;
        if (codec != null) {
            // Below API 21 buffers come from the array getters; an index past the array gives
            // null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ByteBuffer[] buffers = codec.getInputBuffers();
                if (buffers != null && buffers.length > index)
                    buffer = buffers[index];
            } else {
                buffer = codec.getInputBuffer(index);
            }
        }
        return buffer;
    }

    protected ByteBuffer getOutputBuffer(int index) {
        ByteBuffer buffer = null;
        if (codec != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ByteBuffer[] buffers = codec.getOutputBuffers();
                if (buffers != null && buffers.length > index)
                    buffer = buffers[index];
            } else {
                buffer = codec.getOutputBuffer(index);
            }
        }
        return buffer;
    }

    public void setListener(EncoderListener listener) {
        this.listener = listener;
    }
}
