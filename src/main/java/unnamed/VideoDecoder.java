/*
 * Decoder that reads one video track from a MediaExtractor between optional start and end times
 * and renders each decoded frame to an offscreen OutputSurface. Call prepare first: it seeks,
 * picks the track and starts a MediaCodec bound to that surface. Each decodeFrame call then moves
 * the codec one step, feeding a sample and draining an output. Delivered frames go to the listener
 * with timestamps rebased to the start. release frees the codec through the base class and then
 * the surface.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder extends BaseDecoder {

    protected MediaExtractor extractor = null;
    private OutputSurface renderer;
    /**
     * Window bounds in microseconds; an endUs of -1 means read to the end of the track.
     */
    private long startUs, endUs;

    public VideoDecoder(MediaExtractor extractor, long startUs, long endUs) {
        this.extractor = extractor;
        this.startUs = startUs;
        this.endUs = endUs;
        endOfStream = false;
    }

    public VideoDecoder(MediaExtractor extractor) {
        // Decodes the whole track from its beginning.
        this(extractor, 0, -1);
    }

    public boolean prepare() {
        // A second prepare while a codec exists is refused and returns false.
        if (codec != null)
            return false;

        endOfStream = false;

        if (extractor != null) {
            try {
                // Seeking lands on the nearest sync frame, so startUs is replaced with that
                // frame's real time. For example, asking for 3,000,000 and landing on 2,500,000
                // gives the first sample a queued time of 0 rather than -500,000.
                if (startUs > 0) {
                    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    startUs = extractor.getSampleTime();
                }

                trackIndex = MediaCodecHelper.selectVideoTrack(extractor);

                MediaFormat format = extractor.getTrackFormat(trackIndex);
                //decode to surface
                renderer = new OutputSurface();

                // The decoder is chosen by the track's MIME type and given the surface, so output
                // frames go to the renderer rather than into byte buffers. An IOException while
                // creating it makes prepare return false.
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, renderer.getSurface(), null, 0);
                codec.start();

                return true;
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    @Override
    public void release() {
        super.release();

        if (renderer != null)
            renderer.release();
    }

    /**
     * Feeds at most one sample and drains at most one output buffer per call, waiting up to 10 ms
     * for each, the output whether or not an input buffer was free. Returns true only when a
     * non-config frame was delivered.
     */
    public boolean decodeFrame(boolean autoRender) {
        // Once the stream has ended, no input is read and no output is drained, so every later
        // call returns false.
        if (codec != null && !endOfStream && extractor != null) {
            //dequeue a input buffer
            int index = codec.dequeueInputBuffer(10000L);
            if (index > -1) {
                ByteBuffer buffer = getInputBuffer(index);
                if (buffer != null) {
                    long presentationTime = extractor.getSampleTime();
                    int size = -1;

                    // A sample at or past endUs ends the stream without being read. The check uses
                    // the raw timestamp, before rebasing.
                    if (endUs != -1 && presentationTime >= endUs) {
                        endOfStream = true;
                    } else {
                        size = extractor.readSampleData(buffer, 0);
                        if (size >= 0) {
                            int flags = extractor.getSampleFlags();
                            // advance returning false means this sample was the last one.
                            endOfStream = !extractor.advance();
                            // The last sample carries the end-of-stream flag itself: once queued,
                            // its buffer is the codec's.
                            if (endOfStream && autoRender)
                                flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                            //queue current buffer to process
                            codec.queueInputBuffer(index, 0, size, presentationTime - startUs, flags);
                        } else {
                            // A negative size means the extractor has no more data.
                            endOfStream = true;

                            // Without autoRender no end signal is queued, and the dequeued input
                            // buffer is left unused.
                            if (!autoRender)
                                return false;
                        }
                    }

                    //stream end signal, on the buffer no sample went into
                    if (endOfStream && autoRender && size < 0)
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            }

            // The output is drained even when no input buffer was free, so frames keep coming out
            // while input is blocked.
            index = codec.dequeueOutputBuffer(bufferInfo, 10000L);
            switch (index) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    if (index >= 0) {
                        // Codec configuration data holds no picture, so it is dropped and not
                        // counted as a frame.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            codec.releaseOutputBuffer(index, false);
                        } else {
                            // The flag marks the final frame for the listener.
                            if (endOfStream && autoRender)
                                bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;

                            if (renderer != null) {
                                if (bufferInfo.size > 0) {
                                    // Releasing with render true sends the frame to the surface;
                                    // awaitFrame waits for it to arrive before drawFrame draws it.
                                    // Empty buffers are discarded without rendering but are still
                                    // reported.
                                    codec.releaseOutputBuffer(index, true);
                                    renderer.awaitFrame();
                                    renderer.drawFrame();
                                } else {
                                    codec.releaseOutputBuffer(index, false);
                                }

                                if (listener != null) {
                                    // Set before onDecodedBuffer so the listener can read the
                                    // current timestamp.
                                    presentationTimeUs = bufferInfo.presentationTimeUs;
                                    listener.onDecodedBuffer(this, null, bufferInfo);
                                }
                            } else {
                                if (listener != null) {
                                    presentationTimeUs = bufferInfo.presentationTimeUs;
                                    // Without a surface the listener receives the raw output
                                    // buffer, which is released right after the callback returns.
                                    listener.onDecodedBuffer(this, getOutputBuffer(index), bufferInfo);
                                }
                                codec.releaseOutputBuffer(index, false);
                            }
                            return true;
                        }
                    }
                    break;
            }
        }
        return false;
    }
}
