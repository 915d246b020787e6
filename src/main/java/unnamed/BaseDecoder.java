package unnamed;

import android.media.MediaCodec;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * Base decoder implementation.
 */
public abstract class BaseDecoder {

    /**
     * Receives converted output blocks, with bufferInfo time and size set for each block.
     */
    public interface OutputListener {
        void onDecodedBuffer(BaseDecoder encoder, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
    }

    protected OutputListener codec = null; // the output listener, this is NOT a MediaCodec!
    protected MediaCodec codecStub = null; // this is the MediaCodec
    protected MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    protected int trackIndex = -1;
    protected boolean endOfStream = false;
    protected long presentationTimeUs = 0L;

    /**
     * After release, this codec instance cannot be started again.
     */
    public void release() {
        if (codecStub != null) {
            codecStub.stop();
            codecStub.release();
        }
    }

    protected ByteBuffer getInputBuffer(int index) {
        ByteBuffer buffer = null;
        if (codecStub != null) {
            // Before Lollipop only the buffer arrays exist. An index past the array returns null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ByteBuffer[] buffers = codecStub.getInputBuffers();
                if (buffers != null && buffers.length > index)
                    buffer = buffers[index];
            } else {
                buffer = codecStub.getInputBuffer(index);
            }
        }
        return buffer;
    }

    protected ByteBuffer getOutputBuffer(int index) {
        ByteBuffer buffer = null;
        if (codecStub != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ByteBuffer[] buffers = codecStub.getOutputBuffers();
                if (buffers != null && buffers.length > index)
                    buffer = buffers[index];
            } else {
                buffer = codecStub.getOutputBuffer(index);
            }
        }
        return buffer;
    }

    /**
     * Time of the last block handed to the listener.
     */
    public long getCurrentTimeUs() {
        return presentationTimeUs;
    }

    public boolean isEndOfStream() {
        return endOfStream;
    }

    public void setListener(OutputListener listener) {
        this.codec = listener;
    }
}
