/*
 * Robolectric shadow of MediaMuxer that writes each sample's bytes straight to the file and
 * records the tracks, plus each sample's track, time and size, for tests to check. Every instance
 * adds itself to the static muxers list on construction, so a test reaches the one its code made
 * through last(); reset() empties the list. Calls must come in the order addTrack, start,
 * writeSampleData, stop, or IllegalStateException is thrown.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in for MediaMuxer: writes each sample's bytes to the file, one after another, and
 * keeps the tracks and the samples' tracks and times. Like the real one, it refuses a track after
 * start and a sample before it.
 */
@Implements(MediaMuxer.class)
public class RecordingMuxer {
    /**
     * reset, last and the constructor synchronize on the list itself.
     */
    public static final List<RecordingMuxer> muxers = new ArrayList<>();

    public final List<MediaFormat> tracks = new ArrayList<>();
    public final List<long[]> samples = new ArrayList<>(); // track, time, size
    public boolean started;
    public boolean stopped;
    private FileOutputStream out;

    public static void reset() {
        synchronized (muxers) {
            muxers.clear();
        }
    }

    public static RecordingMuxer last() {
        synchronized (muxers) {
            // Throws IndexOutOfBoundsException when no muxer has been made since the last reset.
            return muxers.get(muxers.size() - 1);
        }
    }

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        out = new FileOutputStream(path);
        synchronized (muxers) {
            muxers.add(this);
        }
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (started) {
            throw new IllegalStateException("track added after start");
        }
        tracks.add(format);
        // The returned index is the track's position in tracks: 0, 1 and so on.
        return tracks.size() - 1;
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
    }

    @Implementation
    protected void start() {
        started = true;
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) throws IOException {
        if (!started || stopped) {
            throw new IllegalStateException("sample written while not started");
        }
        // Bytes are read by absolute index from info.offset, so the buffer's position is left
        // unchanged.
        byte[] bytes = new byte[info.size];
        for (int i = 0; i < info.size; i++) {
            bytes[i] = buffer.get(info.offset + i);
        }
        out.write(bytes);
        samples.add(new long[]{track, info.presentationTimeUs, info.size});
    }

    @Implementation
    protected void stop() throws IOException {
        if (!started) {
            throw new IllegalStateException("stop before start");
        }
        // After this, writeSampleData throws, and the file is closed.
        stopped = true;
        out.close();
    }

    @Implementation
    protected void release() {
    }
}
