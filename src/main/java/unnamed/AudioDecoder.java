/*
 * Decodes the extractor's audio track to PCM, reshapes it to the output format and hands it to the
 * listener in blocks of 1024 frames. prepare seeks to startTimeUs, reads the track's channel count
 * and sample rate, and starts the codec. Each decodeFrame call feeds at most one sample to the
 * codec and takes at most one output buffer. That buffer goes through the overridden
 * getOutputBuffer, which applies volume, channel and sample-width changes and resampling, then
 * queues the bytes in pendingBuffer. The first full block is returned, and drainPending then pulls
 * out the remaining blocks. Block timestamps come from presentationTimeUs and the output sample
 * rate, so setOutputParams feeds both the conversion and the timing.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Decodes the selected audio track of a MediaExtractor with a MediaCodec. Samples before
 * startTimeUs are skipped and decoding stops at endTimeUs. Output is converted to the format given
 * by setOutputParams and handed to the listener in blocks of 1024 samples per channel.
 */
public class AudioDecoder extends BaseDecoder {

    /**
     * Source of compressed samples; prepare seeks it and reads its track format, and decodeFrame
     * reads and advances it.
     */
    protected MediaExtractor extractor = null;

    /**
     * Expected byte size of one decoded buffer after conversion, taken from the timestamp gap or
     * from the first buffer's size; shorter buffers are padded with zeros up to it.
     */
    private int frameBytes = 0;
    /**
     * Input sample width in bytes; the derivation in getOutputBuffer runs only when this is below
     * 1.
     */
    private int bytesPerSample = 2; // 2 = 16 bit, 4 = 32 bit
    private int channelCount = 0;
    private int sampleRate = 0;

    /**
     * Output format from setOutputParams; 0 channels or 0 bytes per sample means keep the input's
     * value, while outSampleRate is compared directly with sampleRate.
     */
    private int outBytesPerSample = 0;
    private int outChannels = 0;
    private int outSampleRate = 0;
    /**
     * Gain multiplied into every sample when a conversion runs; any value other than 1 forces a
     * conversion.
     */
    private double volume = 1.0;

    /**
     * startTimeUs is subtracted from every queued timestamp; endTimeUs of -1 means decode to the
     * end of the track.
     */
    private long startTimeUs;
    private long endTimeUs;

    private MediaFormat outputFormat = null;
    /**
     * Converted bytes not yet delivered, kept array-backed and read from position to limit; it
     * carries partial blocks between codec output buffers.
     */
    private ByteBuffer pendingBuffer = null;

    /**
     * Decodes from the start of the track with no end limit.
     */
    public AudioDecoder(MediaExtractor extractor) {
        this(extractor, 0L, -1L);
    }

    public AudioDecoder(MediaExtractor extractor, long startTimeUs, long endTimeUs) {
        this.extractor = extractor;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.endOfStream = false;
    }

    /**
     * Runs one input/output round per call. Returns true only after a non-config output buffer was
     * handled and released. Returns false if not started, after end of stream, on a 10 ms timeout,
     * or on a format change. With flush set, the end-of-stream flag is queued once input runs out;
     * without it, decodeFrame just returns false. Output is taken whether or not an input buffer
     * was free.
     */
    public boolean decodeFrame(boolean flush) {
        if (codec == null || endOfStream || extractor == null)
            return false;
        // Stays true unless the output buffer holds codec config data.
        boolean decode = true;

        // Waits up to 10 ms (10000 µs); with no free input buffer, the input step is skipped and
        // only output is polled.
        int inputBufIndex = codec.dequeueInputBuffer(10000);
        if (inputBufIndex > -1) {
            ByteBuffer buf = getInputBuffer(inputBufIndex);
            if (buf != null) {
                // Read before readSampleData and advance, so ts is the time of the sample being
                // queued.
                long ts = extractor.getSampleTime();
                int chunkSize = -1;
                // A sample at or past endTimeUs is never read; reaching it marks end of stream.
                if (endTimeUs != -1L && ts >= endTimeUs) {
                    endOfStream = true;
                } else {
                    chunkSize = extractor.readSampleData(buf, 0);
                    if (chunkSize >= 0) {
                        int flags = extractor.getSampleFlags();
                        // advance returns false when no further sample exists, so this sample is
                        // the last.
                        endOfStream = !extractor.advance();
                        // The last sample carries the end-of-stream flag itself: once queued, its
                        // buffer is the codec's.
                        if (flush && endOfStream)
                            flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        // Shifts timestamps so startTimeUs maps to 0; for example, with a start of
                        // 2000000 a sample at 2023220 is queued at 23220.
                        codec.queueInputBuffer(inputBufIndex, 0, chunkSize, ts - startTimeUs, flags);
                    } else {
                        // A negative size means the extractor has no sample left.
                        endOfStream = true;
                        if (!flush)
                            return false;
                    }
                }
                // chunkSize is still -1 in both end cases (endTimeUs reached or nothing read), so
                // an empty buffer carries the end-of-stream flag.
                if (flush && endOfStream && chunkSize < 0) {
                    codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            }
        }

        // Output is polled on every call, so buffers the codec already holds keep draining after
        // input ends.
        int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
        switch (outputBufIndex) {
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                // Refreshed so the "bit-width" lookup in getOutputBuffer sees the current format.
                outputFormat = codec.getOutputFormat();
                break;

            case MediaCodec.INFO_TRY_AGAIN_LATER:
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                break;

            default:
                if (outputBufIndex >= 0) {
                    ByteBuffer outputBuf;
                    // Config data is not passed to the listener, but its buffer is still released
                    // below.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        decode = false;
                    } else {
                        if (listener != null) {
                            // The override converts and buffers the data, then returns the first
                            // full block, or null when less than a block is buffered.
                            outputBuf = getOutputBuffer(outputBufIndex);
                            while (outputBuf != null) {
                                // getOutputBuffer or drainPending has already set bufferInfo to
                                // the block's timestamp; storing it here makes the next block one
                                // block duration later.
                                presentationTimeUs = bufferInfo.presentationTimeUs;
                                listener.onDecodedBuffer(this, outputBuf, bufferInfo);
                                // Keeps going until less than a block is left, or until the tail
                                // is flushed at end of stream.
                                outputBuf = drainPending(bufferInfo);
                            }
                        }
                    }
                    // Released only after the listener calls; the converted blocks are held in
                    // separately allocated buffers.
                    codec.releaseOutputBuffer(outputBufIndex, false);
                    return decode;
                }
                break;
        }

        return false;
    }

    public boolean prepare() {
        // Returns false once a codec exists; release must come first.
        if (codec != null)
            return false;
        endOfStream = false;
        // Drops leftover bytes so the new run starts with an empty block queue.
        pendingBuffer = null;
        boolean success = false;
        if (extractor != null) {
            if (startTimeUs > 0L) {
                // SEEK_TO_CLOSEST_SYNC can land on either side of the request, so startTimeUs is
                // replaced by the real sample time used for the shift in decodeFrame().
                extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                startTimeUs = extractor.getSampleTime();
            }
            trackIndex = MediaCodecHelper.selectAudioTrack(extractor);
            MediaFormat audioFormat = extractor.getTrackFormat(trackIndex);
            // channelCount and sampleRate stay 0 if the track format lacks them.
            if (audioFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
            if (audioFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
            codec = MediaCodecHelper.createAudioCodec(extractor, false);
            if (codec != null) {
                codec.start();
                // Initial format, used for "bit-width" until INFO_OUTPUT_FORMAT_CHANGED replaces
                // it.
                outputFormat = codec.getOutputFormat();
                success = true;
            }
        }
        return success;
    }

    @Override
    public void release() {
        super.release();
        pendingBuffer = null;
    }

    @Override
    protected ByteBuffer getOutputBuffer(int index) {
        ByteBuffer outputBuf = super.getOutputBuffer(index);
        // Converts the timestamp gap since the last delivered block into frames with rounding,
        // then into bytes. For example, 23220 µs at 44100 Hz gives (23220*44100*2+1000000)/2000000
        // = 1024 frames, times 4 bytes for 16-bit stereo = 4096. A timestamp of 0 leaves the
        // previous value.
        if (bufferInfo.presentationTimeUs > 0L) {
            frameBytes = (int) (((bufferInfo.presentationTimeUs - presentationTimeUs)
                    * sampleRate * 2 + 1000000L) / (2 * 1000000L)) * outFrameBytes();
        }
        // Empty buffers skip everything and yield null.
        if (outputBuf.limit() - outputBuf.position() > 0) {
            ByteBuffer newBuf = null;
            if (bytesPerSample < 1) {
                // derive the sample size from the buffer size, or from the output format's bit width
                bytesPerSample = (outputBuf.limit() - outputBuf.position()) / (channelCount * 1024);
                if (outputFormat != null) {
                    if (outputFormat.containsKey("bit-width"))
                        bytesPerSample = outputFormat.getInteger("bit-width") / 8;
                }
            }
            if (volume != 1 || (outChannels > 0 && outChannels != channelCount)
                    || (outBytesPerSample > 0 && outBytesPerSample != bytesPerSample)) {
                int oChannels = outChannels > 0 ? outChannels : channelCount;
                int oBytesPerSample = outBytesPerSample > 0 ? outBytesPerSample : bytesPerSample;
                // Scales the byte count by the channel and width ratios; for example, 4096 bytes
                // of 16-bit stereo become 2048 bytes of 16-bit mono.
                int outputSize = (outputBuf.limit() - outputBuf.position())
                        * oChannels * oBytesPerSample / (channelCount * bytesPerSample);
                newBuf = ByteBuffer.allocate(outputSize);
                newBuf.order(outputBuf.order());

                // Output channels beyond the input's are written as 0, and input channels beyond
                // the output's are dropped.
                int frameCount = outputSize / (oChannels * oBytesPerSample);
                if (oBytesPerSample == 1) {
                    if (bytesPerSample == 1) {
                        for (int i = 0; i < frameCount; ++i) {
                            for (int j = 0; j < oChannels; ++j) {
                                if (j < channelCount)
                                    newBuf.put(i * oChannels + j, (byte) (outputBuf.get(i * channelCount + j) * volume));
                                else // fill with empty data
                                    newBuf.put(i * oChannels + j, (byte) 0);
                            }
                        }
                    } else if (bytesPerSample == 2) {
                        ShortBuffer ipcmBuf = outputBuf.asShortBuffer();
                        for (int i = 0; i < frameCount; ++i) {
                            for (int j = 0; j < oChannels; ++j) {
                                if (j < channelCount)
                                    newBuf.put(i * oChannels + j, (byte) (128 + ipcmBuf.get(i * channelCount + j) * volume / 256));
                                else // fill with empty data
                                    newBuf.put(i * oChannels + j, (byte) 0);
                            }
                        }
                    } else if (bytesPerSample > 2) {
                        ShortBuffer ipcmBuf = outputBuf.asShortBuffer();
                        for (int i = 0; i < frameCount; ++i) {
                            for (int j = 0; j < oChannels; ++j) {
                                if (j < channelCount)
                                    newBuf.put(i * oChannels + j, (byte) (ipcmBuf.get(i * channelCount + j) * volume));
                                else // fill with empty data
                                    newBuf.put(i * oChannels + j, (byte) 0);
                            }
                        }
                    }
                } else if (oBytesPerSample == 2) {
                    if (bytesPerSample == 1) {
                        ShortBuffer opcmBuf = newBuf.asShortBuffer();
                        for (int i = 0; i < frameCount; ++i) {
                            for (int j = 0; j < oChannels; ++j) {
                                if (j < channelCount)
                                    opcmBuf.put(i * oChannels + j, (short) (outputBuf.get(i * channelCount + j) * volume));
                                else // fill with empty data
                                    opcmBuf.put(i * oChannels + j, (short) 0);
                            }
                        }
                    } else if (bytesPerSample == 2) {
                        ShortBuffer ipcmBuf = outputBuf.asShortBuffer();
                        ShortBuffer opcmBuf = newBuf.asShortBuffer();
                        for (int i = 0; i < frameCount; ++i) {
                            for (int j = 0; j < oChannels; ++j) {
                                if (j < channelCount)
                                    opcmBuf.put(i * oChannels + j, (short) (ipcmBuf.get(i * channelCount + j) * volume));
                                else // fill with empty data
                                    opcmBuf.put(i * oChannels + j, (short) 0);
                            }
                        }
                    } else if (bytesPerSample > 2) {
                        ShortBuffer ipcmBuf = outputBuf.asShortBuffer();
                        ShortBuffer opcmBuf = newBuf.asShortBuffer();
                        for (int i = 0; i < frameCount; ++i) {
                            for (int j = 0; j < oChannels; ++j) {
                                if (j < channelCount)
                                    opcmBuf.put(i * oChannels + j, (short) (ipcmBuf.get(i * channelCount + j) * volume));
                                else // fill with empty data
                                    opcmBuf.put(i * oChannels + j, (short) 0);
                            }
                        }
                    }
                }
            }
            // Resamples either the converted buffer or, with no conversion, the codec buffer
            // itself, using the output channel count and width.
            if (sampleRate != outSampleRate) {
                if (newBuf == null)
                    newBuf = outputBuf;
                newBuf = BufferTranscoder.transcode(newBuf, sampleRate, outSampleRate,
                        outChannels > 0 ? outChannels : channelCount,
                        outBytesPerSample > 0 ? outBytesPerSample : bytesPerSample);
            }
            // copy the data, padding short buffers up to the frame size
            if (newBuf == null) {
                // The first buffer with frameBytes still 0 sets the reference size.
                if (frameBytes == 0) {
                    frameBytes = outputBuf.limit() - outputBuf.position();
                }
                // Pads only when more than 10 bytes short; with frameBytes 4096, 4000 bytes become
                // a 4096-byte buffer with a zero tail, and 4090 bytes are copied as they are.
                if (outputBuf.limit() - outputBuf.position() < frameBytes - 10) {
                    newBuf = ByteBuffer.allocate(frameBytes);
                    newBuf.order(outputBuf.order());
                    // This consumes outputBuf's remaining bytes, so the result no longer depends
                    // on the codec buffer that decodeFrame() releases.
                    newBuf.put(outputBuf);
                    newBuf.flip();
                    // The limit takes in the zero bytes that allocate left after the copied data.
                    newBuf.limit(frameBytes);
                } else {
                    newBuf = ByteBuffer.allocate(outputBuf.limit() - outputBuf.position());
                    newBuf.order(outputBuf.order());
                    newBuf.put(outputBuf);
                    newBuf.flip();
                }
            } else {
                if (frameBytes == 0) {
                    frameBytes = newBuf.limit() - newBuf.position();
                }
                if (newBuf.limit() - newBuf.position() < frameBytes - 10) {
                    // expand
                    ByteBuffer tmpBuf = ByteBuffer.allocate(frameBytes);
                    tmpBuf.order(newBuf.order());
                    tmpBuf.put(newBuf);
                    tmpBuf.flip();
                    tmpBuf.limit(frameBytes);
                    newBuf = tmpBuf;
                }
            }

            // nBlockSize is 1024 samples in the output format, for example 1024*2*2 = 4096. A
            // channel count or bit width not set keeps the input's.
            int newSize = newBuf.limit() - newBuf.position();
            int nBlockSize = 1024 * outFrameBytes();
            if (pendingBuffer != null) {
                ByteBuffer oldBuf = newBuf;
                // After decodeFrame() drains it, fewer than nBlockSize bytes are left pending, so newSize
                // + nBlockSize holds the leftover plus the new data.
                if (pendingBuffer.capacity() < newSize + nBlockSize) {
                    newBuf = ByteBuffer.allocate(newSize + nBlockSize);
                    newBuf.order(pendingBuffer.order());
                    if (pendingBuffer.limit() - pendingBuffer.position() > 0)
                        newBuf.put(pendingBuffer.array(), pendingBuffer.position(), pendingBuffer.limit() - pendingBuffer.position());
                    newBuf.put(oldBuf.array(), 0, newSize);
                    newBuf.flip();
                    pendingBuffer = newBuf;
                } else {
                    // Otherwise compacts in place: moves the unread leftover to the front, then
                    // appends the new bytes after it.
                    int posBegin = pendingBuffer.position();
                    int remaining = pendingBuffer.limit() - pendingBuffer.position();
                    pendingBuffer.position(0);
                    pendingBuffer.limit(pendingBuffer.capacity());
                    if (remaining > 0)
                        pendingBuffer.put(pendingBuffer.array(), posBegin, remaining);
                    pendingBuffer.put(oldBuf.array(), 0, newSize);
                    pendingBuffer.flip();
                }
            } else {
                // First buffer of a run: either it is exactly one block and is returned directly,
                // or it starts pendingBuffer.
                if (newSize != nBlockSize) {
                    long nTargetTimeUs = bufferInfo.presentationTimeUs;
                    // Sample index of this buffer, rounded; for example, 50000 µs at 44100 Hz
                    // gives 2205, so nSuperfluousCount is 2205 % 1024 = 157.
                    int nTargetSample = (int) (((nTargetTimeUs * sampleRate * 2) + 1000000L) / (2 * 1000000L));
                    int nOffset = 0;
                    int nSuperfluousCount = nTargetSample > 1024 ? (nTargetSample % 1024) : 0;
                    if (frameBytes > newSize) {
                        pendingBuffer = ByteBuffer.allocate(frameBytes + nBlockSize);
                        pendingBuffer.order(newBuf.order());
                        nOffset = nSuperfluousCount;
                        // Leaves nOffset zero bytes before the data.
                        if (nOffset > 0)
                            pendingBuffer.position(nOffset);
                        pendingBuffer.put(newBuf.array(), 0, newSize);
                        // Moves past frameBytes - newSize zero bytes, so after flip the data is
                        // padded out to nOffset + frameBytes.
                        pendingBuffer.position(pendingBuffer.position() + frameBytes - newSize);
                    } else {
                        pendingBuffer = ByteBuffer.allocate(newSize + nBlockSize);
                        pendingBuffer.order(newBuf.order());
                        nOffset = nSuperfluousCount;
                        if (nOffset > 0)
                            pendingBuffer.position(nOffset);
                        pendingBuffer.put(newBuf.array(), 0, newSize);
                    }
                    pendingBuffer.flip();
                } else {
                    // Block duration is 1024000000 / outSampleRate µs, rounded; for example, at
                    // 44100 Hz it is (2048000000+44100)/88200 = 23220.
                    bufferInfo.presentationTimeUs = presentationTimeUs + (2048000000 + outSampleRate) / (2 * outSampleRate);
                    bufferInfo.size = nBlockSize;
                    return newBuf;
                }
            }

            int remaining = pendingBuffer.limit() - pendingBuffer.position();
            // Less than a block stays pending and null is returned, so the listener is not called
            // for this codec buffer.
            if (remaining >= nBlockSize) {
                ByteBuffer outBuf = ByteBuffer.allocate(nBlockSize);
                outBuf.order(pendingBuffer.order());
                outBuf.put(pendingBuffer.array(), pendingBuffer.position(), nBlockSize);
                outBuf.flip();
                pendingBuffer.position(pendingBuffer.position() + nBlockSize);

                bufferInfo.presentationTimeUs = presentationTimeUs + (2048000000 + outSampleRate) / (2 * outSampleRate);
                bufferInfo.size = nBlockSize;
                return outBuf;
            }
        }
        return null;
    }

    /**
     * Called by decodeFrame with the same bufferInfo; it returns the next full block, or the
     * partial tail once end of stream is set, and null otherwise.
     */
    public ByteBuffer drainPending(MediaCodec.BufferInfo bufferInfo) {
        ByteBuffer outputBuf = null;
        if (pendingBuffer != null) {
            int remaining;
            int nBlockSize = 1024 * outFrameBytes();
            if ((remaining = pendingBuffer.limit() - pendingBuffer.position()) >= nBlockSize) {
                outputBuf = ByteBuffer.allocate(nBlockSize);
                outputBuf.order(pendingBuffer.order());
                outputBuf.put(pendingBuffer.array(), pendingBuffer.position(), nBlockSize);
                outputBuf.flip();
                bufferInfo.presentationTimeUs = presentationTimeUs + (2048000000 + outSampleRate) / (2 * outSampleRate);
                bufferInfo.size = nBlockSize;
                pendingBuffer.position(pendingBuffer.position() + nBlockSize);
            } else if (remaining > 0 && endOfStream) {
                outputBuf = ByteBuffer.allocate(remaining);
                outputBuf.order(pendingBuffer.order());
                outputBuf.put(pendingBuffer.array(), pendingBuffer.position(), remaining);
                outputBuf.flip();
                bufferInfo.presentationTimeUs = presentationTimeUs + (2048000000 + outSampleRate) / (2 * outSampleRate);
                bufferInfo.size = remaining;

                // Clearing it makes the next call return null, which ends the loop in decodeFrame().
                pendingBuffer = null;
            }
        }
        return outputBuf;
    }

    /**
     * Required before decoding: outSampleRate starts at 0 and is used both in the resampling check
     * and as a divisor in block timestamps.
     */
    public void setOutputParams(int sampleRate, int channelCount, int bitsPerSample) {
        this.outSampleRate = sampleRate;
        this.outChannels = channelCount;
        // Rounds up, so 16 bits gives 2 bytes, 24 gives 3 and 12 gives 2; 0 gives 0, which keeps
        // the input width.
        this.outBytesPerSample = (bitsPerSample + 7) / 8; // bits to bytes
    }

    /**
     * Bytes of one frame in the output format, taking the input's channel count or sample size
     * where setOutputParams was given 0.
     */
    private int outFrameBytes() {
        return (outBytesPerSample > 0 ? outBytesPerSample : bytesPerSample) * (outChannels > 0 ? outChannels : channelCount);
    }

    /**
     * 1.0 leaves samples untouched unless the channel count or width also changes.
     */
    public void setScale(double volume) {
        this.volume = volume;
    }
}
