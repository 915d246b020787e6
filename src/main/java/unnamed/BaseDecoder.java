/*
 * Holds the codec state that decoders share: the codec, a BufferInfo reused for every output, the
 * end-of-stream flag and the timestamp of the last delivered buffer. The buffer accessors pick the
 * API by platform level. Subclasses drive the codec, and release stops and frees it.
 */
package unnamed;

import android.media.MediaCodec;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * Base decoder implementation.
 */
public abstract class BaseDecoder {

    public interface OutputListener {
        void onDecodedBuffer(BaseDecoder decoder, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
    }

    protected OutputListener listener = null;
    protected MediaCodec codec = null;
    /**
     * One instance is reused for every dequeued output; subclasses may overwrite its timestamp and
     * size before handing it to the listener.
     */
    protected MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    protected int trackIndex = -1;
    protected boolean endOfStream = false;
    /**
     * Timestamp of the last buffer handed to the listener, as set by the subclass.
     */
    protected long presentationTimeUs = 0L;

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

    public long getCurrentTimeUs() {
        return presentationTimeUs;
    }

    public boolean isEndOfStream() {
        return endOfStream;
    }

    /**
     * The listener is read at output time, so setting it after prepare takes effect on the next
     * output.
     */
    public void setListener(OutputListener listener) {
        this.listener = listener;
    }
}
