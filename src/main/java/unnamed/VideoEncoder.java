/*
 * Encoder around a MediaCodec built from a given MediaFormat. It takes input either as byte
 * buffers or, for the surface colour format, as frames drawn on an InputSurface. prepare creates
 * and starts the codec. Each encode call passes in one input step and drains at most one output,
 * reporting the format once it is known and each encoded frame to the listener. release frees the
 * codec and then the surface.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class VideoEncoder extends BaseEncoder {
    private InputSurface inputSurface = null;

    public VideoEncoder(MediaFormat format) {
        this.format = format;
    }

    public boolean encode(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        // Once endOfStream is set, every later call does nothing and returns false.
        if (codec != null && !endOfStream) {
            //check end of stream
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                endOfStream = true;

            // A non-null buffer means byte input: its remaining bytes are copied into a codec
            // input buffer with the caller's size, time and flags. If no input buffer frees up
            // within 10 ms, that data is not queued.
            if (buffer != null) {
                //dequeue a input buffer
                int index = codec.dequeueInputBuffer(10000L);
                if (index > -1) {
                    ByteBuffer byteBuffer = getInputBuffer(index);
                    if (byteBuffer != null) {
                        byteBuffer.put(buffer);
                        //queue current buffer to process
                        codec.queueInputBuffer(index, 0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                    }
                }
            } else {
                // A null buffer means the frame is already drawn on the input surface, which
                // exists only for a surface-format codec. The surface takes nanoseconds, so 33,333
                // µs becomes 33,333,000 ns.
                if (bufferInfo.size > 0) {
                    inputSurface.setPresentationTime(bufferInfo.presentationTimeUs * 1000);
                    inputSurface.swapBuffers();
                }
            }

            // Surface input has no input buffer to carry the end flag, so the end is signalled to
            // the codec directly. This happens only in the call that first sees the flag.
            if (endOfStream)
                codec.signalEndOfInputStream();

            int index = codec.dequeueOutputBuffer(this.bufferInfo, 10000L);
            switch (index) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    // The output format becomes known here, before the first encoded frame, and is
                    // passed to the listener.
                    if (listener != null)
                        listener.onEncoderFormat(this, codec.getOutputFormat());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    if (index >= 0) {
                        // A frame is passed on only if its time is later than the last one
                        // delivered, or if none has been delivered yet. Frames with stale or
                        // repeated times and config data are released unreported, and the call
                        // returns false.
                        if (lastPresentationTimeUs == 0 || lastPresentationTimeUs < this.bufferInfo.presentationTimeUs) {
                            if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                lastPresentationTimeUs = this.bufferInfo.presentationTimeUs;
                                if (listener != null)
                                    listener.onEncodedBuffer(this, getOutputBuffer(index), this.bufferInfo);
                                codec.releaseOutputBuffer(index, false);
                                return true;
                            }
                        }
                        codec.releaseOutputBuffer(index, false);
                    }
                    break;
            }
        }
        return false;
    }

    public boolean prepare() {
        if (codec != null)
            return false;

        endOfStream = false;
        if (format != null) {
            codec = MediaCodecHelper.createCodec(format, true);
            if (codec != null) {
                // MediaCodec allows createInputSurface only before start, so the surface is made
                // first; a format for buffer input (any other colour format) gets none.
                if (format.getInteger(MediaFormat.KEY_COLOR_FORMAT) == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                    inputSurface = new InputSurface(codec.createInputSurface());
                    inputSurface.makeCurrent();
                }
                codec.start();

                return true;
            }
        }
        return false;
    }

    @Override
    public void release() {
        super.release();

        if (inputSurface != null)
            inputSurface.release();
    }
}
